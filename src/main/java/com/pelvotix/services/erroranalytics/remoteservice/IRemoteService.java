package com.pelvotix.services.erroranalytics.remoteservice;

import com.pelvotix.services.erroranalytics.Endpoint;

/**
 * Sends one payload to the backend.
 */
public interface IRemoteService {
    enum Status { Success, TemporaryError, PermanentError }

    Status sendPayload(String payload, Endpoint endpoint);
}
