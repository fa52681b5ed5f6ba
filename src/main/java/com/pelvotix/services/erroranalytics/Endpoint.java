package com.pelvotix.services.erroranalytics;

/**
 * Backend endpoint a payload is sent to.
 */
public enum Endpoint {
    Error,
    Start
}
