/*
 * Shows the coordinates passed in the starting intent, checks that a name was typed, then writes
 * one places row through DBController and finishes with RESULT_OK. The up button, any other
 * options item or cancel finishes without setting a result. The coordinates stay strings from the
 * intent to the database.
 */
package org.jalrivan.geoapp;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Add-a-place screen: it stores the place at the given coordinates in the local database,
 * queued for submission to the server.
 */
public class NewAddress extends ActionBarActivity {

	EditText placeName;
	EditText placeDesc;
	String latitude;
	String longitude;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.new_address);

		final ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		// MainActivityTest sends "18.95" and "72.83"; a missing extra gives null, which the label
		// shows as the text null.
		this.latitude = this.getIntent().getStringExtra("latitude1");
		this.longitude = this.getIntent().getStringExtra("longitude1");
		this.placeName = (EditText) this.findViewById(R.id.placeName);
		this.placeDesc = (EditText) this.findViewById(R.id.placeDesc);
		((TextView) this.findViewById(R.id.coordinates)).setText(this.latitude
				+ ", " + this.longitude);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Every options item closes the screen, not only home; cancelActivity ignores its view, so
		// null is passed.
		this.cancelActivity(null);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the place, not yet submitted and with no server id, then returns RESULT_OK
	 * 
	 * @param view
	 */
	public void addNewPlace(final View view) {
		// Whitespace alone counts as empty: a name of two spaces trims to length 0, so the error
		// is shown and nothing is stored.
		if (this.placeName.getText().toString().trim().length() == 0) {
			this.placeName.setError(this.getString(R.string.newAddress_Name));
			this.placeName.requestFocus();
			return;
		}
		HashMap<String, String> queryValues = new HashMap<String, String>();
		queryValues.put("PlaceName", this.placeName.getText().toString().trim());
		queryValues.put("PlaceDesc", this.placeDesc.getText().toString().trim());
		queryValues.put("LATITUDE", this.latitude);
		queryValues.put("LONGITUDE", this.longitude);
		// IsSubmitted 0 puts the row in getPlacesToSubmit, and leaving out Server_Marker_ID keeps
		// it null, so getMySubmission lists it.
		queryValues.put("IsSubmitted", "0");
		queryValues.put("Submission_Timestamp", new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()));
		new DBController(this).insertPlace(queryValues);
		// Set before finish so the calling screen receives RESULT_OK; MainActivityTest then
		// expects the My Places tab to show the new place.
		this.setResult(RESULT_OK);
		this.finish();
	}

	public void cancelActivity(final View view) {
		this.finish();
	}
}
