package org.jalrivan.geoapp;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.jalrivan.geoapp.location.LocationImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.RestServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start share: the server stand-in, waiting, the menu and the list */
class AppDriver {

	static RestServer server;
	/**
	 * Every main screen a test started, so finish can destroy them all. A test that starts twice
	 * gets both.
	 */
	static List<ActivityController<MainActivity>> started = new ArrayList<ActivityController<MainActivity>>();

	static MainActivity start() {
		started.add(Robolectric.buildActivity(MainActivity.class).setup());
		return started.get(started.size() - 1).get();
	}

	/** Ends what a test started: its main screens, their fixes and the server */
	static void finish() {
		for (ActivityController<MainActivity> controller : started) {
			controller.destroy();
		}
		started.clear();
		// current is static and would carry the last fix into the next test.
		LocationImpl.current = null;
		stopServer();
	}

	/** (Re)starts the server stand-in at service_Url */
	static void startServer(String lowestVersion) throws Exception {
		// Stopped first so the port taken from service_Url is free. The app reaches the server
		// with no change of its own.
		stopServer();
		server = new RestServer(Uri.parse(url()).getPort(), lowestVersion);
	}

	static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	static String url() {
		return RuntimeEnvironment.getApplication().getString(R.string.service_Url);
	}

	/** Runs the main looper until done holds, for at most 10 s */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// 200 rounds of 50 ms give 10 s. idle runs work posted to the main thread, such as replies
		// handed back to the UI.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test once time runs out.
		assertTrue(done.call());
	}

	/** The options menu as the action bar shows it */
	static Menu menu(Activity activity) {
		// idle first so a pending menu change is applied before visibility is read.
		shadowOf(Looper.getMainLooper()).idle();
		return find(activity.getWindow().getDecorView()).getMenu();
	}

	/**
	 * Depth-first search. Returns null when the tree has no ActionMenuView.
	 */
	private static ActionMenuView find(View view) {
		if (view instanceof ActionMenuView) {
			return (ActionMenuView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ActionMenuView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the view that shows the text */
	static void click(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first match and throws when no view shows the text.
		views.get(0).performClick();
	}

	/** A place as NewAddress stores it */
	static HashMap<String, String> place(String name, String lat, String lon) {
		HashMap<String, String> place = new HashMap<String, String>();
		place.put("PlaceName", name);
		place.put("PlaceDesc", "About " + name);
		place.put("LATITUDE", lat);
		place.put("LONGITUDE", lon);
		place.put("IsSubmitted", "0");
		// A fixed timestamp keeps rows equal across reads.
		place.put("Submission_Timestamp", "2020-01-31T09:05:07.250");
		return place;
	}

	static DBController db() {
		// A new helper on the same database file, so it sees what the app wrote.
		return new DBController(RuntimeEnvironment.getApplication());
	}

	/** The names the list shows, in order */
	static List<String> rows(Activity activity) {
		// Reads the adapter, so the order is the adapter's and does not depend on which rows are
		// drawn.
		PlaceListAdapter adapter = (PlaceListAdapter) ((ListView) activity
				.findViewById(R.id.list)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).getName());
		}
		return names;
	}
}
