/*
 * Checks the app's syncing against a local server that AppDriver starts before each test and
 * AppDriver.finish() ends after it. The tests cover a menu refresh that posts queued places and
 * pulls markers, and the CheckAlertService alarm doing the same sync. They also check the upgrade
 * dialog for a rejected version, the about dialog when the version call gets an HTTP error, both
 * download tasks parsing the marker list, and JSONParser's fallback values with no server.
 */
package org.jalrivan.geoapp;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Adapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.jalrivan.geoapp.AppDriver.db;
import static org.jalrivan.geoapp.AppDriver.rows;
import static org.jalrivan.geoapp.AppDriver.start;
import static org.jalrivan.geoapp.AppDriver.url;
import static org.jalrivan.geoapp.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.startServer("1.0");
	}

	@After
	public void tearDown() {
		AppDriver.finish();
	}

	/** Logs in a new user and queues a place of theirs */
	private static void queuePlace() throws Exception {
		JSONObject user = new JSONObject();
		user.put("FirstName", "Amina").put("LastName", "Ali").put("Username", "amina")
				.put("Password", "secret");
		// Stores the token returned by registration as the auth id, which the sync needs to post
		// the queued place for this user.
		db().insertAuthId(new JSONParser().postRegistrationDataToUrl(url() + "/api/User", user));
		db().insertPlace(AppDriver.place("Corner Masjid", "18.95", "72.83"));
	}

	@Test
	public void refreshPostsQueuedPlacesThenPullsNewerOnes() throws Exception {
		queuePlace();
		final MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// A Markaz row appears only after markers pulled from the server reach the list, so it
		// marks the end of the refresh.
		waitFor(() -> rows(activity).contains("Markaz"));
		assertTrue(db().getPlacesToSubmit().isEmpty());
		// Only markers submitted after 1500000000 seconds are asked for, so the place posted by
		// the refresh is expected first.
		JSONArray posted = new JSONParser().getJSONFromUrl(url() + "/api/Marker?timestamp=1500000000");
		assertEquals("Corner Masjid", posted.getJSONObject(0).getString("Name"));
		long lastTimestamp = PreferenceManager.getDefaultSharedPreferences(activity).getLong(
				"lastTimestamp", 0);
		// lastTimestamp is kept in seconds and must fall within the last minute, which shows the
		// sync recorded when it ran.
		assertTrue(lastTimestamp > System.currentTimeMillis() / 1000 - 60);
	}

	@Test
	public void checkAlertServiceSyncsOnItsAlarm() throws Exception {
		queuePlace();
		// A first activity is set up and destroyed while its list and adapter are kept, so the
		// test can later see that the alarm's sync leaves a destroyed screen alone.
		ActivityController<MainActivity> gone = Robolectric.buildActivity(MainActivity.class).setup();
		ListView goneList = (ListView) gone.get().findViewById(R.id.list);
		Adapter goneAdapter = goneList.getAdapter();
		gone.destroy();
		MainActivity activity = start();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
				(AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// The check repeats every two hours: 2 * 60 * 60000 = 7,200,000 ms.
		assertEquals(2 * 60 * 60000, alarm.interval);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(CheckAlertService.class.getName(), intent.getComponent().getClassName());
		// handleIntent runs the service's work on this thread, so the queue is already empty on
		// the next line.
		Robolectric.buildIntentService(CheckAlertService.class, intent).handleIntent();
		assertTrue(db().getPlacesToSubmit().isEmpty());
		// Idling the main looper lets the live activity show the synced markers.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(rows(activity).contains("Markaz"));
		// a destroyed screen reloads nothing
		assertSame(goneAdapter, goneList.getAdapter());
	}

	@Test
	public void unsupportedVersionAsksForAnUpgrade() throws Exception {
		// With a lowest version of 2.0, the server reports the app's version as unsupported, so
		// the upgrade dialog is awaited.
		AppDriver.startServer("2.0");
		start();
		waitFor(() -> "Upgrade Required!".equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));

		// An HTTP error from the version service is no answer: nothing is shown
		AppDriver.stopServer();
		final CountDownLatch answered = new CountDownLatch(1);
		// A bare JDK server takes over the port of url() after stopServer and answers every path
		// with 503. The latch opens on the first request.
		HttpServer down = HttpServer.create(new InetSocketAddress("localhost",
				Uri.parse(url()).getPort()), 0);
		down.createContext("/", exchange -> {
			byte[] body = "Service Unavailable".getBytes("UTF-8");
			exchange.sendResponseHeaders(503, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			answered.countDown();
		});
		down.start();
		start();
		// Waits for the version request to arrive, then briefly for the app to handle the reply,
		// before running main-looper tasks.
		answered.await(10, TimeUnit.SECONDS);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		down.stop(0);
		// The latest dialog still has the about title, so the 503 brought no upgrade dialog.
		assertEquals("About - jalriVan Geo FREE ",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void downloadTasksTurnTheServerListIntoMarkers() throws Exception {
		String markers = url() + "/api/Marker?timestamp=0";
		// get() blocks until the task finishes, and timestamp=0 asks for markers submitted after
		// the epoch.
		ArrayList<Marker> list = new BgGetMarker().execute(markers).get();
		assertEquals(3, list.size());
		assertEquals("Markaz", list.get(1).getName());
		// The format has no zone, so both the expected and the parsed date use the default time
		// zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").parse(
				"2015-03-01T09:30:00.000"), list.get(1).getSubmissiontimestamp());
		assertEquals(3, new BackGroundTask().execute(markers).get().size());
	}

	@Test
	public void aFailedRequestGivesAnEmptyListOrFail() {
		AppDriver.stopServer();
		// With no server, the marker fetch gives an empty array and the login call gives the text
		// Fail.
		assertEquals(0, new JSONParser().getJSONFromUrl(url() + "/api/Marker?timestamp=0").length());
		assertEquals("Fail", new JSONParser().getAuthenticToken(url() + "/api/login/amina/secret"));
	}
}
