/*
 * Checks DBController's inserts, its three place queries and its token storage on the Robolectric
 * database. fromServer turns AppDriver.place into a server row by adding Server_Marker_ID and
 * marking it submitted, so it lands outside getMySubmission and getPlacesToSubmit.
 */
package org.jalrivan.geoapp;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.jalrivan.geoapp.AppDriver.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBControllerTest {

	private final DBController db = AppDriver.db();

	private static HashMap<String, String> fromServer(String id, String name) {
		HashMap<String, String> place = place(name, "18.95", "72.83");
		place.put("Server_Marker_ID", id);
		place.put("IsSubmitted", "1");
		return place;
	}

	@Test
	public void aServerPlaceIsInsertedOnceThenUpdated() {
		// Unapproved server rows are stored but kept out of getPlaceOfIntrest; the second call
		// with the same id 7 updates that row, so there is still exactly one.
		db.insertPlaceFromServer(fromServer("7", "Hall"), false);
		assertTrue(db.getPlaceOfIntrest().isEmpty());
		db.insertPlaceFromServer(fromServer("7", "New Hall"), true);
		assertEquals(1, db.getPlaceOfIntrest().size());
		assertEquals("New Hall", db.getPlaceOfIntrest().get(0).get("PlaceName"));
		assertEquals("7", db.getPlaceOfIntrest().get(0).get("Server_Marker_ID"));
	}

	@Test
	public void eachListHoldsItsOwnPlaces() {
		// One approved server place and one local place, so each query returns exactly one row.
		db.insertPlaceFromServer(fromServer("7", "Hall"), true);
		db.insertPlace(place("Mine", "1", "2"));
		assertEquals("Hall", db.getPlaceOfIntrest().get(0).get("PlaceName"));
		assertEquals(1, db.getPlaceOfIntrest().size());
		HashMap<String, String> mine = db.getMySubmission().get(0);
		assertEquals("Mine", mine.get("PlaceName"));
		assertEquals(1, db.getMySubmission().size());
		// The local place has IsSubmitted 0 and no server id, so the same row is in both
		// getMySubmission and getPlacesToSubmit.
		assertEquals(mine, db.getPlacesToSubmit().get(0));
		assertEquals(1, db.getPlacesToSubmit().size());

		db.updateMarker(Integer.parseInt(mine.get("placeId")), 1);
		assertTrue(db.getPlacesToSubmit().isEmpty());
		// Deleting server rows keeps the local one, whose Server_Marker_ID is null.
		db.deleteMarkersFromServerId();
		assertTrue(db.getPlaceOfIntrest().isEmpty());
		assertEquals("Mine", db.getMySubmission().get(0).get("PlaceName"));
	}

	@Test
	public void theTokenAfterSignUpLoginAndLogout() {
		assertFalse(db.checkAuthId());
		// updateAuthId only calls insertAuthId, which overwrites the single auth row; null makes
		// MAX(authId) null, which checkAuthId reads as logged out.
		db.updateAuthId("\"signed-up\"");
		assertEquals("\"signed-up\"", db.getAuthId());
		db.updateAuthId(null);
		assertFalse(db.checkAuthId());
		db.insertAuthId("\"logged-in\"");
		assertTrue(db.checkAuthId());
		assertEquals("\"logged-in\"", db.getAuthId());
	}
}
