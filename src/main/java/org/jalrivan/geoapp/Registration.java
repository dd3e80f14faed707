/*
 * Registration form that checks its fields, sends a new profile to the server and stores the reply
 * as the auth id. onCreate binds the views, marks required labels with a red asterisk and attaches
 * one shared TextWatcher that clears a field's error as the user types. addNewProfile runs
 * validationField and needs a network connection. It then builds the JSON body and posts it on a
 * new thread, handing the reply back to the UI thread. There, "Fail" and "Exist" open an error
 * dialog, and any other reply is saved through updateAuthId before the screen closes.
 */
package org.jalrivan.geoapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Registration extends ActionBarActivity {

	/**
	 * Creates the Registration page appearance
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.registration);

		// Enables the up arrow in the action bar; onOptionsItemSelected treats it, like any other
		// item, as cancel.
		final ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		this.firstNmText = (TextView) this.findViewById(R.id.firstName1);
		this.lastNmText = (TextView) this.findViewById(R.id.lastName1);
		this.userNmText = (TextView) this.findViewById(R.id.userName1);
		this.passwordText = (TextView) this.findViewById(R.id.password1);
		this.cnfrmPwdText = (TextView) this
				.findViewById(R.id.confirmPassword1);

		this.firstName = (EditText) this.findViewById(R.id.firstName);
		this.middleName = (EditText) this.findViewById(R.id.middleName);
		this.lastName = (EditText) this.findViewById(R.id.lastName);
		this.itsId = (EditText) this.findViewById(R.id.itsId);
		this.userName = (EditText) this.findViewById(R.id.userName);
		this.password = (EditText) this.findViewById(R.id.password);
		this.confirmPassword = (EditText) this
				.findViewById(R.id.confirmPassword);

		this.email = (EditText) this.findViewById(R.id.email);
		this.gender = (Spinner) this.findViewById(R.id.gender);
		this.profile = (CheckBox) this.findViewById(R.id.profile);

		// Html.fromHtml renders a red asterisk before each required label; middle name, ITS id and
		// email get none because validationField treats them as optional.
		this.firstNmText.setText(Html
				.fromHtml("<font color='red'>*</font>First Name :"));
		this.lastNmText.setText(Html
				.fromHtml("<font color='red'>*</font>Last Name :"));
		this.userNmText.setText(Html
				.fromHtml("<font color='red'>*</font>Username :"));
		this.passwordText.setText(Html
				.fromHtml("<font color='red'>*</font>Password :"));
		this.cnfrmPwdText.setText(Html
				.fromHtml("<font color='red'>*</font>Confirm Password :"));

		// One watcher serves all five required fields; onTextChanged works out which of them
		// changed.
		this.firstName.addTextChangedListener(this.generalTextWatcher);
		this.lastName.addTextChangedListener(this.generalTextWatcher);
		this.userName.addTextChangedListener(this.generalTextWatcher);
		this.password.addTextChangedListener(this.generalTextWatcher);
		this.confirmPassword.addTextChangedListener(this.generalTextWatcher);

	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Every menu item, including the up button, closes the screen.
		this.cancelActivity(null);
		return super.onOptionsItemSelected(item);
	}

	TextView firstNmText;
	TextView lastNmText;
	TextView userNmText;
	TextView passwordText;
	TextView cnfrmPwdText;

	EditText firstName;
	EditText middleName;
	EditText lastName;
	EditText itsId;
	EditText userName;
	EditText password;
	EditText confirmPassword;
	EditText email;
	Spinner gender;
	CheckBox profile;

	/**
	 * Validates the form and submits the new profile to the server
	 * 
	 * @param view
	 */
	public void addNewProfile(final View view) {

		// Nothing is sent unless every check in validationField passes; failing fields already
		// show their errors by then.
		final boolean valid = this.validationField();
		if (valid) {

			try {
				/** Checking Internet Connection */
				if (this.isNetworkAvailable()) {
					final JSONObject list = new JSONObject();

					list.put("FirstName", this.firstName.getText().toString()
							.trim());

					list.put("MiddleName", this.middleName.getText() + "".trim());
					list.put("LastName", this.lastName.getText().toString()
							.trim());
					// Concatenating with "" turns the Editable into a String; unlike the other
					// fields, the ITS id is not trimmed.
					list.put("ITSID", "" + this.itsId.getText());
					list.put("Username", this.userName.getText().toString()
							.trim());
					list.put("Password", this.password.getText().toString()
							.trim());
					list.put("Email", this.email.getText().toString().trim());
					// Gender is sent as the spinner's selected position index, not as its label.
					list.put("Gender", this.gender.getSelectedItemPosition());
					list.put("PrivateProfile", this.profile.isChecked());

					final BgPostRegister bgRegister = new BgPostRegister();
					bgRegister.setUrl(this.getString(R.string.service_Url));
					final ProgressDialog dia = ProgressDialog.show(this, null,
							"Registering...");
					// doInBackground is called directly on a plain thread so the post runs off the
					// UI thread; runOnUiThread is then needed to touch the dialog, views and
					// Toast.
					new Thread(new Runnable() {

						public void run() {

							final String result = bgRegister
									.doInBackground(list);
							Registration.this.runOnUiThread(new Runnable() {

								public void run() {

									dia.dismiss();

									// The reply is compared as plain text: exactly "Fail" or
									// "Exist" are errors, and anything else is taken as the auth
									// id.
									if (result.equals("Fail")) {
										Registration.this.openOptionsDialog(
												"Error",
												Registration.this
														.getString(R.string.registration_Fail));
									} else if (result.equals("Exist")) {
										Registration.this
												.openOptionsDialog(
														"Error",
														Registration.this
																.getString(R.string.regitration_Exist));
									} else {

										DBController controller = new DBController(
												Registration.this);
										// RefreshAlertService uploads pending places only when
										// checkAuthId succeeds, and it reads the token back
										// through getAuthId.
										controller.updateAuthId(result);
										Toast.makeText(
												Registration.this,
												Registration.this
														.getString(R.string.success_Register),
												Toast.LENGTH_LONG).show();
										// Only a successful reply closes the activity; after an
										// error dialog the form stays open for correction.
										Registration.this.finish();

									}

								}
							});

						}
					}).start();

				} else {

					// Without a connection nothing is sent and only an error dialog is shown.
					this.openOptionsDialog("Error",
							this.getString(R.string.registration_Network));
				}

			} catch (final Exception e) {
				// JSONObject.put can throw JSONException; such an error is only logged, and no
				// request is made.
				e.printStackTrace();
			}

		}

	}

	/**
	 * Implements textWatcher for the fields
	 */
	private TextWatcher generalTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The changed field is found by comparing each field's text hash with that of s, in
			// the order first name, last name, username, password, confirm. Only the first match
			// has its error cleared.
			if (Registration.this.firstName.getText().hashCode() == s
					.hashCode()) {
				Registration.this.firstName.setError(null);

			} else if (Registration.this.lastName.getText().hashCode() == s
					.hashCode()) {
				Registration.this.lastName.setError(null);

			} else if (Registration.this.userName.getText().hashCode() == s
					.hashCode()) {
				Registration.this.userName.setError(null);

			} else if (Registration.this.password.getText().hashCode() == s
					.hashCode()) {
				Registration.this.password.setError(null);

			} else if (Registration.this.confirmPassword.getText().hashCode() == s
					.hashCode()) {
				Registration.this.confirmPassword.setError(null);

			}

		}
	};

	/**
	 * Checks if the values entered in the fields are valid or not
	 * 
	 * @return boolean
	 */
	public boolean validationField() {
		// Every check runs even after one fails, so all bad fields show an error together. Each
		// failing field calls requestFocus, so focus ends on the last failing field in check
		// order.
		boolean validation = true;

		final boolean validFirstName = this.isValidName(this.firstName
				.getText().toString());

		final boolean validMiddleName = this.isValidName(this.middleName
				.getText().toString());

		final boolean validLastName = this.isValidName(this.lastName.getText()
				.toString());

		final boolean validEmail = this.isValidEmail(this.email.getText()
				.toString());

		final boolean validUser = this.isValidUserName(this.userName.getText()
				.toString());

		// An empty first name gets the required message; only a non-empty one can get the pattern
		// message.
		if (this.firstName.getText().toString().length() == 0) {
			this.firstName.setError(this.getString(R.string.register_FirstName));
			validation = false;
			this.firstName.requestFocus();
		} else if (!validFirstName) {
			this.firstName.setError(this.getString(R.string.name_regex));
			validation = false;
			this.firstName.requestFocus();
		}

		if (this.lastName.getText().toString().length() == 0) {
			this.lastName.setError(this.getString(R.string.register_LastName));
			validation = false;
			this.lastName.requestFocus();
		} else if (!validLastName) {
			this.lastName.setError(this.getString(R.string.name_regex));
			validation = false;
			this.lastName.requestFocus();
		}

		// The username pattern is checked further down and only for non-empty input, so an empty
		// username gets just the required message.
		if (this.userName.getText().toString().length() == 0) {
			this.userName.setError(this.getString(R.string.register_UserName));
			validation = false;
			this.userName.requestFocus();
		}

		if (this.password.getText().toString().length() == 0) {
			this.password.setError(this.getString(R.string.register_Password));

			validation = false;
			this.password.requestFocus();
		}

		if (this.confirmPassword.getText().toString().length() == 0) {
			this.confirmPassword.setError(this
					.getString(R.string.register_ConfirmPwd));
			validation = false;
			this.confirmPassword.requestFocus();
		}

		// The ITS id is optional, but when entered it must be exactly 8 characters long; 7 or 9
		// characters fail. Only the length is checked here.
		if (!"".equals(this.itsId.getText().toString())
				&& this.itsId.getText().toString() != null
				&& this.itsId.getText().length() != 8) {
			this.itsId.setError(this.getString(R.string.its_Error));
			validation = false;
			this.itsId.requestFocus();
		}

		// This runs after the empty checks, so with a password of "abc" and an empty confirmation,
		// the mismatch message replaces the required message on the confirm field.
		if (!this.password.getText().toString()
				.equals(this.confirmPassword.getText().toString())) {

			this.confirmPassword.setError(this.getString(R.string.pwd_Match));

			validation = false;
			this.confirmPassword.requestFocus();
		}

		// The middle name is optional and is checked against the name pattern only when it is not
		// empty.
		if (!"".equals(this.middleName.getText().toString())
				&& this.middleName.getText().toString() != null
				&& !validMiddleName) {
			this.middleName.setError(this.getString(R.string.name_regex));
			validation = false;
			this.middleName.requestFocus();
		}

		if (!"".equals(this.userName.getText().toString()) && !validUser) {
			this.userName.setError(this.getString(R.string.userName_regex));
			validation = false;
			this.userName.requestFocus();
		}

		// Email is optional and is checked against the pattern only when it is not empty.
		if (!"".equals(this.email.getText().toString())
				&& this.email.getText().toString() != null && !validEmail) {
			this.email.setError(this.getString(R.string.email_Validation));
			validation = false;
			this.email.requestFocus();
		}

		return validation;

	}

	/**
	 * Checks the pattern for email and returns the result
	 * 
	 * @param email
	 * @return boolean
	 */
	public boolean isValidEmail(final String email) {
		boolean isValidEmail = false;

		// The local part is word characters and hyphens in dot-separated pieces, followed by @.
		// After that comes either a domain whose last part has 2 to 4 letters, or four
		// dot-separated groups of 1 to 3 digits. An optional colon and 4-digit port may end the
		// string. A last domain part of five or more letters fails.
		final String emailExpression = "^[\\w-]+(\\.[\\w-]+)*@([A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*?\\.[A-Za-z]{2,4}|(\\d{1,3}\\.){3}\\d{1,3})(:\\d{4})?$";

		final CharSequence inputStr = email;

		final Pattern pattern = Pattern.compile(emailExpression,
				Pattern.CASE_INSENSITIVE);
		final Matcher matcher = pattern.matcher(inputStr);

		if (matcher.matches()) {
			isValidEmail = true;
		}
		return isValidEmail;
	}

	/**
	 * Checks the pattern for name and returns the result
	 * 
	 * @param name
	 * @return boolean
	 */
	public boolean isValidName(final String name) {
		boolean isValidName = false;

		// Must start and end with a letter; in between it may hold spaces, apostrophes and
		// hyphens, so "Anne-Marie" passes and "Anne-" fails.
		final String nameExpression = "[A-Za-z]([A-Za-z '-]*[A-Za-z])?";
		final CharSequence inputStr = name;

		final Pattern pattern = Pattern.compile(nameExpression,
				Pattern.CASE_INSENSITIVE);
		final Matcher matcher = pattern.matcher(inputStr);

		if (matcher.matches()) {
			isValidName = true;
		}
		return isValidName;
	}

	/**
	 * Checks the pattern for userName and returns the result
	 * 
	 * @param name
	 * @return boolean
	 */
	public boolean isValidUserName(final String name) {
		boolean isValidUserName = false;

		// The whole string must be 2 to 50 letters, digits, underscores, dots or hyphens: "ab"
		// passes, while "a" (too short) and "a b" (space) fail.
		final String userNameExpression = "^[A-Za-z0-9_.-]{2,50}$";
		final CharSequence inputStr = name;

		final Pattern pattern = Pattern.compile(userNameExpression);
		final Matcher matcher = pattern.matcher(inputStr);

		if (matcher.matches()) {
			isValidUserName = true;
		}
		return isValidUserName;
	}

	/**
	 * Displays the AlertDialog
	 * 
	 * @param error
	 * @param message
	 */
	private void openOptionsDialog(final String error, final String message) {
		// The first argument becomes the title; OK only dismisses the dialog and leaves the form
		// as it was.
		new AlertDialog.Builder(this).setTitle(error).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int whichButton) {

						dialog.dismiss();

					}
				}).show();

	}

	/**
	 * Method for to check if Network connection is available or not
	 */
	public boolean isNetworkAvailable() {
		boolean connected = false;
		final ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// Returns true on the first network that reports CONNECTED, the same test as
			// RefreshAlertService.isNetworkAvailable.
			final NetworkInfo[] info = cm.getAllNetworkInfo();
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

	/**
	 * Takes a View so it fits a click-handler signature; the menu path calls it with null.
	 */
	public void cancelActivity(final View view) {
		this.finish();
	}

}
