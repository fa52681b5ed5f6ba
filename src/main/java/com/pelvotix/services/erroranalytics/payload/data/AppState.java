/*
 * Takes a snapshot of heap use, the system low-memory flag, time since start and the foreground
 * state when it is constructed, and serializes these values to JSON. The start time is static and
 * shared by all instances; init resets it.
 */
package com.pelvotix.services.erroranalytics.payload.data;

import android.app.ActivityManager;
import android.content.Context;

import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;
import com.pelvotix.services.erroranalytics.tools.Tools;

import org.json.JSONException;
import org.json.JSONObject;

public class AppState implements IJSONSerializable {
    private long memoryUsage;
    private long totalMemory;
    private long maxMemory;
    private boolean lowMemory;
    private long runningTime;
    private boolean inForeground;

    /**
     * Set when the class loads and reset by init, so runningTime counts from whichever of the two
     * happened last.
     */
    private static long startTime = Tools.getUnixTime();

    public AppState( Context context, boolean inForeground )
    {
        try {
            Runtime runtime = Runtime.getRuntime();
            long freeMemory = runtime.freeMemory();

            totalMemory = runtime.totalMemory();
            // Used memory is the heap reserved so far minus its free part; for example, total 64
            // MB and free 16 MB give 48 MB.
            memoryUsage = totalMemory - freeMemory;
            maxMemory = runtime.maxMemory();
            // hasLowMemory catches its own failures and returns false, so it does not end the
            // snapshot early.
            lowMemory = hasLowMemory(context);
            runningTime = Tools.getUnixTime() - startTime;
            this.inForeground = inForeground;
        } catch (Exception e) {
            Tools.logException(e, "constructor/1");
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {    JSONObject jsonObject = new JSONObject();
        jsonObject.put( "memoryUsage", memoryUsage );
        jsonObject.put( "runtimeTotalMemory", totalMemory );
        jsonObject.put( "runtimeMaxMemory", maxMemory );
        jsonObject.put( "lowMemory", lowMemory );
        jsonObject.put( "duration", runningTime );  // TODO: is running time durarion?
        jsonObject.put( "inForeground", inForeground );
        return jsonObject;
    }

    private boolean hasLowMemory( Context context )
    {
        boolean isLowOnMemory = false;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            isLowOnMemory = memInfo.lowMemory;
        } catch (Exception e) {
            Tools.logException(e, "hasLowMemory/1");
        }
        return isLowOnMemory;
    }


    /**
     * Called from EAFacade when the service starts, so durations are measured from that start.
     */
    public static void init()
    {
        startTime = Tools.getUnixTime();
    }
}
