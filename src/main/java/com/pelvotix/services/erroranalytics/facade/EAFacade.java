/*
 * Sets up the error analytics service once and exposes static calls that hand game data and
 * reported errors to it. initErrorAnalytics first builds the shared static dependencies in
 * setUpDependencies: a remote service, file storage in the app's data directory, the ErrorHandler
 * and app info. It then resets the app start time, sets the game user id and starts the service.
 * Every other public method forwards to the ErrorAnalytics or ErrorHandler instance stored by that
 * first call, so initErrorAnalytics must run before any of them.
 */
package com.pelvotix.services.erroranalytics.facade;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.pelvotix.services.erroranalytics.ErrorAnalytics;
import com.pelvotix.services.erroranalytics.datastore.FilePayloadStorage;
import com.pelvotix.services.erroranalytics.datastore.IPayloadStorage;
import com.pelvotix.services.erroranalytics.globalerrorhandling.ErrorHandler;
import com.pelvotix.services.erroranalytics.payload.data.AppInfo;
import com.pelvotix.services.erroranalytics.payload.data.AppState;
import com.pelvotix.services.erroranalytics.remoteservice.IRemoteService;
import com.pelvotix.services.erroranalytics.remoteservice.SBSErrorService;
import com.pelvotix.services.erroranalytics.tools.Tools;

public class  EAFacade
{
    private static ErrorAnalytics errorAnalytics;
    private static ErrorHandler errorHandler;
    private static IRemoteService service;
    private static IPayloadStorage storage;
    /**
     * Set only by initErrorAnalytics and never cleared, so a process gets one setup at most.
     */
    private static boolean initialized = false;

    public static boolean isInitialized()
    {
        return initialized;
    }

    /*
        Make sure this only run once
     */
    public static void initErrorAnalytics(Context applicationContext, String gameId, String gameUserId, String gameVersion,
                                          String gameTechnicalVersion, String gameBundleId)
    {
        // A repeated call changes nothing, so the ids and versions from the first call stay in
        // effect.
        if( initialized )
        {
            Log.w( Tools.LOG_TAG, "Attempt to initialize Android error analytics more than once" );
            return;
        }

        // The flag is set before setup runs, so if setUpDependencies throws, a later call only
        // logs the warning and does not retry.
        initialized = true;
        setUpDependencies( applicationContext, gameId, gameVersion, gameTechnicalVersion, gameBundleId );
        startErrorAnalytics( gameUserId );
    }

    private static void setUpDependencies( Context applicationContext, String gameId, String gameVersion,
                                           String gameTechnicalVersion, String gameBundleId )
    {
        // set up dependencies for EA
        service = new SBSErrorService( gameId );
        // The returned path becomes the root that FilePayloadStorage is built on.
        String dirForPayloadStorage = resolveCacheDir( applicationContext );
        storage = new FilePayloadStorage( dirForPayloadStorage );
        // Captured before ErrorHandler wraps it, so uncaught exceptions are still passed on to the
        // previous default handler.
        Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        // ErrorHandler is built before ErrorAnalytics because ErrorAnalytics takes it as a
        // constructor argument.
        errorHandler = new ErrorHandler( originalHandler );
        AppInfo appInfo = new AppInfo( gameVersion, gameTechnicalVersion, gameBundleId );
        errorAnalytics = new ErrorAnalytics( applicationContext,
                appInfo,
                gameId, storage, service, errorHandler );
    }

    private static void startErrorAnalytics( String gameUserId )
    {
        // Resets the AppState start time, so the running time in later error events is measured
        // from this start rather than from class loading.
        AppState.init();
        errorAnalytics.setGameUserId( gameUserId );
        errorAnalytics.start();
    }

    // Falls back to the cache dir if the data dir cannot be resolved
    private static String resolveCacheDir( Context applicationContext )
    {
        String dirForPayloadStorage;
        try
        {
            ApplicationInfo appInfo = applicationContext.getApplicationInfo();
            // The fallback below runs only when an exception is thrown; a dataDir value that is
            // read without error is returned as is.
            dirForPayloadStorage = appInfo.dataDir;
            Log.d( Tools.LOG_TAG, "Cache dir: " + dirForPayloadStorage );
        }
        catch (Exception e)
        {
            Tools.logException( e, "resolveCacheDir/1" );
            Log.e( Tools.LOG_TAG, "Unable to get data directory, trying cacheDir as backup" );
            dirForPayloadStorage = applicationContext.getCacheDir().getAbsolutePath();
        }
        return dirForPayloadStorage;
    }

    /**
     * This and the forwarding methods below read static fields that stay null until
     * initErrorAnalytics has run.
     */
    public static void setBreadcrumbBufferSize( int size )
    {
        errorAnalytics.setBreadcrumbBufferSize( size );
    }

    public static void addBreadcrumb( String crumb )
    {
        errorAnalytics.addBreadcrumb( crumb );
    }

    public static void setSBSDeviceId( String sbsDeviceId )
    {
        errorAnalytics.setSBSDeviceId( sbsDeviceId );
    }

    public static void setSBSUserId( String sbsUserId )
    {
        errorAnalytics.setSBSUserId( sbsUserId );
    }
    public static void setIsInForeground( boolean isInForeground )
    {
        errorAnalytics.setIsInForeground( isInForeground );
    }

    public static void reportError( Throwable errorToReport )
    {
        // Runs the same path as an uncaught exception on the calling thread, without forwarding to
        // the original handler.
        errorHandler.reportError( errorToReport );
    }
}
