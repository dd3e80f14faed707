/*
 * Background task that takes a list of name-value pairs and does no work; doInBackground always
 * returns null.
 */
package org.jalrivan.geoapp;

import android.os.AsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;

public class BgtRegister extends AsyncTask<List<NameValuePair>, Void, String> {

	@Override
	protected String doInBackground(List<NameValuePair>... params) {
		return null;
	}

}
