package com.pelvotix.services.erroranalytics.remoteservice;

import android.util.Log;

import com.pelvotix.services.erroranalytics.Endpoint;
import com.pelvotix.services.erroranalytics.tools.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Scanner;

public class SBSErrorService implements IRemoteService {

	// The system property sbs.errorservice.baseURL points the service at another backend.
	private static String baseURL = System.getProperty("sbs.errorservice.baseURL", "https://ea.sbs.pelvotix.com/");
	private static String errorEndpointURL = baseURL +"api/error/";
	private static String startEndpointURL = baseURL +"api/start/";
	private static String gameId = "";
	
	public SBSErrorService(String gameId) {
		SBSErrorService.gameId = gameId;

	}

	/**
	 * Maps the outcome to a Status: 4xx and a bad or missing endpoint are permanent, 5xx, an
	 * unreachable backend and an unexpected failure while sending temporary, any other code
	 * success.
	 */
	@Override
	public Status sendPayload(String payload, Endpoint endpoint){
		Status returnStatus = Status.Success;
		HttpURLConnection urlConnection = null;
		String urlString = "";
		
		if(endpoint == Endpoint.Error){
			urlString = errorEndpointURL;
		}else if(endpoint == Endpoint.Start){
			urlString = startEndpointURL;
		}else {
			// Reached only when the endpoint is neither Error nor Start, so null and unrecognized
			// values both end here.
			if(endpoint == null) {
				Log.e(Tools.LOG_TAG, "No endpoint given in sendPayload method");
				return Status.PermanentError;
			}
			else {
				Log.e(Tools.LOG_TAG, "Unknown endpoint: " + endpoint.toString());
				return Status.PermanentError;
			}
		}

		try {
			URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			urlConnection.setRequestProperty("X-SBS-ID",gameId);

			Log.d(Tools.LOG_TAG, "Sending payload: " + payload);

			// Must be set before getOutputStream, which sends the body of the POST.
			urlConnection.setDoOutput(true);
			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			byte[] outputInBytes = payload.getBytes(Charset.forName("UTF-8"));
			out.write(outputInBytes);
			out.flush();
			out.close();


			// The status is taken before reading the body, because getInputStream throws
			// IOException for error codes and control then moves to the IOException handler.
			int status_code = urlConnection.getResponseCode();
			returnStatus = statusFromResponseCode(status_code);

			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			String responsePayload = SBSErrorService.convertStreamToString(in);
			in.close();

			Log.d(Tools.LOG_TAG, "Sent payload, response code: " + status_code + " content: " + responsePayload);

		} catch (MalformedURLException e) {
			Tools.logException(e, "sendPayload/1");
			returnStatus = Status.PermanentError;
		} catch (IOException e) {
			Tools.logException(e, "sendPayload/2");
			// Here the connection exists, so the error body and the response code are still read
			// to classify the failure; a code that cannot be read, as when the backend can't be
			// reached, counts as temporary.
			if(urlConnection != null) {

				InputStream errorStream = new BufferedInputStream(urlConnection.getErrorStream());
				String responsePayload = SBSErrorService.convertStreamToString(errorStream);
				Log.e(Tools.LOG_TAG, "Error response payload: " + responsePayload);

				try {
					int status_code = urlConnection.getResponseCode();
					returnStatus = statusFromResponseCode(status_code);
				} catch (IOException e2) {
					returnStatus = Status.TemporaryError;
				}
			} else {
				// Failed before a connection was opened, so no response code is available.
				returnStatus = Status.PermanentError;
			}

		} catch (Exception e){
			Tools.logException(e, "sendPayload/3");
			// Not sent, so the payload is kept for a later run.
			returnStatus = Status.TemporaryError;

		} finally{
			if(urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return returnStatus;
	}

	/**
	 * Codes outside 400 to 599, including redirects and the -1 of an unreadable response, map to
	 * Success.
	 */
	private Status statusFromResponseCode(int code) {
		Status s = Status.Success;
		if(this.isPermanentError(code)){
			s = Status.PermanentError;
		}else if(this.isTemporaryError(code)){
			s = Status.TemporaryError;
		}

		return s;

	}


	private boolean isPermanentError(int code){
		if(code >= 400 && code <= 499){
			return true;
		}

		return false;
	}

	private boolean isTemporaryError(int code){
		if(code >= 500 && code <= 599){
			return true;
		}

		return false;
	}
	
	// "\\A" matches only the start of input, so the whole stream is read as a single token
	private static String convertStreamToString(InputStream is) {

	    Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
	    // An empty stream gives no token, so the result is an empty string.
	    return s.hasNext() ? s.next() : "";
	}

}
