package com.pelvotix.services.erroranalytics.payload.serialization;

import org.json.JSONException;

/**
 * Implemented by payload parts; toJSON gives a JSONObject, a JSONArray or a plain value.
 */
public interface IJSONSerializable {
    /**
     * Callers must accept an object, an array or a plain value.
     */
    Object toJSON() throws JSONException;
}
