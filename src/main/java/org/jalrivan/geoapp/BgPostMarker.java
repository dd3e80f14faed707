/*
 * Sends the marker JSON object in the first argument to the base URL from setUrl plus
 * /api/DumpMarker. It returns the reply text from postMarkerToUrl.
 */
package org.jalrivan.geoapp;

import android.os.AsyncTask;

import org.json.JSONObject;

public class BgPostMarker extends AsyncTask<JSONObject, Void, String> {

	String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	protected String doInBackground(JSONObject... arg0) {

		// Stays empty if any exception occurs, so a "Success" check on it fails.
		String result = "";

		try {
			String url = getUrl() + "/api/DumpMarker";
			System.out.println(":::::####UUUURRRLLL" + url);
			JSONParser jParser = new JSONParser();
			result = jParser.postMarkerToUrl(url, arg0[0]);
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
