package org.jalrivan.geoapp;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Talks to the app's REST server. No caller checks for null: a failed request gives an empty
 * array, or "Fail" where a String is asked for.
 */
public class JSONParser {

	/** GETs a JSON array, such as the server's markers */
	public JSONArray getJSONFromUrl(String url) {
		try {
			// A non-200 status, a network error or a body that is not a JSON array all give an
			// empty array. An empty array therefore cannot tell a failure from a server with no
			// markers.
			return new JSONArray(execute(new HttpGet(url)));
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONArray();
		}
	}

	/** GETs the auth token of a username and password given in the url */
	public String getAuthenticToken(String url) {
		return request(new HttpGet(url));
	}

	public String postMarkerToUrl(String url, JSONObject json) {
		return post(url, json);
	}

	public String postRegistrationDataToUrl(String url, JSONObject json) {
		return post(url, json);
	}

	private String post(String url, JSONObject json) {
		HttpPost post = new HttpPost(url);
		// The JSON text is sent as the body, typed application/json.
		post.setEntity(new StringEntity(json.toString(),
				ContentType.APPLICATION_JSON));
		return request(post);
	}

	private String request(HttpUriRequest request) {
		try {
			return execute(request);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, a non-200 status included, returns this text, and callers compare
			// against it.
			return "Fail";
		}
	}

	/** Returns the body of a successful answer and throws on any other */
	private String execute(HttpUriRequest request) throws Exception {
		HttpResponse response = new DefaultHttpClient().execute(request);
		// The body is read before the status check so the thrown message can carry the server's
		// reply.
		String body = EntityUtils.toString(response.getEntity());
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new Exception(response.getStatusLine() + ": " + body);
		}
		return body;
	}
}
