package org.jalrivan.geoapp.location;

import android.location.Location;

/**
 * Receives every location fix once registered with LocationImpl.addListener.
 */
public abstract class LocationAdapter {

	/**
	 * Called for each fix once LocationImpl.current already holds it.
	 */
	public abstract void onLocationChange(Location location);
}
