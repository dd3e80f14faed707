/*
 * Downloads a JSON array from the URL given as the task's first argument on a background thread.
 * It turns each element into a Marker with server id, name, description and coordinates, and
 * returns the list as the task result.
 */
package org.jalrivan.geoapp;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackGroundTask extends AsyncTask<String, Void, ArrayList<Marker>> {

	/**
	 * Holds the most recently fetched array and is overwritten on each run.
	 */
	JSONArray jMarker = null;

	@Override
	protected ArrayList<Marker> doInBackground(String... url) {
		System.out.println("Url:" + url[0]);
		ArrayList<Marker> markerList = new ArrayList<Marker>();

		JSONParser jParser = new JSONParser();

		// A JSONException ends the loop early, so the result holds only the markers read before
		// the bad element.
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
				Marker marker = new Marker();
				marker.setServermarkerid(Integer.parseInt(markerid));
				marker.setName(name);
				marker.setDescription(description);
				marker.setLatitude(Double.parseDouble(latitude));
				marker.setLongitude(Double.parseDouble(longitude));

				markerList.add(marker);
			}

		} catch (JSONException e) {
			e.printStackTrace();

		}
		return markerList;
	}

}
