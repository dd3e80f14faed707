/*
 * Main screen of the app: shows two tabbed lists of places, read from the local database through
 * DBController, sorted nearest first from the best location fix and filtered by the action-bar
 * search box; tapping a row opens a map at that place. onCreate builds the tabs, schedules the
 * repeating CheckAlertService alarm, listens for the local "my-event" broadcast, may seed the
 * database from a bundled XML resource, and starts location tracking through the static
 * LocationImpl. The in-memory groupList is the shared state: the broadcast, a menu refresh and a
 * successful add-place result each clear it and call displayList, which rebuilds both groups
 * through loadData and replays the last fix so the distance order comes back. Side flows cover
 * login through a dialog and BgLogin, the add-place form, a background app-version check and a
 * one-time home-screen shortcut.
 */
package org.jalrivan.geoapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jalrivan.geoapp.location.LocationAdapter;
import org.jalrivan.geoapp.location.LocationImpl;
import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

/**
 * The activity itself receives the search view's query and close callbacks and the action-bar tab
 * callbacks, so list filtering and tab switching both land here.
 */
public class MainActivity extends ActionBarActivity implements
		SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		ActionBar.TabListener {
	/**
	 * Views of the login dialog; showPopup reassigns them each time it opens, so validationField
	 * and the login callback always read the newest dialog.
	 */
	TextView signup, userNameText, passwordText, errorLogin;
	EditText userName, password, searchText;
	Dialog myDialog;
	Intent intent;
	private ListView myList;
	private SearchView searchView;
	/**
	 * Index 0 holds the places of interest and index 1 the user's own submissions, matching the
	 * tab positions; an empty list is the signal for displayList to reload from the database.
	 */
	private ArrayList<Group> groupList = new ArrayList<Group>();
	/**
	 * Unsorted copies of the two groups as read by loadData; each accepted fix sorts from these
	 * rather than from the group lists, so the result depends only on the latest position.
	 */
	private ArrayList<Marker> placeOfInterestList = new ArrayList<Marker>();
	private ArrayList<Marker> mySubmissionList = new ArrayList<Marker>();
	DBController controller = new DBController(this);
	JSONArray jMarker = null;
	TextView placeId;
	private PlaceListAdapter listAdapter;
	/**
	 * Accuracy in metres of the best fix accepted so far; starting at the largest float makes the
	 * first fix pass the test in onLocationChange.
	 */
	private float accuracy = Float.MAX_VALUE;
	/**
	 * Last accepted fix; displayList passes it back into onLocationChange after a reload, and the
	 * identity check there lets it through even though its accuracy is no better.
	 */
	private Location locBest;
	private LocationAdapter loc = new LocationAdapter() {
		@Override
		public void onLocationChange(Location location) {
			Log.e("LOCA1", "chnaged" + location);
			float acc = location.getAccuracy();
			// A fix is taken when it is the same object as locBest or its accuracy is at least one
			// metre better than the stored one: with a stored 20, a new 19.5 gives -0.5 and is
			// ignored, while 18 gives -2 and is taken.
			if (location == locBest || !(acc - accuracy > -1)) {
				// The stored accuracy only moves while LocationImpl has a current fix; otherwise
				// the fix is still used for sorting but the threshold stays as it was.
				if (LocationImpl.current != null) {
					accuracy = acc;
				}
				Log.e("LOCA", "chnaged" + location);
				locBest = location;
				// Sorting needs the groups, so fixes that arrive before loadData has filled
				// groupList only update locBest.
				if (groupList.size() > 0) {
					// Orders markers by straight-line distance from this fix, nearest first, using
					// the first element filled by distanceBetween, the distance in metres.
					TreeSet<Marker> ts = new TreeSet<Marker>(
							new Comparator<Marker>() {
								@Override
								public int compare(Marker lhs, Marker rhs) {
									float[] d1 = { 0, 0, 0 };
									Location.distanceBetween(location
											.getLatitude(), location
											.getLongitude(), lhs.getLatitude(),
											lhs.getLongitude(), d1);
									float[] d2 = { 0, 0, 0 };
									Location.distanceBetween(location
											.getLatitude(), location
											.getLongitude(), rhs.getLatitude(),
											rhs.getLongitude(), d2);

									// Equal distances return -1 instead of 0 so the TreeSet keeps
									// both markers rather than dropping one as a duplicate.
									return d1[0] == d2[0] ? -1
											: (((d1[0] - d2[0]) > 0) ? 1 : -1);
								}
							});
					// The set is filled from placeOfInterestList, the unsorted snapshot taken in
					// loadData, so every fix re-sorts the original rows in place in the group's list.
					ts.addAll(placeOfInterestList);
					groupList.get(0).getMarkerList().clear();
					groupList.get(0).getMarkerList().addAll(ts);

					// The second group, "My Submissions", is sorted the same way from its own
					// snapshot mySubmissionList, reusing the same comparator and set.
					if (groupList.size() > 1) {
						ts.clear();
						ts.addAll(mySubmissionList);
						groupList.get(1).getMarkerList().clear();
						groupList.get(1).getMarkerList().addAll(ts);
					}
					// Rebinds the adapter so the list shows the new order; groupList is not empty
					// here, so displayList does not reload and call back into this method.
					displayList();
				}
			}
		}
	};
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		// reloads the list when a "my-event" broadcast arrives
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("::RECIVER:::");
			// Emptying groupList is what makes displayList call loadData and read the database
			// again.
			groupList.clear();
			displayList();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ActionBar ab = getSupportActionBar();
		// Tab positions 0 and 1 double as indexes into groupList, which displayList uses to pick
		// the list to show.
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.Tab t = ab.newTab().setText("Important Places")
				.setTabListener(this).setTag("t1");
		ab.addTab(t, true);
		t = ab.newTab().setText("My Places").setTabListener(this).setTag("t1");
		ab.addTab(t, false);

		Toast.makeText(this, "Loading...", Toast.LENGTH_SHORT).show();
		// Calling this again later replaces the earlier alarm, because scheduleCheckAlertService
		// cancels the matching PendingIntent before setting a new one.
		scheduleCheckAlertService();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				new IntentFilter("my-event"));
		// When selectConfig returns false, stored markers are removed through
		// deleteMarkersFromServerId if any places exist, the bundled marker XML is written to the
		// database and the about dialog is shown; its OK button writes the config.
		boolean popUpFlag = controller.selectConfig();
		if (!popUpFlag) {
			ArrayList<HashMap<String, String>> placeList = controller
					.getPlaceOfIntrest();
			if (placeList.size() != 0) {
				controller.deleteMarkersFromServerId();
			}
			// parseXML writes rows to the database but not to groupList, so the list is cleared
			// afterwards and the displayList call below reads the new rows.
			parseXML();
			groupList.clear();
			openOptionsDialog();
		}
		// Runs on its own thread, so the upgrade dialog can appear after the list is already on
		// screen.
		checkVersion();
		displayList();
		startGPSTracking();
		createShortcut();
	}

	/**
	 * Asks the launcher once to add a home-screen shortcut that starts this activity; the
	 * CreateShortcut preference defaults to true and is set to false right after the broadcast,
	 * whether or not the launcher acted on it.
	 */
	private void createShortcut() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (pref.getBoolean("CreateShortcut", true)) {
			final Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
			shortcutIntent.setClassName(MainActivity.this, getClass().getName());
			final Intent.ShortcutIconResource icon = Intent.ShortcutIconResource
					.fromContext(getApplicationContext(),
							R.drawable.geo_marker);
			Intent i = new Intent();
			i.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			i.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
			i.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			i.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			sendBroadcast(i);
			pref.edit().putBoolean("CreateShortcut", false).commit();
		}
	}

	/**
	 * Asks the service on a background thread whether the installed version name is still
	 * supported and, on the UI thread, shows a dialog that cannot be cancelled when it is not; a
	 * non-200 answer or any exception ends the thread without a dialog.
	 */
	private void checkVersion() {
		new Thread(new Runnable() {
			public void run() {
				// Every path through the try that leaves res unset returns, which is what lets the
				// compiler accept this final local being read afterwards.
				final boolean res;
				try {
					String version = getPackageManager().getPackageInfo(
							getPackageName(), 0).versionName;
					HttpGet get = new HttpGet(getString(R.string.service_Url)
							+ "/api/version/GetVersionStatus/" + version);
					HttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(get);
					if (response.getStatusLine().getStatusCode() != 200) {
						return;
					}
					HttpEntity entity = response.getEntity();
					StringBuffer sb = new StringBuffer();
					sb.append(EntityUtils.toString(entity));
					// Only a body of exactly "true" (trimmed, case-insensitive) counts as
					// supported. Any other body of a 200 answer shows the blocking upgrade dialog.
					res = sb.toString().trim().equalsIgnoreCase("true");
					Log.e("RES", sb.toString());
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				final boolean allow = res;
				runOnUiThread(new Runnable() {
					public void run() {
						if (!allow) {
							AlertDialog.Builder b = new AlertDialog.Builder(
									MainActivity.this);
							b.setCancelable(false);
							b.setTitle("Upgrade Required!");
							b
									.setMessage("This app version is no longer supported. Click the update button to update the app.");
							// One listener serves both buttons: Exit closes the activity, Update
							// opens the store page for this package through a market: URI and then
							// closes it.
							DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == DialogInterface.BUTTON_NEGATIVE) {
										finish();
									} else {
										Intent i = new Intent(
												Intent.ACTION_VIEW, Uri
														.parse("market://details?id="
																+ getPackageName()));
										startActivity(i);
										finish();
									}
								}
							};
							b.setPositiveButton("Update", ocl);
							b.setNegativeButton("Exit", ocl);
							b.create().show();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Formats with the same millisecond pattern that stringToDate uses for dotted input, in the
	 * default time zone; if format throws, the error is printed and the initial empty value is
	 * returned.
	 */
	public String convertDateToString(Date date) {
		String strDate = "";
		DateFormat outputFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS");
		try {
			strDate = outputFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strDate;
	}

	/**
	 * Shows the group that matches the selected tab. An empty groupList is the reload signal:
	 * loadData reads both groups from the database and the last fix, if any, is replayed so the
	 * fresh rows come out sorted by distance. A new adapter is built on every call and the current
	 * search text is applied again, so a reload keeps the filter.
	 */
	private void displayList() {
		if (groupList.size() == 0) {
			loadData();
			if (locBest != null) {
				loc.onLocationChange(locBest);
			}
		}
		myList = (ListView) findViewById(R.id.list);
		// Needs a group at the tab's position; loadData always adds two, matching the two tabs.
		listAdapter = new PlaceListAdapter(this, groupList.get(
				getSupportActionBar().getSelectedTab().getPosition())
				.getMarkerList());
		listAdapter.notifyDataSetChanged();
		myList.setAdapter(listAdapter);
		if (searchView != null && searchView.getQuery() != null
				&& searchView.getQuery().length() > 0) {
			listAdapter.filterData(searchView.getQuery().toString());
		}
		// A tap opens the map at the tapped marker, passing its coordinates as strings and its
		// name as the label.
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Marker selectedMarker = listAdapter.getItem(position);
				showMap(String.valueOf(selectedMarker.getLatitude()),
						String.valueOf(selectedMarker.getLongitude()),
						selectedMarker.getName());
			}
		});
	}

	/**
	 * Registers the location listener with LocationImpl and reports success only when registration
	 * worked and the GPS provider is on; otherwise it shows the settings alert from GPSTracker and
	 * returns false. onActivityResult uses the result to decide whether to open the add form after
	 * a return from the settings screen.
	 */
	private boolean startGPSTracking() {
		boolean res = false;
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean showAlert = !LocationImpl.addListener(this, loc);
		if (!showAlert) {
			if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				showAlert = false;
			} else {
				showAlert = true;
			}
		}
		if (showAlert) {
			GPSTracker.showSettingsAlert(this);
		} else {
			res = true;
		}
		return res;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is registered with LocationImpl, which is static, so it is removed here to
		// stop fixes being delivered to a destroyed activity; the same goes for the receiver.
		LocationImpl.removeListener(loc);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

	/**
	 * Builds the two groups from database rows, index 0 from getPlaceOfIntrest and index 1 from
	 * getMySubmission, with the same column keys for both. It appends rather than replaces and is
	 * only called from displayList when groupList is empty. Numbers are parsed with parseInt and
	 * parseDouble, so a missing or non-numeric placeId, LATITUDE or LONGITUDE throws.
	 */
	private void loadData() {
		System.out.println("::loadData:::loadData:");
		ArrayList<HashMap<String, String>> placeList = controller
				.getPlaceOfIntrest();
		ArrayList<Marker> markerList = new ArrayList<Marker>();
		if (placeList.size() != 0) {
			for (HashMap<String, String> hashMap : placeList) {
				Marker marker = new Marker();
				marker.setLocalmarkerid(Integer.parseInt(hashMap.get("placeId")));
				marker.setName(hashMap.get("PlaceName"));
				marker.setDescription(hashMap.get("PlaceDesc"));
				marker.setLatitude(Double.parseDouble(hashMap.get("LATITUDE")));
				marker.setLongitude(Double.parseDouble(hashMap.get("LONGITUDE")));
				markerList.add(marker);
			}
		}
		Group group = new Group("Place of Interest", markerList);
		groupList.add(group);
		ArrayList<HashMap<String, String>> placeList1 = controller
				.getMySubmission();
		markerList = new ArrayList<Marker>();
		if (placeList1.size() != 0) {
			for (HashMap<String, String> hashMap : placeList1) {
				Marker marker = new Marker();
				marker.setLocalmarkerid(Integer.parseInt(hashMap.get("placeId")));
				marker.setName(hashMap.get("PlaceName"));
				marker.setDescription(hashMap.get("PlaceDesc"));
				marker.setLatitude(Double.parseDouble(hashMap.get("LATITUDE")));
				marker.setLongitude(Double.parseDouble(hashMap.get("LONGITUDE")));
				markerList.add(marker);
			}
		}
		Group group1 = new Group("My Submissions", markerList);
		groupList.add(group1);
		// New lists rather than the group lists themselves, so the clearing and refilling done in
		// onLocationChange leaves these in database order.
		placeOfInterestList = new ArrayList<Marker>(groupList.get(0).getMarkerList());
		mySubmissionList = new ArrayList<Marker>(groupList.get(1).getMarkerList());
	}

	/**
	 * Closing the search box clears the filter, hides the keyboard, rebuilds the menu and selects
	 * the current tab again; returning false leaves the SearchView's own close handling in place.
	 */
	@Override
	public boolean onClose() {
		listAdapter.filterData("");
		hideKeyboard(this, searchView);
		ActivityCompat.invalidateOptionsMenu(this);
		getSupportActionBar().selectTab(
				getSupportActionBar().getSelectedTab());
		return false;
	}

	/**
	 * Filters on every keystroke; returning false lets the SearchView carry out its default
	 * action.
	 */
	@Override
	public boolean onQueryTextChange(String query) {
		listAdapter.filterData(query);
		return false;
	}

	/**
	 * Submitting filters with the same text and also hides the keyboard.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		listAdapter.filterData(query);
		hideKeyboard(this, searchView);
		return false;
	}

	/**
	 * Opens a maps URL query of the form lat,lng(name) at zoom 15, with the name percent-encoded:
	 * 12.5, 77.6 and Main Hall give q=12.5,77.6(Main%20Hall)&z=15. If no activity can take the
	 * intent, the exception is caught and a dialog says the map app was not found.
	 */
	protected void showMap(String PLACE_LATITUDE, String PLACE_LONGITUDE,
			String PLACE_NAME) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://maps.google.com/maps?q="
				+ PLACE_LATITUDE + "," + PLACE_LONGITUDE + "("
				+ Uri.encode(PLACE_NAME) + ")&z=15"));
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			alertDialogBuilder.setIcon(R.drawable.geo_marker);
			alertDialogBuilder.setTitle("Google Maps Not Found");
			alertDialogBuilder.setMessage(R.string.noMapInstalled)
					.setCancelable(false).setNeutralButton("Got It",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	/**
	 * Opens the NewAddress form with request code 1 when an auth id is stored; the coordinates
	 * come from LocationImpl.current and stay 0 when there is no fix yet. With GPS off it first
	 * offers the location settings; without an auth id it opens the login dialog with addPlace
	 * set, so a successful login continues into the same form.
	 */
	public void showAddForm() {
		double latitude = 0;
		double longitude = 0;
		boolean authIdFlag = controller.checkAuthId();
		if (authIdFlag) {
			LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				buildAlertMessageNoGps();
			} else {
				if (LocationImpl.current != null) {
					latitude = LocationImpl.current.getLatitude();
					longitude = LocationImpl.current.getLongitude();
				}
				System.out.println(":::latitude:::::" + latitude);
				System.out.println(":::longitude:::::" + longitude);
				Intent objIntent = new Intent(getApplicationContext(),
						NewAddress.class);
				objIntent.putExtra("latitude1", String.valueOf(latitude));
				objIntent.putExtra("longitude1", String.valueOf(longitude));
				startActivityForResult(objIntent, 1);
			}
		} else {
			showPopup(true);
		}
	}

	/**
	 * Picks the login and logout items by positions 3 and 4, so reordering R.menu.main changes
	 * which items these are; only one of the two is made visible here, depending on whether an
	 * auth id is stored.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem login = menu.getItem(3);
		MenuItem logout = menu.getItem(4);
		boolean authIdFlag = controller.checkAuthId();
		if (!authIdFlag) {
			login.setVisible(true);
		} else {
			logout.setVisible(true);
		}
		// The field is also read by displayList to apply the filter again after a reload.
		searchView = (SearchView) MenuItemCompat.getActionView(menu
				.findItem(R.id.search));
		searchView.setQueryHint("Search...");
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		Log.e("call", "yes");
		// The refresh item starts without an action view; onOptionsItemSelected sets one only
		// while a refresh runs.
		MenuItemCompat.setActionView(menu.findItem(R.id.refresh), null);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add:
			showAddForm();
			return true;
		// Swaps the refresh item's view for a spinning image, runs RefreshAlertService.doRefresh
		// off the UI thread, then reloads the lists and restores the item on the UI thread.
		case R.id.refresh:
			LayoutInflater inflater = (LayoutInflater) getApplication()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ImageView iv = (ImageView) inflater.inflate(
					R.layout.refresh, null);
			Animation rotation = AnimationUtils.loadAnimation(getApplication(),
					R.anim.refresh_rotate);
			rotation.setRepeatCount(Animation.INFINITE);

			iv.startAnimation(rotation);
			MenuItemCompat.setActionView(item, iv);

			new Thread(new Runnable() {
				public void run() {
					RefreshAlertService.doRefresh(MainActivity.this);
					runOnUiThread(new Runnable() {
						public void run() {
							// Cleared so displayList reads the database again after the refresh.
							groupList.clear();
							displayList();
							iv.clearAnimation();
							MenuItemCompat.setActionView(item, null);
							ActivityCompat.invalidateOptionsMenu(MainActivity.this);
						}
					});
				}
			}).start();
			return true;
		case R.id.login:
			showPopup(false);
			return true;
		case R.id.logout:
			// Logging out stores a null auth id; rebuilding the menu then shows the login item in
			// place of logout.
			controller.updateAuthId(null);
			ActivityCompat.invalidateOptionsMenu(this);
			return true;
		case R.id.aboutus:
			openOptionsDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Each time the menu is prepared the refresh action view is cleared, so a rebuild never keeps
	 * the spinning image.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItemCompat.setActionView(menu.findItem(R.id.refresh), null);
		return true;
	}
	
	/**
	 * Shows the about text as HTML; pressing OK writes the config, updateSelectConfig(0) when
	 * checkPerspective returns true and selectConfig(1) otherwise. Dismissing the dialog any other
	 * way skips that write.
	 */
	private void openOptionsDialog() {
		new AlertDialog.Builder(this)
		.setTitle(
				"About - jalriVan Geo FREE ")
		.setMessage(Html.fromHtml(
						"<p>Created By: " +
						"<a href=>geoapp.example</a> (jalriVan suite of applications from Example Software Ltd)<p>" +
						"Email: " +
										"<a href=>support@geoapp.example</a> (Report issues about this app)" +
										"</p>" +
				"<p>jalriVan Geo is a FREE app for use by members of the Dawoodi Bohra community." +
				" It offers a list of important places like Masjid, Markaz, Roza, Mazaar, Hall, Darul Imarat, Kabrastan, Mumin home" +
				" (where namaaz/darees/etc.take place), and any other places of gathering for mumineen.</p>" +
				"<p>jalriVan Geo relies on YOU as a user, to actively submit places of interest that all mumineen can benefit from." +
				" If you find that your Masjid, Markaz, Roza, Mazaar, Hall, Darul Imarat, Kabrastan, Hall etc. is not on the list," +
				" simply add it when you are there, by clicking the add button at the top. If your submission gets approved, you" +
				" will be helping other mumineen users of this app reach that location with ease and we will also reward you with jalriVan points.</p>"
										))
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialoginterface, int i) {
				boolean perspectiveId = controller.checkPerspective();
				if (perspectiveId) {
					controller.updateSelectConfig(0);
				} else {
					controller.selectConfig(1);
				}
				dialoginterface.dismiss();
			}
		}).show();
	}

	/**
	 * Any exception, for example from a null view, is printed and swallowed rather than passed to
	 * the caller.
	 */
	public static final void hideKeyboard(Activity ctx, View v) {
		try {
			InputMethodManager imm = (InputMethodManager) ctx
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the login dialog and stores its views in the activity fields. Login validates both
	 * fields, sends the trimmed username and password through BgLogin to the service URL and, on
	 * an answer without Fail, stores it as the auth id, refreshes the menu and closes the dialog.
	 * When addPlace is true the add-place flow follows, as in showAddForm.
	 */
	private void showPopup(final boolean addPlace) {
		View v = getLayoutInflater().inflate(R.layout.login, null);
		// Touching anywhere in the dialog layout hides the keyboard for both fields; returning
		// false lets the touch go on to the views.
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(MainActivity.this, userName);
				hideKeyboard(MainActivity.this, password);
				return false;
			}
		});

		myDialog = new Dialog(this);
		myDialog.setContentView(v);
		myDialog.setCancelable(true);

		Button login = (Button) myDialog.findViewById(R.id.save);
		errorLogin = (TextView) myDialog.findViewById(R.id.errorLogin);
		signup = (TextView) myDialog.findViewById(R.id.signup);
		signup
				.setText(Html
						.fromHtml("If you already have an account with jalriVan Geo,log in using your account. If this is the first time you are here, create a <a href => new account </a> for FREE."));
		userNameText = (TextView) myDialog.findViewById(R.id.userName1);
		passwordText = (TextView) myDialog.findViewById(R.id.password1);
		userNameText
				.setText(Html.fromHtml("<font color='red'>*</font>Username :"));
		passwordText
				.setText(Html.fromHtml("<font color='red'>*</font>Password :"));
		userName = (EditText) myDialog.findViewById(R.id.userName);
		password = (EditText) myDialog.findViewById(R.id.password);
		myDialog.setTitle("LOGIN");
		myDialog.show();
		// The sign-up link opens Registration and closes the dialog.
		signup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent objIntent = new Intent(getApplicationContext(),
						Registration.class);
				System.out.println(":::objIntent:::::" + objIntent);
				startActivity(objIntent);
				myDialog.dismiss();
			}
		});

		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean noError = validationField();
				if (noError) {
					List<NameValuePair> lstCredentials = new ArrayList<NameValuePair>();
					lstCredentials.add(new BasicNameValuePair("Username",
							userName.getText().toString().trim()));
					lstCredentials.add(new BasicNameValuePair("Password",
							password.getText().toString().trim()));
					if (isNetworkAvailable()) {
						// The UI thread does not wait for the background login: its answer is
						// handled in onPostExecute, on the UI thread, when it comes.
						BgLogin bg1 = new BgLogin() {
							@Override
							protected void onPostExecute(String strAuth) {
								// Any answer containing Fail is taken as a rejected login; every
								// other answer is stored as the auth id.
								if (strAuth.contains("Fail")) {
									errorLogin
											.setText("Invalid Username or Password.");
									errorLogin.setVisibility(View.VISIBLE);
								} else {
									try {
										controller.insertAuthId(strAuth);
										controller.checkAuthId();
										ActivityCompat.invalidateOptionsMenu(MainActivity.this);
										myDialog.dismiss();
										if (addPlace) {
											LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
											if (!manager
													.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
												buildAlertMessageNoGps();
											} else {
												double latitude = 0;
												double longitude = 0;
												if (LocationImpl.current != null) {
													latitude = LocationImpl.current
															.getLatitude();
													longitude = LocationImpl.current
															.getLongitude();
												}
												Intent objIntent = new Intent(
														getApplicationContext(),
														NewAddress.class);
												objIntent.putExtra("latitude1",
														String.valueOf(latitude));
												objIntent.putExtra("longitude1",
														String.valueOf(longitude));
												startActivityForResult(objIntent, 1);
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
										errorLogin
												.setText("Server Error occurred. Please try again");
										errorLogin.setVisibility(View.VISIBLE);
									}
								}
							}
						};
						bg1.setUrl(getString(R.string.service_Url));
						bg1.execute(lstCredentials);
					} else {
						errorLogin
								.setText("Network could not establish connection please try later..");
						errorLogin.setVisibility(View.VISIBLE);
					}
				}
				errorLogin.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Checks both fields before returning, so both errors can show at once; the lengths are taken
	 * before trimming.
	 */
	public boolean validationField() {
		boolean validation = true;
		if (userName.getText().toString().length() == 0) {
			userName.setError(getString(R.string.login_UserName));
			validation = false;
		}
		if (password.getText().toString().length() == 0) {
			password.setError(getString(R.string.login_Pwd));
			validation = false;
		}
		return validation;
	}

	/**
	 * Starts CheckAlertService now and then at a fixed interval with an RTC_WAKEUP alarm, so it
	 * also wakes the device. The interval is the product of three numeric string resources, for
	 * example 2, 60 and 1000 give 120000 ms; a non-numeric value makes parseLong throw.
	 */
	private void scheduleCheckAlertService() {
		Log.v("MainActivity", "scheduleCheckAlertService");
		Calendar cal = Calendar.getInstance();
		Intent intent = new Intent(this, CheckAlertService.class);
		// The same intent, request code 0 and flags 0 give a matching PendingIntent on each call,
		// which is what lets cancel below remove the alarm set by a previous call.
		PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);

		// schedule service
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// Cancel existing if any
		try {
			alarm.cancel(pintent);
		} catch (Exception e) {
			Log.e("MainActivity",
					"AlarmManager update was not canceled. " + e.toString());
		}

		String time = getString(R.string.wakeUp_Time);
		String time1 = getString(R.string.wakeUp_Time1);
		String time2 = getString(R.string.wakeUp_Time2);

		long repTime = (Long.parseLong(time) * Long.parseLong(time1))
				* Long.parseLong(time2);

		// repeat at the configured interval
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				repTime, pintent);
	}

	/**
	 * True as soon as any network reported by getAllNetworkInfo is CONNECTED; a missing service or
	 * array gives false.
	 */
	public boolean isNetworkAvailable() {
		boolean bReturn = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] ni = cm.getAllNetworkInfo();
			if (ni != null) {
				for (int j = 0; j < ni.length; j++)
					if (ni[j].getState() == NetworkInfo.State.CONNECTED) {
						bReturn = true;
						return bReturn;
					}
			}
		}
		return bReturn;
	}

	/**
	 * Picks the millisecond pattern when the text contains a dot and the seconds pattern
	 * otherwise. Appending an empty string turns null into the text null, which fails to parse; a
	 * failed parse is only printed and the current time is returned, so the declared
	 * ParseException never leaves this method.
	 */
	public Date stringToDate(String str) throws ParseException {
		str = str + "";
		DateFormat formatter;
		if (str.contains(".")) {
			formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		} else {
			formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		}
		Date date = new Date();
		try {
			date = formatter.parse(str);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return date;
	}

	/**
	 * Reads the bundled old_markers XML with a pull parser: a Marker element starts a new Marker,
	 * its MarkerId, Name, Description, Latitude, Longitude and SubmissionDate children set fields,
	 * the closing Marker tag adds it to the list and the closing Markers tag stops the loop. Each
	 * collected marker is then inserted through insertPlaceFromServer. Any failure, such as a
	 * non-numeric id or coordinate, is logged and rethrown as a RuntimeException, and the parser
	 * is closed in every case.
	 */
	private void parseXML() {
		XmlResourceParser parser = getResources().getXml(R.xml.old_markers);
		try {
			ArrayList<Marker> marker = null;
			int eventType = parser.getEventType();
			Marker currentMarker = null;
			boolean done = false;
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				String name = null;
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					marker = new ArrayList<Marker>();
					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					// Tag names are matched ignoring case; child tags seen before the first Marker
					// are skipped because currentMarker is still null.
					if (name.equalsIgnoreCase("Marker")) {
						currentMarker = new Marker();
						System.out.println("Marker");
					} else if (currentMarker != null) {
						if (name.equalsIgnoreCase("MarkerId")) {
							// nextText reads the element's text and leaves the parser on its end
							// tag, so the END_TAG case below never sees these child names.
							currentMarker.setServermarkerid(Integer
									.valueOf(parser.nextText()));
							System.out.println("::ID:"
									+ currentMarker.getServermarkerid());
						}
						if (name.equalsIgnoreCase("Name")) {
							currentMarker.setName(parser.nextText());
							System.out.println("::Name:"
									+ currentMarker.getName());
						}
						if (name.equalsIgnoreCase("Description")) {
							currentMarker.setDescription(parser.nextText());
							System.out.println(":Desc::"
									+ currentMarker.getDescription());
						}
						if (name.equalsIgnoreCase("Latitude")) {
							currentMarker.setLatitude(Double
									.parseDouble(parser.nextText()));
							System.out.println(":Latit::"
									+ currentMarker.getLatitude());
						}
						if (name.equalsIgnoreCase("Longitude")) {
							currentMarker.setLongitude(Double
									.parseDouble(parser.nextText()));
							System.out.println(":Long::"
									+ currentMarker.getLongitude());
						}
						if (name.equalsIgnoreCase("SubmissionDate")) {
							currentMarker.setSubmissiontimestamp(stringToDate(parser
									.nextText()));
							System.out.println(":Time::"
									+ currentMarker.getSubmissiontimestamp());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("Marker")
							&& currentMarker != null) {
						marker.add(currentMarker);
					} else if (name.equalsIgnoreCase("Markers")) {
						done = true;
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}

			for (Marker mrkXml : marker) {
				HashMap<String, String> queryValues = new HashMap<String, String>();
				queryValues.put("Server_Marker_ID", String.valueOf(mrkXml
						.getServermarkerid()));
				queryValues.put("PlaceName", mrkXml.getName());
				queryValues.put("PlaceDesc", mrkXml.getDescription());
				queryValues.put("LATITUDE", String
						.valueOf(mrkXml.getLatitude()));
				queryValues.put("LONGITUDE", String.valueOf(mrkXml
						.getLongitude()));
				// Bundled markers are stored as already submitted.
				queryValues.put("IsSubmitted", "1");
				// String.valueOf of the Date gives its toString form, or the text null when no
				// SubmissionDate was read.
				queryValues.put("Submission_Timestamp", String.valueOf(mrkXml
						.getSubmissiontimestamp()));
				controller.insertPlaceFromServer(queryValues, true);
			}

		} catch (Exception e) {
			Log.e("Projects List", e.getMessage(), e);
			throw new RuntimeException(e);
		} finally {
			parser.close();
		}
	}

	/**
	 * Offers the location settings when GPS is off. Yes opens them with request code 2, and
	 * onActivityResult then opens the add form if tracking can start; No goes straight to the form
	 * with the last known position or 0,0.
	 */
	private void buildAlertMessageNoGps() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.gps_Error));
		builder
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								startActivityForResult(new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
										2);
							}
						}).setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								dialog.dismiss();
								double latitude = 0;
								double longitude = 0;
								if (LocationImpl.current != null) {
									latitude = LocationImpl.current
											.getLatitude();
									longitude = LocationImpl.current
											.getLongitude();
								}
								Intent objIntent = new Intent(
										getApplicationContext(),
										NewAddress.class);
								objIntent.putExtra("latitude1", String
										.valueOf(latitude));
								objIntent.putExtra("longitude1", String
										.valueOf(longitude));
								startActivityForResult(objIntent, 1);
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Request code 1 is the add-place form: on RESULT_OK the lists are reloaded, the second tab,
	 * My Submissions, is selected and the alarm is set again, while a non-OK result does nothing.
	 * Any other request code restarts tracking through startGPSTracking, and for code 2, the
	 * return from location settings, the form opens only if tracking now works.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				groupList.clear();
				displayList();
				getSupportActionBar().setSelectedNavigationItem(1);
				scheduleCheckAlertService();
			}
		} else if (startGPSTracking()) {
			if (requestCode == 2) {
				double latitude = 0;
				double longitude = 0;
				if (LocationImpl.current != null) {
					latitude = LocationImpl.current.getLatitude();
					longitude = LocationImpl.current.getLongitude();
				}
				Intent objIntent = new Intent(getApplicationContext(),
						NewAddress.class);
				objIntent.putExtra("latitude1", String.valueOf(latitude));
				objIntent.putExtra("longitude1", String.valueOf(longitude));
				startActivityForResult(objIntent, 1);
			}
		}
	}

	/**
	 * Back sends the user to the home screen and finishes this activity instead of the default
	 * back handling.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	/**
	 * Rebuilds the adapter for the group at the new tab's position, and the current search text is
	 * applied again there.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		displayList();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction fragmentTransaction) {
	}
}
