/*
 * Posts the registration JSON object in the first argument to the base URL from setUrl plus
 * /api/User. It returns the reply from postRegistrationDataToUrl.
 */
package org.jalrivan.geoapp;

import android.os.AsyncTask;

import org.json.JSONObject;

public class BgPostRegister extends AsyncTask<JSONObject, Void, String> {

	String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String doInBackground(JSONObject... params) {
		// Returned as an empty string if building the URL or posting throws.
		String result = "";
		try {
			String url = getUrl() + "/api/User";
			System.out.println(":::::####UUUURRRLLL" + url);
			JSONParser jParser = new JSONParser();
			result = jParser.postRegistrationDataToUrl(
					url, params[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
