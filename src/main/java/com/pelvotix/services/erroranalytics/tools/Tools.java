/*
 * Holds the shared log tag, the current time in whole Unix seconds, and exception logging with an
 * optional identifier in parentheses.
 */
package com.pelvotix.services.erroranalytics.tools;

import android.util.Log;

import java.util.Date;

public class Tools {
	
	public final static String LOG_TAG = "SDK-EA-Android";
    public static long getUnixTime(){
        Date date = new Date();
        // Integer division drops the milliseconds, so 12345 ms gives 12.
        return date.getTime() / 1000;
    }

    public static void logException(Exception e){
        logException(e, null);
    }

    public static void logException(Exception e, String identifier){
        String addition = "";
        if(identifier != null) {
            addition = " (" + identifier + ")";
        }

        Log.e(LOG_TAG, e.toString() + addition);
    }

}
