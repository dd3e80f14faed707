package org.jalrivan.geoapp.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * Listens to the device's GPS and network providers on behalf of every registered
 * LocationAdapter. Each fix becomes the current one, then goes to every listener.
 */
public class LocationImpl {

	/** The last fix, or null before the first one */
	public static Location current;

	/**
	 * Static, so it is shared by every screen and outlives them. Each adapter has to be removed
	 * when its screen ends.
	 */
	private static ArrayList<LocationAdapter> listeners = new ArrayList<LocationAdapter>();
	private static LocationManager manager;

	private static LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			current = location;
			// Goes over a copy so an adapter can add or remove itself during its callback.
			for (LocationAdapter adapter : new ArrayList<LocationAdapter>(listeners)) {
				adapter.onLocationChange(location);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Returns false when no provider could be listened to.
	 */
	public static boolean addListener(Context context, LocationAdapter adapter) {
		// Both providers feed the same listener with 0 ms and 0 m minimums, so every fix from
		// either one is delivered.
		manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		boolean listening = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER }) {
			// A provider that is missing or not permitted is logged and skipped. One working
			// provider is enough.
			try {
				manager.requestLocationUpdates(provider, 0, 0, listener);
				listening = true;
			} catch (Exception e) {
				Log.e("LocationImpl", provider + ": " + e);
			}
		}
		// An adapter is kept only when some provider listens, and only once.
		if (listening && !listeners.contains(adapter)) {
			listeners.add(adapter);
		}
		return listening;
	}

	public static void removeListener(LocationAdapter adapter) {
		listeners.remove(adapter);
		// Updates stop only when the last adapter leaves. current keeps the last fix.
		if (listeners.isEmpty() && manager != null) {
			manager.removeUpdates(listener);
		}
	}
}
