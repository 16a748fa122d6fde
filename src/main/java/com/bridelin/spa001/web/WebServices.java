/*
 * Fetches a url with GET and turns the answer into text or JSON. WebServicesRequest yields the
 * body stream, getAllString drains it into a string, and getAll parses that string. Each step
 * returns null on failure, and the next step passes that null through, so callers check a single
 * null at the end.
 */
package com.bridelin.spa001.web;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads from the web service.
 */
public class WebServices {

	/**
	 * GETs the url and returns the body's stream, null on any failure.
	 */
	public static InputStream WebServicesRequest(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Any status other than 200 yields null without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			// The caller owns this stream; getAllString closes it after reading it to the end.
			return connection.getInputStream();
		} catch (Exception e) {
			Log.e("webservices", "Error in http connection " + e.toString() + " " + url);
			return null;
		}
	}

	/**
	 * Reads the stream whole as UTF-8 text, null when the stream is null or fails.
	 */
	public static String getAllString(InputStream is) {
		if (is == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, and only the n bytes actually read are
			// copied. For example, a 5000-byte body arrives as 4096 bytes and then 904.
			while ((n = is.read(buffer)) != -1)
				out.write(buffer, 0, n);
			is.close();
			// Decoding happens once, on the whole body, so a multibyte UTF-8 character split
			// across two buffers is still decoded intact.
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e("webservices", "Error reading the response " + e.toString());
			return null;
		}
	}

	/**
	 * Parses the stream's text as a JSONObject, null when it can't.
	 */
	public static JSONObject getAll(InputStream is) {
		String text = getAllString(is);
		// Null here means the download or the read already failed.
		if (text == null)
			return null;
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			Log.e("webservices", "Error parsing the response " + e.toString());
			return null;
		}
	}
}
