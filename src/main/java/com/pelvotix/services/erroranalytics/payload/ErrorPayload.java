/*
 * Builds the JSON body for one error report: a fixed notifier version, the SBS identity block and
 * the event. The event is wrapped in an array that always has exactly one entry.
 */
package com.pelvotix.services.erroranalytics.payload;

import com.pelvotix.services.erroranalytics.payload.data.Event;
import com.pelvotix.services.erroranalytics.payload.data.SBSInfo;
import com.pelvotix.services.erroranalytics.payload.serialization.IJSONSerializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorPayload implements IJSONSerializable
{
    private Event event;
    private SBSInfo sbsInfo;

    public ErrorPayload(Event event, SBSInfo sbsInfo)
    {
        this.event = event;
        this.sbsInfo = sbsInfo;
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        // TODO: remove the events array: We'll never have more than one so we can just have the JSONObject for it
        JSONObject eventJSON = event.toJSON();
        JSONArray eventArray = new JSONArray();
        // Putting at index 0 of an empty array gives a one-element array, so "events" always has
        // length 1.
        eventArray.put( 0, eventJSON );

        JSONObject jsonObject = new JSONObject();
        // The same version string is written by StartPayload, so the two payloads must be changed
        // together.
        jsonObject.put( "notifierVersion", "2.0.0" );
        jsonObject.put( "sbsInfo", sbsInfo.toJSON() );
        jsonObject.put( "events", eventArray );
        return jsonObject;
    }
}
