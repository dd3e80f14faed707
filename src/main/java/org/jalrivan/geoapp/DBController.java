package org.jalrivan.geoapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The local database: the places (from the server, the bundled list and this device), the auth
 * token and the first-run config. Places added on this device have no Server_Marker_ID.
 */
public class DBController extends SQLiteOpenHelper {

	public DBController(Context applicationcontext) {
		// onCreate runs only when the file is new, and onUpgrade changes nothing, so raising this
		// version alone leaves existing tables as they are.
		super(applicationcontext, "geoapp.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Coordinates are TEXT and come back as strings. IsApproved defaults to 0, so rows from
		// insertPlace never reach getPlaceOfIntrest. IsSubmitted has no default: a row stored
		// without it is NULL, which "IsSubmitted = 0" does not match.
		database.execSQL("CREATE TABLE places (placeId INTEGER PRIMARY KEY, Server_Marker_ID INTEGER, "
				+ "PlaceName TEXT, PlaceDesc TEXT, LATITUDE TEXT, LONGITUDE TEXT, IsSubmitted INTEGER, "
				+ "Submission_Timestamp TEXT, IsApproved INTEGER DEFAULT 0)");
		// insertAuthId keeps this table at one row at most.
		database.execSQL("CREATE TABLE auth (authId TEXT)");
		// Only the presence of a row counts; the shown code never reads popUp back.
		database.execSQL("CREATE TABLE config (popUp INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	/**
	 * Inserts a server marker, or updates the row that already holds its Server_Marker_ID.
	 */
	public void insertPlaceFromServer(HashMap<String, String> queryValues,
			boolean isApproved) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = toValues(queryValues);
		values.put("IsApproved", isApproved ? 1 : 0);
		// Update first: 0 changed rows means a new Server_Marker_ID, which is then inserted.
		// queryValues must hold Server_Marker_ID, and a matching row is overwritten, IsApproved
		// included.
		if (database.update("places", values, "Server_Marker_ID = ?",
				new String[] { queryValues.get("Server_Marker_ID") }) == 0) {
			database.insert("places", null, values);
		}
	}

	/** Stores a place added on this device */
	public void insertPlace(HashMap<String, String> queryValues) {
		this.getWritableDatabase().insert("places", null, toValues(queryValues));
	}

	/**
	 * Every key is taken as a places column name, so a key that is not a column makes the write
	 * fail.
	 */
	private ContentValues toValues(HashMap<String, String> queryValues) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, String> entry : queryValues.entrySet()) {
			values.put(entry.getKey(), entry.getValue());
		}
		return values;
	}

	/** The approved places */
	public ArrayList<HashMap<String, String>> getPlaceOfIntrest() {
		return getPlaces("SELECT * FROM places WHERE IsApproved = 1");
	}

	/** The places added on this device */
	public ArrayList<HashMap<String, String>> getMySubmission() {
		return getPlaces("SELECT * FROM places WHERE Server_Marker_ID IS NULL");
	}

	/** The places not yet sent to the server */
	public ArrayList<HashMap<String, String>> getPlacesToSubmit() {
		return getPlaces("SELECT * FROM places WHERE IsSubmitted = 0");
	}

	/**
	 * Every column comes back as a string, and SQL NULL stays null. No rows gives an empty list.
	 */
	private ArrayList<HashMap<String, String>> getPlaces(String selectQuery) {
		ArrayList<HashMap<String, String>> placeList = new ArrayList<HashMap<String, String>>();
		Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				// getString turns an INTEGER into its decimal text, so placeId comes back as, for
				// example, "3".
				map.put(cursor.getColumnName(i), cursor.getString(i));
			}
			placeList.add(map);
		}
		cursor.close();
		return placeList;
	}

	public void updateMarker(int placeId, int isSubmitted) {
		ContentValues values = new ContentValues();
		values.put("IsSubmitted", isSubmitted);
		this.getWritableDatabase().update("places", values, "placeId = ?",
				new String[] { String.valueOf(placeId) });
	}

	/** Removes every place that came from the server */
	public void deleteMarkersFromServerId() {
		// Places added on this device have a NULL id, so they are kept.
		this.getWritableDatabase().delete("places",
				"Server_Marker_ID IS NOT NULL", null);
	}

	/** Stores the auth token in place of any earlier one */
	public void insertAuthId(String authId) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("authId", authId);
		// With no where clause the update changes every row. It returns 0 only on an empty table,
		// so the table never grows past one row. A null authId is stored as NULL.
		if (database.update("auth", values, null, null) == 0) {
			database.insert("auth", null, values);
		}
	}

	/** null logs out */
	public void updateAuthId(String authId) {
		insertAuthId(authId);
	}

	public String getAuthId() {
		// MAX always yields one row: the token, or null when the table is empty or the token is
		// NULL. So a stored null counts as logged out, and stringForQuery never runs out of rows.
		return DatabaseUtils.stringForQuery(this.getReadableDatabase(),
				"SELECT MAX(authId) FROM auth", null);
	}

	/** Whether a token is stored */
	public boolean checkAuthId() {
		return getAuthId() != null;
	}

	/** True once the About dialog was acknowledged */
	public boolean selectConfig() {
		// Counts rows without reading popUp, so a popUp of 0 still means done.
		return DatabaseUtils.queryNumEntries(this.getReadableDatabase(),
				"config") > 0;
	}

	public void selectConfig(int popUp) {
		ContentValues values = new ContentValues();
		values.put("popUp", popUp);
		// Adds a row on every call.
		this.getWritableDatabase().insert("config", null, values);
	}

	/** Whether the config row exists */
	public boolean checkPerspective() {
		return selectConfig();
	}

	public void updateSelectConfig(int popUp) {
		ContentValues values = new ContentValues();
		values.put("popUp", popUp);
		// Changes existing rows only. On an empty table nothing is written and selectConfig stays
		// false.
		this.getWritableDatabase().update("config", values, null, null);
	}
}
