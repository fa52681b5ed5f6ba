package com.pelvotix.services.erroranalytics;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvotix.services.erroranalytics.datastore.IPayloadStorage;
import com.pelvotix.services.erroranalytics.globalerrorhandling.EAStackTraceElement;
import com.pelvotix.services.erroranalytics.globalerrorhandling.ErrorHandler;
import com.pelvotix.services.erroranalytics.payload.ErrorPayload;
import com.pelvotix.services.erroranalytics.payload.StartPayload;
import com.pelvotix.services.erroranalytics.payload.data.AppInfo;
import com.pelvotix.services.erroranalytics.payload.data.AppState;
import com.pelvotix.services.erroranalytics.payload.data.Breadcrumbs;
import com.pelvotix.services.erroranalytics.payload.data.DeviceInfo;
import com.pelvotix.services.erroranalytics.payload.data.Event;
import com.pelvotix.services.erroranalytics.payload.data.SBSInfo;
import com.pelvotix.services.erroranalytics.remoteservice.IRemoteService;
import com.pelvotix.services.erroranalytics.tools.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Main class and central interface of the SDK
 */
public class ErrorAnalytics implements IErrorNotifier {

    private final AppInfo appInfo;
    private final IPayloadStorage storage;
    private final IRemoteService remoteService;
    private final Context context;
    private SBSInfo sbsInfo;
    private Breadcrumbs breadcrumbs;
    private ErrorHandler errorHandler;
    private String gameUserId;
    private boolean isInForeground;
    private UploadTask uploadTask;

    /**
     * Registers this instance as the handler's notifier, then installs the handler as the
     * process-wide default, replacing any earlier default. Uncaught exceptions on any thread then
     * reach notifyError.
     */
    public ErrorAnalytics(Context context, AppInfo info, String sbsGameId, IPayloadStorage storage, IRemoteService service, ErrorHandler handler) {
        this.context = context;
        this.remoteService = service;
        this.sbsInfo = new SBSInfo(sbsGameId);
        this.storage = storage;
        this.appInfo = info;
        breadcrumbs = new Breadcrumbs();
        errorHandler = handler;
        errorHandler.setNotifier(this);
        Thread.setDefaultUncaughtExceptionHandler(errorHandler);
    }

    /**
     * Should be called immediately after initialization
     */
    public void start() {
        // The start report is stored first, so it goes out in the same upload as the rest.
        try {
            StartPayload startPayload = new StartPayload(sbsInfo, new DeviceInfo(context), appInfo, gameUserId);
            storage.store(startPayload.toJSON().toString(), Endpoint.Start);
        } catch (JSONException e) {
            Log.e(Tools.LOG_TAG, "JSON Error: " + e.toString());
        }
        // Uploads payloads left on disk by earlier runs, such as one stored during a crash that
        // ended the process before its upload finished.
        sendUnsentPayloads();
    }

    /**
     * Set the Player / User ID according to games logic
     *
     * @param gameUserId the Game's UserID
     */
    public void setGameUserId(String gameUserId) {
        this.gameUserId = gameUserId;
    }

    /**
     * Set the maximum size for the breadcrumb buffer
     *
     * @param size maximum number of breadcrumbs that will be sent
     */
    public void setBreadcrumbBufferSize(int size) {
        breadcrumbs.setBufferSize(size);
    }

    /**
     * Add one Breadcrumb to the buffer
     *
     * @param breadcrumb string to write in the buffer
     */
    public void addBreadcrumb(String breadcrumb) {
        breadcrumbs.add(breadcrumb);
    }

    /**
     * Set's the Reporting-Class' foreground state
     *
     * @param isInForeground are we still in the foreground?
     */
    public void setIsInForeground(boolean isInForeground) {
        this.isInForeground = isInForeground;
    }

    /**
     * Set the SBS UserId (Pass-Through)
     *
     * @param userId UserId of the Player / User
     */
    public void setSBSUserId(String userId) {
        sbsInfo.setUserId(userId);
    }

    /**
     * Set the SBS DeviceId (Pass-Through)
     *
     * @param deviceId DeviceId of the Client's device
     */
    public void setSBSDeviceId(String deviceId) {
        sbsInfo.setDeviceId(deviceId);
    }

    @Override
    public void notifyError(String error, String message, List<EAStackTraceElement> callstack, String rawStackTrace) {

        // Every report is built as Fatal with empty custom data. Device info and app state are
        // read at the moment of the report.
        Map<String, String> customData = new HashMap<String, String>();

        try {
            Event event = new Event(error,
                    message, gameUserId,
                    Event.Severity.Fatal,
                    appInfo,
                    callstack,
                    rawStackTrace,
                    breadcrumbs,
                    customData,
                    new DeviceInfo(context),
                    new AppState(context, isInForeground));

            ErrorPayload errorPayload = new ErrorPayload(event, sbsInfo);

            String content = errorPayload.toJSON().toString();

            // The payload is persisted before sending so it is still on disk if the process dies
            // during the upload.
            storeAndSend(content, Endpoint.Error);

        } catch (JSONException e) {
            // A payload that fails to serialize is logged and dropped; nothing is stored for it.
            Log.e(Tools.LOG_TAG, "JSON Error: " + e.toString());
        }
    }

    private void storeAndSend(String payload, Endpoint endpoint) {
        storage.store(payload, endpoint);

        sendUnsentPayloads();
    }

    private void sendUnsentPayloads() {
        // At most one upload task runs at a time. A payload stored while a task is running stays
        // on disk and is picked up by the next call that finds the task finished.
        if (uploadTask == null || uploadTask.getStatus() == AsyncTask.Status.FINISHED) {
            Log.d(Tools.LOG_TAG, "Starting to send unsent payloads");
            uploadTask = new UploadTask(remoteService, storage);
            uploadTask.execute();
        } else {
            Log.d(Tools.LOG_TAG, "Unsent payloads are currently being sent, waiting for next round");
        }
    }
}
