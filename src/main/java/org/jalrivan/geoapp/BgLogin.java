/*
 * Logs in by taking the Username and Password pairs from the first argument and appending them as
 * path segments to the base URL plus /api/login/. It returns whatever getAuthenticToken yields for
 * that URL.
 */
package org.jalrivan.geoapp;

import android.net.Uri;
import android.os.AsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;

public class BgLogin extends AsyncTask<List<NameValuePair>, Void, String> {

	String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	protected String doInBackground(List<NameValuePair>... params) {
		String url = getUrl() + "/api/login/";
		String username = "";
		String password = "";
		List<NameValuePair> lstCredentials = params[0];
		// A missing pair leaves an empty segment, and if a name repeats, its last value wins.
		for (NameValuePair cred : lstCredentials) {
			if ("Username".equals(cred.getName()))
				username = cred.getValue();
			if ("Password".equals(cred.getName()))
				password = cred.getValue();
		}
		// Uri.encode escapes spaces and slashes, so "a b/c" becomes "a%20b%2Fc" and stays one
		// segment.
		url = url + Uri.encode(username) + "/" + Uri.encode(password);
		JSONParser jParser = new JSONParser();
		return jParser.getAuthenticToken(url);
	}
}
