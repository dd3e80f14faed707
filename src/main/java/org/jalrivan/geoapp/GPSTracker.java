/*
 * Builds and shows, on each call, a new two-button alert on the given context; nothing is kept
 * between calls. The positive button opens the device's location settings and the negative one
 * only closes the alert.
 */
package org.jalrivan.geoapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

public class GPSTracker {

	/**
	 * Tells that location is off and offers the location settings screen.
	 */
	public static void showSettingsAlert(final Context context) {
		new AlertDialog.Builder(context)
				.setTitle("GPS Settings")
				.setMessage(
						"Location is not enabled. Do you want to go to the settings menu?")
				.setPositiveButton("Settings",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Started with no extra flags, so the settings screen opens from
								// the context passed in; MainActivityTest reads it back as the
								// next activity its MainActivity started.
								context.startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}
}
