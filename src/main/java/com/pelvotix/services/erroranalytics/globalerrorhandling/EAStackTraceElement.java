/*
 * Holds one stack frame as file, method and line number and serializes it to a JSON object under
 * those three keys. equals and hashCode use the same three fields, so equal frames always share a
 * hash code.
 */
package com.pelvotix.services.erroranalytics.globalerrorhandling;

import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;

import org.json.JSONException;
import org.json.JSONObject;

public class EAStackTraceElement implements IJSONSerializable
{
    private String file;
    private String method;
    private int lineNumber;

    public EAStackTraceElement( String file, String method, int lineNumber )
    {
        this.file = file;
        this.method = method;
        this.lineNumber = lineNumber;
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put( "file", file );
        jsonObject.put( "method", method );
        jsonObject.put( "lineNumber", lineNumber );
        return jsonObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EAStackTraceElement)) return false;

        EAStackTraceElement that = (EAStackTraceElement) o;

        // The int line number is compared first, before the string comparisons.
        if (lineNumber != that.lineNumber) return false;
        // file is null for frames of unknown source; method is never null in the shown construction.
        if (file != null ? !file.equals(that.file) : that.file != null) return false;
        return method.equals(that.method);
    }

    @Override
    public int hashCode() {
        // A null file hashes as 0, which matches equals treating two null files as equal; hashing
        // then folds in method and line with the usual multiplier 31.
        int result = file != null ? file.hashCode() : 0;
        result = 31 * result + method.hashCode();
        result = 31 * result + lineNumber;
        return result;
    }
}
