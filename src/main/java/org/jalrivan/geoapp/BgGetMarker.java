/*
 * Fetches markers from the URL in the first argument on a background thread and builds Marker
 * objects from them. It also parses each element's SubmissionDate into the marker's timestamp
 * through stringToDate.
 */
package org.jalrivan.geoapp;

import android.net.ParseException;
import android.os.AsyncTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BgGetMarker extends AsyncTask<String, Void, ArrayList<Marker>> {

	JSONArray jMarker = null;

	@Override
	protected ArrayList<Marker> doInBackground(String... url) {
		System.out.println("Url:" + url[0]);
		ArrayList<Marker> markerList = new ArrayList<Marker>();

		JSONParser jParser = new JSONParser();

		// If any element lacks a field, the JSONException skips the rest and the markers built so
		// far are returned.
		try {
			jMarker = jParser.getJSONFromUrl(url[0]);
			JSONObject m;
			// looping through all markers
			for (int i = 0; i < jMarker.length(); i++) {
				m = jMarker.getJSONObject(i);
				System.out.println(i);
				String markerid = m.getString("MarkerId");
				String name = m.getString("Name");
				String description = m.getString("Description");
				String latitude = m.getString("Latitude");
				String longitude = m.getString("Longitude");
				String submissionTime = m.getString("SubmissionDate");
				Marker marker = new Marker();
				// getString returns text even for numeric JSON values, so the id and coordinates
				// are parsed back to numbers here.
				marker.setServermarkerid(Integer.parseInt(markerid));
				marker.setName(name);
				marker.setDescription(description);
				marker.setLatitude(Double.parseDouble(latitude));
				marker.setLongitude(Double.parseDouble(longitude));
				try {
					marker.setSubmissiontimestamp(stringToDate(submissionTime));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				markerList.add(marker);
			}

		} catch (JSONException e) {
			e.printStackTrace();

		}
		return markerList;
	}

	/**
	 * The pattern depends on whether the string has a dot: "...T10:20:30.123" uses the millisecond
	 * pattern and "...T10:20:30" the plain one. Both are read in the device's default time zone.
	 */
	public Date stringToDate(String str) throws ParseException {
		// Define date format
		DateFormat formatter = new SimpleDateFormat(
				str.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSS" : "yyyy-MM-dd'T'HH:mm:ss");
		// a date that does not parse leaves no timestamp
		Date date = null;
		try {
			date = formatter.parse(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

}
