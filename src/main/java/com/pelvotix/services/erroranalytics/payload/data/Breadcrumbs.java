/*
 * Keeps the most recent breadcrumb strings in insertion order, dropping the oldest when the buffer
 * size is exceeded, and serializes them as a JSON array. The default capacity is 30.
 */
package com.pelvotix.services.erroranalytics.payload.data;

import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;
import com.pelvotix.services.erroranalytics.payload.serialization.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Breadcrumbs implements IJSONSerializable
{
    private int bufferSize = 30;
    private ArrayList<String> crumbs;

    public Breadcrumbs()
    {
        crumbs = new ArrayList<String>();
    }

    public void setBufferSize( int bufferSize )
    {
        // Negative sizes are clamped to 0.
        this.bufferSize = bufferSize < 0 ? 0 : bufferSize;
    }

    public void add( String crumb )
    {
        crumbs.add( crumb );
        // Only one crumb is dropped per add, so a lower buffer size takes effect gradually; for
        // example, with 30 crumbs and size 10, the next add goes to 31 and then back to 30.
        if( crumbs.size() > bufferSize )
        {
            crumbs.remove( 0 );
        }
    }

    public List<String> getAll()
    {
        // Returns the live list, so changes made by the caller alter the stored crumbs.
        return crumbs;
    }

    @Override
    public JSONArray toJSON() throws JSONException
    {
        return JSONUtils.listToJSONArray( crumbs );
    }
}
