/*
 * Holds the SBS identity for payloads: game id, a fixed system name and user and device ids that
 * start as placeholder text until their setters are called. toJSON writes all four values under
 * fixed keys.
 */
package com.pelvotix.services.erroranalytics.payload.data;

import org.json.JSONException;
import org.json.JSONObject;

public class SBSInfo {
    private String gameId;
    /**
     * Static, so every instance reports the same system value.
     */
    private static String system = "android";
    private String userId;
    private String deviceId;

    public SBSInfo(String gameId) {
        this.gameId = gameId;
        // Placeholders are sent until setUserId or setDeviceId replace them.
        this.userId = "<no user id set>";
        this.deviceId = "<no device id set>";
    }

    /**
     * A null passed here or to setDeviceId makes toJSON leave that key out, because JSONObject.put
     * with a null value removes the key.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("gameId", gameId);
        jsonObject.put("system", system);
        jsonObject.put("userId", userId);
        jsonObject.put("deviceId", deviceId);
        return jsonObject;
    }
}
