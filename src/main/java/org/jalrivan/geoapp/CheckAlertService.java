/*
 * Syncs places with the server each time the service handles an intent, but only while some
 * network reports connected. When an auth id is stored, it first posts each place from
 * getPlacesToSubmit through BgPostMarker, one at a time, waiting for each reply. It then calls
 * getMarker, which downloads markers newer than the lastTimestamp preference into the local
 * database. Downloaded dates advance lastTimestamp in seconds, so later requests carry a larger
 * timestamp, and each stored marker sends a local "my-event" broadcast.
 */
package org.jalrivan.geoapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckAlertService extends IntentService {
	private static final String TAG = "CheckAlertService";

	DBController controller;
	JSONArray jMarker = null;

	public CheckAlertService() {
		super("CheckAlertService");
	}

	// will be called asynchronously by Android
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.v(TAG, "onHandleIntent");
		if (isNetworkAvailable()) {
			try {
				DBController controller = new DBController(this);
				boolean authIdFlag = controller.checkAuthId();
				// Without a stored auth id the upload is skipped, but the download below still
				// runs.
				if (authIdFlag) {
					ArrayList<HashMap<String, String>> placeList = controller
							.getPlacesToSubmit();
					if (placeList != null && placeList.size() != 0) {
						JSONObject list = new JSONObject();
						ArrayList<Marker> markers = new ArrayList<Marker>();
						Marker marker = new Marker();
						boolean isSubmit = false;
						// stored token may be wrapped in double quotes
						String authId = controller.getAuthId().replaceAll("^\"|\"$", "");
						for (HashMap<String, String> hashMap : placeList) {
							if (hashMap.get("IsSubmitted").equals("1")) {
								isSubmit = true;
							}
							marker.setLocalmarkerid(Integer.parseInt(hashMap
									.get("placeId")));
							marker.setName(hashMap.get("PlaceName"));
							marker.setDescription(hashMap.get("PlaceDesc"));
							marker.setLatitude(Double.parseDouble(hashMap
									.get("LATITUDE")));
							marker.setLongitude(Double.parseDouble(hashMap
									.get("LONGITUDE")));
							marker.setIssubmitted(isSubmit);
							list.put("PlaceName", marker.getName());
							list.put("PlaceDesc", marker.getDescription());
							list.put("LATITUDE",
									String.valueOf(marker.getLatitude()));
							list.put("LONGITUDE",
									String.valueOf(marker.getLongitude()));
							list.put("Submission_Timestamp", hashMap.get("Submission_Timestamp"));
							// UserID is always sent as 0, and UserToken is the only per-user value
							// in the payload.
							list.put("UserID", "0");
							
							list.put("UserToken", authId);
							try {
								BgPostMarker bgPostMarker = new BgPostMarker();
								bgPostMarker
										.setUrl(getString(R.string.service_Url));
								// get() blocks this worker thread until the post finishes, so
								// places go out one by one in list order.
								String result = bgPostMarker.execute(list).get();
								// Only a reply containing Success calls updateMarker with 1; an
								// empty or different reply leaves the row untouched.
								if (result != null && result.contains("Success")) {
									controller.updateMarker(Integer.parseInt(hashMap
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
				// getMarker is called on both the normal and the exception path, so a failed
				// upload never stops the download.
				getMarker();
			} catch (Exception e) {
				e.printStackTrace();
				getMarker();
			}
		} else {
			Log.v(TAG, "Connection not available");
		}
	}

	/**
	 * Returns true as soon as any network reports CONNECTED; a missing manager or network list
	 * counts as offline.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		if (netInfo == null)
			return false;
		for (int i = 0; i < netInfo.length; i++)
			if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
				return true;
		return false;
	}

	public void getMarker() {
		final SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());
		if (isNetworkAvailable()) {
			// lastTimestamp is in seconds and defaults to 0. It is read once here, so updates made
			// in the loop only affect the next request.
			String url = getString(R.string.service_Url)
					+ "/api/Marker?timestamp=" + pref.getLong("lastTimestamp", 0); 
			
			DBController controller = new DBController(this);
			// An error in any element stops the loop, but markers already stored and the timestamp
			// already advanced stay in place.
			try {
				JSONParser jParser = new JSONParser();
				ArrayList<Marker> markerList = new ArrayList<Marker>();
				jMarker = jParser.getJSONFromUrl(url);
				for (int i = 0; i < jMarker.length(); i++) {
					JSONObject m = jMarker.getJSONObject(i);
					String markerid = m.getString("MarkerId");
					String name = m.getString("Name");
					String description = m.getString("Description");
					String latitude = m.getString("Latitude");
					String longitude = m.getString("Longitude");
					String submissionTime = m.getString("SubmissionDate");										
					// Converts milliseconds to seconds, so 1,500,250 ms gives 1500. The stored
					// value only rises: items at 1500 and then 1400 leave 1500.
					long val=stringToDate(submissionTime).getTime()/1000;					
					if(val>pref.getLong("lastTimestamp", 0))
						pref.edit().putLong("lastTimestamp",val).commit();
					Marker marker = new Marker();
					marker.setServermarkerid(Integer.parseInt(markerid));
					marker.setName(name);
					marker.setDescription(description);
					marker.setLatitude(Double.parseDouble(latitude));
					marker.setLongitude(Double.parseDouble(longitude));

					// insert or update server marker in local
					markerList.add(marker);

					HashMap<String, String> queryValues = new HashMap<String, String>();
					queryValues.put("Server_Marker_ID", markerid);
					queryValues.put("PlaceName", marker.getName());
					queryValues.put("PlaceDesc", marker.getDescription());
					queryValues.put("LATITUDE",
							String.valueOf(marker.getLatitude()));
					queryValues.put("LONGITUDE",
							String.valueOf(marker.getLongitude()));
					queryValues.put("IsSubmitted", "1");
					queryValues.put("Submission_Timestamp",
							submissionTime);
					// optString gives an empty string when IsApproved is absent, so only "true" in
					// any letter case passes true.
					controller.insertPlaceFromServer(queryValues,m.optString("IsApproved").equalsIgnoreCase("true"));
					// One broadcast is sent per stored marker, so ten markers produce ten
					// notifications.
					Intent intent = new Intent("my-event");
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				}

			} catch (JSONException e) {
				e.printStackTrace();

			}catch (Exception e) {
				e.printStackTrace();

			}

		} else {
			Log.v(TAG, "Connection not available");
		}
	}

	public Date stringToDate(String str) throws ParseException {
		// Appending an empty string turns null into the text "null", so contains() cannot throw;
		// that text then fails to parse.
		str = str + "";
		// Define date format
		DateFormat formatter = null;
		if (str.contains(".")) {
		formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		} else {
			 formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");			
		}
		// A failed parse returns the current time rather than null, so the getTime() call in
		// getMarker does not throw.
		Date date = new Date();
		try {
			date = formatter.parse(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
}
