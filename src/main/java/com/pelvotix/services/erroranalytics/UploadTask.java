/*
 * Runs one upload pass off the main thread. It takes every payload the storage holds, puts start
 * reports ahead of error reports, and sends each one to the remote service in turn. A payload is
 * removed from storage once the service reports success or a permanent error, and any other
 * outcome leaves it stored for a later pass. The task holds nothing besides the service and
 * storage it was built with, so each pass reads the storage afresh.
 */
package com.pelvotix.services.erroranalytics;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvotix.services.erroranalytics.datastore.IPayloadStorage;
import com.pelvotix.services.erroranalytics.datastore.StoredPayload;
import com.pelvotix.services.erroranalytics.remoteservice.IRemoteService;
import com.pelvotix.services.erroranalytics.tools.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * AsyncTask which sends the Payloads to the Backend-Service
 */
public class UploadTask extends AsyncTask<Object, Integer, Integer> {

    private IRemoteService service;
    private IPayloadStorage storage;

    public UploadTask(IRemoteService service, IPayloadStorage storage) {
        this.service = service;
        this.storage = storage;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // The result is always 0, because each payload's outcome is handled and logged inside
        // sendAllPayloads.
        sendAllPayloads();
        return 0;
    }

    public void sendAllPayloads() {
        Set<StoredPayload> payloads = this.storage.getAll();
        // The set is copied into a list because a set has no order that could be sorted.
        List<StoredPayload> toSend = new ArrayList<StoredPayload>(payloads);

        // Sort so that Start-Reports come before Errors
        Collections.sort(toSend, new EndpointComparator());

        Log.d(Tools.LOG_TAG, "Sending unsent payloads: " + toSend.size());

        for (StoredPayload payload : toSend) {
            IRemoteService.Status result = this.service.sendPayload(payload.getContent(), payload.getEndpoint());
            // Permanent errors are dropped like successes, so they are not sent again. Any other
            // status, null included, leaves the payload in storage for the next pass.
            if (result == IRemoteService.Status.Success || result == IRemoteService.Status.PermanentError) {
                storage.delete(payload);
                Log.d(Tools.LOG_TAG, "Success. Deleting payload");
            } else {
                Log.d(Tools.LOG_TAG, "Fail. Keeping payload on disk. Problem: " + (result == null ? "null" : result.toString()));
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(Tools.LOG_TAG, "UploadTask started");
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        Log.d(Tools.LOG_TAG, "UploadTask finished");
    }

    @Override
    protected void onCancelled(Integer integer) {
        super.onCancelled(integer);
        Log.d(Tools.LOG_TAG, "UploadTask cancelled");
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Log.d(Tools.LOG_TAG, "UploadTask cancelled");
    }

    /**
     * Collections.sort is stable and pairs with the same endpoint compare as 0. So Error, Start,
     * Error becomes Start, Error, Error, and payloads of one endpoint keep the set's iteration
     * order.
     */
    private class EndpointComparator implements Comparator<StoredPayload> {
        @Override
        public int compare(StoredPayload lhs, StoredPayload rhs) {
            if (lhs.getEndpoint() == Endpoint.Start && rhs.getEndpoint() == Endpoint.Error) {
                return -1;
            } else if (lhs.getEndpoint() == Endpoint.Error && rhs.getEndpoint() == Endpoint.Start) {
                return 1;
            }
            return 0;
        }
    }
}
