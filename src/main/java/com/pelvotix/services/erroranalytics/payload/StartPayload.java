/*
 * Builds the JSON body for a session start from the SBS identity, device info, app info and game
 * user id. The creation time is taken once in the constructor, not at serialization, so a payload
 * stored and serialized later still reports when it was built.
 */
package com.pelvotix.services.erroranalytics.payload;

import com.pelvotix.services.erroranalytics.payload.data.AppInfo;
import com.pelvotix.services.erroranalytics.payload.data.DeviceInfo;
import com.pelvotix.services.erroranalytics.payload.data.SBSInfo;
import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;
import com.pelvotix.services.erroranalytics.tools.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class StartPayload implements IJSONSerializable
{
    private String gameUserId;
    private SBSInfo sbsInfo;
    private long createdAt;
    private DeviceInfo deviceInfo;
    private AppInfo appInfo;

    public StartPayload(SBSInfo sbsInfo, DeviceInfo deviceInfo, AppInfo appInfo, String gameUserId) {
        this.sbsInfo = sbsInfo;
        this.deviceInfo = deviceInfo;
        this.appInfo = appInfo;
        this.gameUserId = gameUserId;
        // If reading the clock throws, the exception is logged and createdAt keeps its default of
        // 0, so the payload is still built.
        try
        {
            createdAt = Tools.getUnixTime();
        }
        catch (Exception e)
        {
            Tools.logException( e, "start/1" );

        }
    }

    @Override
    public Object toJSON() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put( "notifierVersion", "2.0.0" );
            jsonObject.put( "sbsInfo", sbsInfo.toJSON() );
            jsonObject.put( "createdAt", createdAt );
            jsonObject.put( "device", deviceInfo.toJSON() );
            jsonObject.put( "app", appInfo.toJSON() );
            // This "userId" is the game's user id; the SBS user id goes separately inside the
            // "sbsInfo" object.
            jsonObject.put( "userId", gameUserId );
            return jsonObject;
    }


}
