/*
 * Drives login, logout and sign-up through MainActivity and Registration against the local
 * RestServer, which setUp restarts at the port of service_Url and tearDown stops. Each test checks
 * both the screen, such as field errors, alerts, menu items and toasts, and the token that
 * DBController keeps. Login and registration answers arrive after the click returns, so their
 * outcome is awaited with waitFor, which idles the main looper between polls for up to 10 s.
 */
package org.jalrivan.geoapp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.jalrivan.geoapp.AppDriver.db;
import static org.jalrivan.geoapp.AppDriver.menu;
import static org.jalrivan.geoapp.AppDriver.start;
import static org.jalrivan.geoapp.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() throws Exception {
		AppDriver.startServer("1.0");
		JSONObject user = new JSONObject();
		user.put("FirstName", "Amina").put("LastName", "Ali").put("Username", "amina")
				.put("Password", "open sesame");
		// Registers amina first, so the wrong-password login fails and signing up as amina later
		// hits the already-exists error.
		new JSONParser().postRegistrationDataToUrl(AppDriver.url() + "/api/User", user);
	}

	@After
	public void tearDown() {
		AppDriver.finish();
	}

	/**
	 * Sets the text directly, with no key events; the EditTexts are reached through their TextView
	 * type.
	 */
	private static void type(Object view, String text) {
		((TextView) view).setText(text);
	}

	@Test
	public void loginChecksTheFieldsAndStoresTheToken() throws Exception {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.login);
		final Dialog login = ShadowDialog.getLatestDialog();
		login.findViewById(R.id.save).performClick();
		// One click on save with both fields empty puts an error on each field, not only the
		// first.
		assertNotNull(((EditText) login.findViewById(R.id.userName)).getError());
		assertNotNull(((EditText) login.findViewById(R.id.password)).getError());
		type(login.findViewById(R.id.userName), "amina");
		type(login.findViewById(R.id.password), "wrong");
		login.findViewById(R.id.save).performClick();
		// The failed login shows its message inside the dialog and leaves no token stored.
		waitFor(() -> "Invalid Username or Password.".equals(
				((TextView) login.findViewById(R.id.errorLogin)).getText().toString()));
		assertFalse(db().checkAuthId());
		type(login.findViewById(R.id.password), "open sesame");
		// While the server is slow to answer, the click returns and the screen goes on
		final CountDownLatch holding = new CountDownLatch(1), release = new CountDownLatch(1);
		// Holds the lock on AppDriver.server for up to 5 s so the login's answer waits;
		// holding.await makes sure the lock is taken before the click.
		new Thread(() -> {
			synchronized (AppDriver.server) {
				holding.countDown();
				try {
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		}).start();
		holding.await();
		login.findViewById(R.id.save).performClick();
		// The click has returned while the answer is held back, so no token is stored yet; release
		// lets the request finish.
		assertFalse(db().checkAuthId());
		release.countDown();
		// Once the token is stored the dialog is closed and the menu swaps login for logout.
		waitFor(() -> db().checkAuthId());
		assertFalse(login.isShowing());
		assertTrue(menu(activity).findItem(R.id.logout).isVisible());
		assertFalse(menu(activity).findItem(R.id.login).isVisible());
	}

	@Test
	public void logoutClearsTheToken() {
		// A stored token makes the app start logged in, with logout visible.
		db().insertAuthId("\"token\"");
		MainActivity activity = start();
		assertTrue(menu(activity).findItem(R.id.logout).isVisible());
		// Logout clears the token and swaps the menu items at once, with no waiting.
		shadowOf(activity).clickMenuItem(R.id.logout);
		assertFalse(db().checkAuthId());
		assertTrue(menu(activity).findItem(R.id.login).isVisible());
		assertFalse(menu(activity).findItem(R.id.logout).isVisible());
	}

	@Test
	public void signUpFromTheLoginDialog() throws Exception {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.login);
		ShadowDialog.getLatestDialog().findViewById(R.id.signup).performClick();
		// Sign-up only starts Registration; the test builds that screen itself from the captured
		// intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Registration.class.getName(), intent.getComponent().getClassName());

		final Registration registration = Robolectric.buildActivity(Registration.class, intent)
				.setup().get();
		// Register with every field empty flags the first name.
		AppDriver.click(registration, "Register");
		assertNotNull(registration.firstName.getError());
		type(registration.firstName, "Amina");
		type(registration.lastName, "Ali");
		type(registration.userName, "amina");
		type(registration.password, "secret");
		type(registration.confirmPassword, "secret");
		AppDriver.click(registration, "Register");
		// amina exists since setUp, so the server refuses and an Error alert shows
		// regitration_Exist.
		waitFor(() -> "Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertEquals(registration.getString(R.string.regitration_Exist),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		type(registration.userName, "amina2");
		AppDriver.click(registration, "Register");
		// A successful sign-up finishes the screen, stores a token and toasts success_Register.
		waitFor(() -> registration.isFinishing());
		assertNotNull(db().getAuthId());
		assertEquals(registration.getString(R.string.success_Register),
				ShadowToast.getTextOfLatestToast());

		// With no active network the alert shows right after the click, with no waitFor, so the
		// check comes before any request.
		shadowOf((ConnectivityManager) registration.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setDefaultNetworkActive(false);
		AppDriver.click(registration, "Register");
		assertEquals(registration.getString(R.string.registration_Network),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
