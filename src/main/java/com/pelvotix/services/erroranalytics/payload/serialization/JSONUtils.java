/*
 * Converts lists and string-keyed maps into org.json containers. List elements that implement
 * IJSONSerializable go in as their own toJSON result, and all other values go in as they are. A
 * null input returns null rather than an empty container.
 */
package com.pelvotix.services.erroranalytics.payload.serialization;

import com.pelvotix.services.erroranalytics.tools.Tools;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    static public <T>JSONArray listToJSONArray(List<T> list) throws JSONException {
        JSONArray array = null;
        if(list != null) {
            array = new JSONArray();
            for (T obj : list) {
                try {

                    if (obj != null && obj instanceof IJSONSerializable) {
                        IJSONSerializable o = (IJSONSerializable) obj;

                        array.put(o.toJSON());

                    } else {
                        array.put(obj);
                    }
                } catch (Exception e) {
                    // The catch is inside the loop, so an element that throws is logged and
                    // skipped and the rest are still added. The array can therefore be shorter
                    // than the list.
                    Tools.logException(e, "listToJSONArray/1");
                }
            }
        }
        return array;

    }

    static public JSONObject mapToJSONObject(Map<String, String> map) throws JSONException {
        JSONObject object = null;
        if(map != null) {
            object = new JSONObject();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                try {

                    String key = entry.getKey();
                    Object valueObj = entry.getValue();
                    // JSONObject.put removes the name when the value is null, so an entry with a
                    // null value adds no key.
                    object.put(key, valueObj);
                } catch (Exception e) {
                    Tools.logException(e, "mapToJSONObject/1");
                }
            }
        }
        return object;

    }

}
