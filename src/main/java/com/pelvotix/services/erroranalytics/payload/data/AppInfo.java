/*
 * Holds the app version, technical version and bundle id and serializes them to JSON. Null or
 * empty inputs are replaced with placeholder text in the constructor, so toJSON never writes a
 * missing value for these three keys.
 */
package com.pelvotix.services.erroranalytics.payload.data;

import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo implements IJSONSerializable{
    private String version;
    private String technicalVersion;
    private String bundleId;

    public AppInfo(String version, String technicalVersion, String bundleId) {
        // For example, AppInfo("", null, "x") stores "Unknown", "<no technical version set>" and
        // "x".
        this.version = version == null || version.equals("") ? "Unknown" : version;
        this.technicalVersion = technicalVersion;
        if (this.technicalVersion == null || this.technicalVersion.equals("")) {
            this.technicalVersion = "<no technical version set>";
        }
        this.bundleId = bundleId;
        if (this.bundleId == null || this.bundleId.equals("")) {
            this.bundleId = "<no bundle id set>";
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("version", version);
        jsonObject.put("technicalVersion", technicalVersion);
        jsonObject.put("bundleId", bundleId);
        return jsonObject;
    }
}
