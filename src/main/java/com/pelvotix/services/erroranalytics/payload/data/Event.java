/*
 * Represents one error occurrence: type, message, structured and raw stack traces, severity,
 * breadcrumbs, metadata and snapshots of app, device and app state. The creation time is taken
 * when the event is built, and toJSON nests each part's own JSON under a fixed key.
 */
package com.pelvotix.services.erroranalytics.payload.data;

import android.util.Log;

import com.pelvotix.services.erroranalytics.globalerrorhandling.EAStackTraceElement;
import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;
import com.pelvotix.services.erroranalytics.payload.serialization.JSONUtils;
import com.pelvotix.services.erroranalytics.tools.Tools;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event implements IJSONSerializable
{
    /**
     * Serialized in lower case, so Fatal becomes "fatal".
     */
    public enum Severity { Fatal, Error, Warning };

    private long createdAt;
    private Severity severity;
    private String gameUserId;
    private String stacktraceRaw;
    private DeviceInfo deviceInfo;
    private AppInfo appInfo;
    private String errorType;
    private String message;
    private List<EAStackTraceElement> stacktrace;
    private Breadcrumbs breadcrumbs;
    private AppState appState;

    private Map<String, String> metaData;

    /**
     * The first three parameters are all Strings (class name, message, game user id), so swapping
     * them still compiles and silently mislabels the report.
     */
    public Event(
            String exceptionClassName, String message, String gameUserId,
            Severity severity, AppInfo appInfo, List<EAStackTraceElement> stackTrace, String printableStackTrace,
            Breadcrumbs breadcrumbs, Map<String, String> metaData,
            DeviceInfo deviceInfo, AppState appState )
    {
        try
        {
            // If reading the clock throws, the error is logged and createdAt stays 0.
            this.createdAt = Tools.getUnixTime();
        }
        catch( Exception e )
        {
            Log.e( Tools.LOG_TAG, e.toString() );

        }
        this.errorType = exceptionClassName;
        this.message = message;
        this.severity = severity;
        this.appInfo = appInfo;
        this.stacktrace = stackTrace;
        this.breadcrumbs = breadcrumbs;
        this.metaData = metaData;
        this.appState = appState;
        this.deviceInfo = deviceInfo;
        this.gameUserId = gameUserId;
        this.stacktraceRaw = printableStackTrace;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("createdAt", createdAt);
        jsonObject.put( "severity", severity.toString().toLowerCase() );
        jsonObject.put( "userId", gameUserId );
        jsonObject.put( "app", appInfo.toJSON() );
        jsonObject.put( "errorType", errorType );
        jsonObject.put( "message", message );

        // The list of frames becomes an array of their JSON objects via JSONUtils.
        JSONArray jsonStacktrace = JSONUtils.listToJSONArray( stacktrace );
        jsonObject.put( "stacktrace", jsonStacktrace );

        jsonObject.put( "breadcrumbs", breadcrumbs.toJSON() );
        jsonObject.put( "metaData", JSONUtils.mapToJSONObject( metaData ) );
        jsonObject.put( "appState", appState.toJSON() );
        jsonObject.put( "device", deviceInfo.toJSON() );
        // The printed trace is sent alongside the structured frames above.
        jsonObject.put( "stacktraceRaw", stacktraceRaw );
        return jsonObject;
    }
}
