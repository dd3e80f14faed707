/*
 * Synchronises places between the local database and the server. doRefresh first checks
 * connectivity. If an auth id is stored, it posts each place from getPlacesToSubmit and marks it
 * submitted when the reply contains "Success". It then calls getMarker, which requests markers
 * newer than the stored lastTimestamp preference, inserts each into the local database and moves
 * the timestamp forward. getMarker runs even when the upload step throws, so downloads still
 * happen after an upload error.
 */
package org.jalrivan.geoapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefreshAlertService extends IntentService {
	private static final String TAG = "RefreshAlertService";

	public RefreshAlertService() {
		super("RefreshAlertService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		// IntentService runs this on its worker thread, so the blocking network calls in doRefresh
		// stay off the main thread.
		doRefresh(this);
	}

	/** The markers last fetched from the server */
	static JSONArray jMarker = null;
	DBController controller;

	public static void doRefresh(Context _context) {

		Log.v(TAG, "onHandleIntent");

		/** Checking Internet Connection */
		boolean net = isNetworkAvailable(_context);

		/** If internet is 'ON' then Run AsyncTask */
		if (net) {

			try {
				DBController controller = new DBController(_context);

				boolean authIdFlag = controller.checkAuthId();
				if (authIdFlag) {
					ArrayList<HashMap<String, String>> placeList = controller
							.getPlacesToSubmit();
					if (placeList != null && placeList.size() != 0) {
						JSONObject postJson = new JSONObject();
						ArrayList<Marker> markerList = new ArrayList<Marker>();
						boolean isSubmit = false;
						Marker marker = new Marker();
						String authId = controller.getAuthId();
						// Strips one leading and one trailing double quote, so a value stored with
						// surrounding quotes is sent without them; quotes inside the value are
						// kept.
						authId = authId.replaceAll("^\"|\"$", "");
						// Each row is copied into the single Marker and single JSON object created
						// above, so every put below replaces the previous row's values before that
						// row is posted.
						for (HashMap<String, String> hashMap : placeList) {
							// The map holds String values, so the flag is compared as text.
							if (hashMap.get("IsSubmitted").equals("1")) {
								isSubmit = true;
							}

							String placeId = hashMap.get("placeId");
							String name = hashMap.get("PlaceName");
							String desc = hashMap.get("PlaceDesc");
							String lat = hashMap.get("LATITUDE");
							String longitude = hashMap.get("LONGITUDE");
							marker.setLocalmarkerid(Integer.parseInt(placeId));
							marker.setName(name);
							marker.setDescription(desc);
							marker.setLatitude(Double.parseDouble(lat));
							marker.setLongitude(Double.parseDouble(longitude));
							marker.setIssubmitted(isSubmit);

							postJson.put("PlaceName", marker.getName());
							postJson.put("PlaceDesc", marker.getDescription());
							postJson.put("LATITUDE", marker.getLatitude() + "");
							postJson.put("LONGITUDE", marker.getLongitude()
									+ "");
							postJson.put("Submission_Timestamp",
									hashMap.get("Submission_Timestamp"));
							// The body identifies the user through UserToken; UserID is always
							// sent as "0".
							postJson.put("UserID", "0");
							postJson.put("UserToken", authId);

							try {
								BgPostMarker addMarker = new BgPostMarker();
								addMarker
										.setUrl(_context.getString(R.string.service_Url));

								// get() waits for the post to finish, so places are sent one at a
								// time and result holds the server reply.
								String result = addMarker.execute(postJson)
										.get();
								// Only a reply containing "Success" marks the row as submitted; a
								// null or any other reply leaves the row unchanged.
								if (result != null && result.contains("Success")) {
									controller.updateMarker(
											Integer.parseInt(hashMap
													.get("placeId")), 1);
								}

							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}

						}

					}
				}
				// The download runs whether or not the upload step found anything to send.
				getMarker(_context);

			} catch (Exception e) {
				e.printStackTrace();
				// After any exception in the upload step, the download is still attempted.
				getMarker(_context);
			}

		} else {

			Log.v(TAG, "Connection not available");
		}

	}

	public static boolean isNetworkAvailable(Context ctx) {
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// Returns true as soon as any network reports CONNECTED; if none does, connected stays
			// false.
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return connected;
	}

	public static void getMarker(Context _context) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(_context);

		boolean net = isNetworkAvailable(_context);

		/** If internet is 'ON' then fetch the markers from the server */
		if (net) {
			// lastTimestamp holds seconds since the epoch, as set below, and defaults to 0 before
			// any marker has been stored.
			String params = "/api/Marker?timestamp="
					+ prefs.getLong("lastTimestamp", 0);

			String url = _context.getString(R.string.service_Url) + params;

			DBController controller = new DBController(_context);

			try {
				// Creating JSON Parser instance
				JSONParser jParser = new JSONParser();

				// Creating a ArrayList for marker
				ArrayList<Marker> markerList = new ArrayList<Marker>();

				// http request to get json response
				jMarker = jParser.getJSONFromUrl(url);

				// looping through all markers
				for (int i = 0; i < jMarker.length(); i++) {
					JSONObject json = jMarker.getJSONObject(i);

					// assigning each json to marker
					String markerid = json.getString("MarkerId");
					String name = json.getString("Name");
					String description = json.getString("Description");
					String latitude = json.getString("Latitude");
					String longitude = json.getString("Longitude");
					String subdate = json.getString("SubmissionDate");

					// Converts the submission time to whole seconds since the epoch, the unit kept
					// in lastTimestamp.
					long markerTS = stringToDate(subdate).getTime() / 1000L;
					// The preference only moves forward: with 1000 stored, a marker at 1200 sets
					// it to 1200 and a later one at 1100 leaves it. Each update is committed at
					// once, so markers handled before an exception still advance it.
					if (markerTS > prefs.getLong("lastTimestamp", 0)) {

						prefs.edit().putLong("lastTimestamp", markerTS)
								.commit();
					}

					// add an values to marker
					Marker marker = new Marker();
					marker.setServermarkerid(Integer.parseInt(markerid));
					marker.setName(name);
					marker.setDescription(description);
					marker.setLatitude(Double.parseDouble(latitude));
					marker.setLongitude(Double.parseDouble(longitude));

					markerList.add(marker);

					// Insert Place fetched from server to Local SQLite DB
					HashMap<String, String> queryValues = new HashMap<String, String>();
					queryValues.put("Server_Marker_ID", markerid);
					queryValues.put("PlaceName", marker.getName());
					queryValues.put("PlaceDesc", marker.getDescription());
					queryValues.put("LATITUDE",
							String.valueOf(marker.getLatitude()));
					queryValues.put("LONGITUDE",
							String.valueOf(marker.getLongitude()));
					// Places downloaded from the server are stored already flagged as submitted.
					queryValues.put("IsSubmitted", "1");
					queryValues.put("Submission_Timestamp", subdate);
					// optString yields an empty string when IsApproved is missing, which counts as
					// not approved.
					boolean isapproved = json.optString("IsApproved")
							.equalsIgnoreCase("true");
					controller.insertPlaceFromServer(queryValues, isapproved);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.v(TAG, "Connection not available");
		}

	}

	public static Date stringToDate(String aDate) throws ParseException {

		// Appending "" turns a null argument into the text "null", which then fails to parse.
		aDate = aDate + "";

		SimpleDateFormat simpledateformat;

		// A dot marks a fractional seconds part, which needs the pattern with milliseconds.
		if (aDate.contains(".")) {
			simpledateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		} else {
			simpledateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		}

		// Starts as the current time, which is what the method returns when parsing fails.
		Date date = new Date();
		try {
			date = simpledateformat.parse(aDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

}
