/*
 * Holds one stored payload's text and endpoint, plus a handle the storage defines so it can find
 * the payload again to delete it.
 */
package com.pelvotix.services.erroranalytics.datastore;

import com.pelvotix.services.erroranalytics.Endpoint;

/**
 * Struct for Payload-Data retrieved from IPayloadStorage
 */
public class StoredPayload {
    private String content;
    private Endpoint endpoint;
    /**
     * Typed as Object so that each storage can choose its own kind of handle; FilePayloadStorage
     * uses the file name.
     */
    private Object handle;

    public StoredPayload(String content, Endpoint endpoint, Object handle) {
        this.handle = handle;
        this.content = content;
        this.endpoint = endpoint;
    }

    public String getContent() {
        return content;
    }

    public Object getHandle() {
        return handle;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StoredPayload)) return false;

        StoredPayload that = (StoredPayload) o;

        if (content != null ? !content.equals(that.content) : that.content != null) return false;
        if (endpoint != that.endpoint) return false;
        if (handle != null ? !handle.equals(that.handle) : that.handle != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = handle != null ? handle.hashCode() : 0;
        result = 31 * result + (content != null ? content.hashCode() : 0);
        result = 31 * result + (endpoint != null ? endpoint.hashCode() : 0);
        return result;
    }
}
