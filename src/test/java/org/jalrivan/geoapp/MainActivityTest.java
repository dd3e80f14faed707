/*
 * Starts MainActivity through AppDriver and checks what the user sees: two tabs, three places
 * seeded on first run, the about alert shown once, sorting by each location fix, search, opening a
 * place in maps, the shortcut broadcast, the GPS-off alert, back and adding a place. fix feeds a
 * GPS location to the shadow LocationManager and idles the looper, so the list has reacted before
 * rows reads it. Each test ends in AppDriver.finish, which destroys the started screens, clears
 * LocationImpl.current and stops any server.
 */
package org.jalrivan.geoapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static java.util.Arrays.asList;
import static org.jalrivan.geoapp.AppDriver.db;
import static org.jalrivan.geoapp.AppDriver.place;
import static org.jalrivan.geoapp.AppDriver.rows;
import static org.jalrivan.geoapp.AppDriver.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void tearDown() {
		AppDriver.finish();
	}

	private static String latestTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/**
	 * Clicks the positive button, runs what that posted, then resets, so a later
	 * getLatestAlertDialog is null unless a new alert was shown.
	 */
	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.reset();
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.LOCATION_SERVICE);
	}

	private static void fix(double lat, double lon, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		// Delivered to listeners registered through requestLocationUpdates, which includes the one
		// LocationImpl registers.
		shadowOf(locationManager()).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startListsBothTabs() {
		db().insertPlace(place("My Shop", "1", "2"));
		MainActivity activity = start();
		ActionBar bar = activity.getSupportActionBar();
		assertEquals("Important Places", bar.getTabAt(0).getText());
		// Before any fix the first tab lists the three seeded places in this order, and the local
		// place appears only on the second tab.
		assertEquals(asList("Central Masjid", "Community Hall", "Old Kabrastan"), rows(activity));
		bar.selectTab(bar.getTabAt(1));
		assertEquals("My Places", bar.getSelectedTab().getText());
		assertEquals(asList("My Shop"), rows(activity));
	}

	@Test
	public void firstRunSeedsAndShowsAboutOnce() {
		start();
		// The first start seeds three approved places and shows the about alert; ok acknowledges
		// it, so the second start shows no alert.
		assertEquals(3, db().getPlaceOfIntrest().size());
		assertEquals("About - jalriVan Geo FREE ", latestTitle());
		ok();
		// Server id 1 matches a seeded place, so insertPlaceFromServer updates that row instead of
		// adding one: Renamed shows and Central Masjid is gone.
		HashMap<String, String> renamed = place("Renamed", "18.9548", "72.8195");
		renamed.put("Server_Marker_ID", "1");
		db().insertPlaceFromServer(renamed, true);
		MainActivity second = start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(rows(second).contains("Renamed"));
		assertFalse(rows(second).contains("Central Masjid"));
	}

	@Test
	public void eachFixSortsBothTabsNearestFirst() {
		db().insertPlace(place("Near Hall", "18.9320", "72.8340"));
		db().insertPlace(place("Near Kabrastan", "18.9580", "72.8320"));
		MainActivity activity = start();
		// A fix near Old Kabrastan puts it first; the second fix, near Community Hall, reorders
		// the same tab.
		fix(18.9583, 72.8320, 50);
		assertEquals(asList("Old Kabrastan", "Central Masjid", "Community Hall"), rows(activity));
		fix(18.9322, 72.8347, 10);
		assertEquals(asList("Community Hall", "Old Kabrastan", "Central Masjid"), rows(activity));
		// Switching tabs sorts the local places by the last fix, so Near Hall comes first.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		assertEquals(asList("Near Hall", "Near Kabrastan"), rows(activity));
		// After finish the destroyed screen no longer reacts: a fix right at Near Kabrastan leaves
		// the order unchanged.
		AppDriver.finish();
		fix(18.9580, 72.8320, 1);
		assertEquals(asList("Near Hall", "Near Kabrastan"), rows(activity));
	}

	@Test
	public void searchFiltersByNameOrDescription() {
		MainActivity activity = start();
		SearchView search = (SearchView) MenuItemCompat.getActionView(AppDriver.menu(activity)
				.findItem(R.id.search));
		// Matching ignores case and also looks at descriptions: market matches only Old Kabrastan,
		// whose name lacks the word.
		search.setQuery("HALL", false);
		assertEquals(asList("Community Hall"), rows(activity));
		search.setQuery("market", false);
		assertEquals(asList("Old Kabrastan"), rows(activity));
		// Closing the search brings back all three places.
		activity.onClose();
		assertEquals(3, rows(activity).size());
	}

	@Test
	public void tappingAPlaceOpensTheMap() {
		MainActivity activity = start();
		ListView list = (ListView) activity.findViewById(R.id.list);
		list.performItemClick(null, 0, 0);
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The maps link holds lat,lon, the URL-encoded name in parentheses and zoom 15.
		assertEquals("http://maps.google.com/maps?q=18.9548,72.8195(Central%20Masjid)&z=15",
				map.getDataString());
		// checkActivities(true) makes startActivity fail when no activity can take the intent,
		// which brings up the Google Maps Not Found alert.
		shadowOf(activity.getApplication()).checkActivities(true);
		list.performItemClick(null, 0, 0);
		assertEquals("Google Maps Not Found", latestTitle());
	}

	@Test
	public void aboutFromTheMenuKeepsTheFirstRunDone() {
		MainActivity activity = start();
		ok();
		shadowOf(activity).clickMenuItem(R.id.aboutus);
		assertEquals("About - jalriVan Geo FREE ", latestTitle());
		ok();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void shortcutIsSentOnce() {
		start();
		// Two starts give exactly one install broadcast, named jalriVan Geo.
		start();
		int sent = 0;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
				assertEquals("jalriVan Geo", intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
				sent++;
			}
		}
		assertEquals(1, sent);
	}

	@Test
	public void gpsOffShowsTheSettingsAlert() {
		// With GPS disabled the start shows the settings alert, and its positive button starts the
		// location settings screen from the activity.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainActivity activity = start();
		assertEquals("GPS Settings", latestTitle());
		ok();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void backGoesHome() {
		MainActivity activity = start();
		// Back starts the home screen and also finishes this one.
		activity.onBackPressed();
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void addAPlaceShowsItInMyPlaces() {
		// A stored token makes the app start logged in before the add item is used.
		db().insertAuthId("\"token\"");
		MainActivity activity = start();
		// The add form gets this fix's coordinates as the strings 18.95 and 72.83.
		fix(18.95, 72.83, 5);
		shadowOf(activity).clickMenuItem(R.id.add);
		ShadowActivity.IntentForResult form = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("18.95", form.intent.getStringExtra("latitude1"));
		assertEquals("72.83", form.intent.getStringExtra("longitude1"));

		NewAddress newAddress = Robolectric.buildActivity(NewAddress.class, form.intent).setup().get();
		AppDriver.click(newAddress, "Save");
		// Save with an empty name shows an error and stores no place.
		assertNotNull(newAddress.placeName.getError());
		assertTrue(db().getMySubmission().isEmpty());
		newAddress.placeName.setText("Corner Masjid");
		((EditText) newAddress.findViewById(R.id.placeDesc)).setText("By the corner");
		AppDriver.click(newAddress, "Save");
		assertEquals(MainActivity.RESULT_OK, shadowOf(newAddress).getResultCode());
		assertTrue(newAddress.isFinishing());

		// Delivering RESULT_OK switches to the My Places tab and shows the new place, which is
		// also queued for submission with the typed description.
		shadowOf(activity).receiveResult(form.intent, MainActivity.RESULT_OK, null);
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(asList("Corner Masjid"), rows(activity));
		HashMap<String, String> queued = db().getPlacesToSubmit().get(0);
		assertEquals("By the corner", queued.get("PlaceDesc"));
		assertEquals("18.95", queued.get("LATITUDE"));
	}
}
