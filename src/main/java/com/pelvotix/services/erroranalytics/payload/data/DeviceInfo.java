/*
 * Gathers device facts once, in the constructor, for reports: OS build values, memory figures,
 * locale, screen resolution and density. Each of the four update steps has its own try/catch, so a
 * failing step only leaves its own fields at their defaults. DisplayHelper measures the usable and
 * the raw screen size, and the resolution string is built from the usable size. toJSON writes the
 * stored values, with a fixed OS name.
 */
package com.pelvotix.services.erroranalytics.payload.data;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;
import com.pelvotix.services.erroranalytics.tools.Tools;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo implements IJSONSerializable {
    private long physicalRamSize;
    private long totalMemory;
    private String manufacturer;
    private String model;
    private String deviceCode;
    private String osVersion;
    private String osName;
    private int apiLevel;
    private String locale;
    private String screenResolution;
    private int screenDensity;

    public DeviceInfo( Context context )
    {
        // The order of these steps does not matter, because each one sets only its own fields.
        updateOSInfo();
        updateMemoryInfo( context );
        updateLocaleInfo();
        updateScreenInfo( context );
    }

    private void updateOSInfo()
    {
        try
        {
            osVersion = Build.VERSION.RELEASE;
            deviceCode = Build.DEVICE;
            osName = Build.VERSION.CODENAME;
            manufacturer = Build.MANUFACTURER;
            model = Build.MODEL;
            apiLevel = Build.VERSION.SDK_INT;
        }
        catch( Exception e )
        {
            Tools.logException( e, "updateOSInfo/1" );

        }
    }

    private void updateMemoryInfo( Context context )
    {
        try
        {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // physicalRamSize holds the runtime's maximum heap size, and totalMemory holds the
            // system's available memory from MemoryInfo.
            physicalRamSize = Runtime.getRuntime().maxMemory();
            totalMemory = mi.availMem;
        }
        catch( Exception e )
        {
            Tools.logException( e, "updateMemoryInfo/1" );

        }
    }

    private void updateLocaleInfo()
    {
        try
        {
            Locale deviceLocale = Locale.getDefault();
            locale = deviceLocale.toString();

        }
        catch( Exception e )
        {
            Tools.logException( e, "updateLocaleInfo/1" );

        }
    }

    private void updateScreenInfo( Context context )
    {
        try
        {
            DisplayHelper displayHelper = new DisplayHelper(context);
            // The longer side is always written first; for example, a portrait 1080 by 1920 screen
            // gives "1920x1080".
            screenResolution = String.format("%dx%d", Math.max(displayHelper.mScreenWidth, displayHelper.mScreenHeight),
                    Math.min(displayHelper.mScreenWidth, displayHelper.mScreenHeight));
            // The float density is truncated to int; an error in getScreenDensity gives -1.
            screenDensity = (int) getScreenDensity(context);
        }
        catch( Exception e )
        {
            Tools.logException( e, "updateScreenInfo/1" );
        }
    }

    public static float getScreenDensity( Context context )
    {
        try
        {
            float screenDensity;
            // From API 14 the display's densityDpi is used. Below that it is computed from the
            // scale factor; for example, density 1.5 gives 160 * 1.5 = 240.
            if (Build.VERSION.SDK_INT >= 14)
            {
                DisplayMetrics metrics = new DisplayMetrics();
                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                display.getMetrics(metrics);
                screenDensity = metrics.densityDpi;
            }
            else
            {
                screenDensity = 160 * context.getResources().getDisplayMetrics().density;
            }
            return screenDensity;
        }
        catch( Exception e )
        {
            Tools.logException( e, "getScreenDensity/1" );
        }
        // Default for errors
        return -1;
    }

    // Reads the screen size, plus the raw size including system bars where available
    public static class DisplayHelper
    {

        /**
         * These stay at -1 only if init throws before setting them.
         */
        public int mScreenWidth = -1;
        public int mScreenHeight = -1;
        public int mScreenDpi = -1;
        public int absScreenWidth;
        public int absScreenHeight;
        public boolean mHasSoftKeys = false;

        public DisplayHelper(Context context) {
            init(context);
        }

        private void init(Context context) {

            DisplayMetrics dm = new DisplayMetrics();
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            display.getMetrics(dm);

            mScreenDpi = dm.densityDpi;

            // The width is normalized to the shorter side and the height to the longer, whatever
            // the orientation; for a square screen both are the same.
            if (dm.heightPixels <= dm.widthPixels) {
                mScreenWidth = dm.heightPixels;
                mScreenHeight = dm.widthPixels;
            } else {
                mScreenWidth = dm.widthPixels;
                mScreenHeight = dm.heightPixels;
            }

            // The raw size defaults to the usable size and is replaced only when a reflective call
            // below succeeds.
            absScreenWidth = mScreenWidth;
            absScreenHeight = mScreenHeight;

            // On API 14 to 16 the raw size comes from getRawWidth and getRawHeight through
            // reflection; any failure keeps the defaults.
            if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
                try {
                    int rawWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(
                            display);
                    int rawHeight = (Integer) Display.class
                            .getMethod("getRawHeight").invoke(display);
                    absScreenWidth = Math.min(rawWidth, rawHeight);
                    absScreenHeight = Math.max(rawWidth, rawHeight);
                } catch (Exception ignored) {
                }
            }

            // getRealSize includes system bars. It fills realSize in the display's current
            // orientation, so it is normalized like mScreenWidth and mScreenHeight.
            if (Build.VERSION.SDK_INT >= 17) {
                try {
                    Point realSize = new Point();
                    Display.class.getMethod("getRealSize", Point.class).invoke(
                            display, realSize);
                    absScreenWidth = Math.min(realSize.x, realSize.y);
                    absScreenHeight = Math.max(realSize.x, realSize.y);
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * True when the raw screen is larger than the usable area in either dimension; for
         * example, usable 1080x1794 against raw 1080x1920 gives true.
         */
        public boolean hasSoftKeys() {
            return mScreenWidth < absScreenWidth || mScreenHeight < absScreenHeight;
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put( "physicalRamSize", physicalRamSize );
        jsonObject.put( "totalMemory", totalMemory );
        jsonObject.put( "manufacturer", manufacturer );
        jsonObject.put( "model", model );
        jsonObject.put( "deviceCode", deviceCode );
        jsonObject.put( "osVersion", osVersion );
        // A fixed "android" is written here; the osName field, which holds Build.VERSION.CODENAME,
        // is not used in the JSON.
        jsonObject.put( "osName", "android" );
        jsonObject.put( "apiLevel", apiLevel );
        jsonObject.put( "locale", locale );
        jsonObject.put( "screenResolution", screenResolution );
        jsonObject.put( "screenDensity", screenDensity );
        return jsonObject;
    }
}
