package org.jalrivan.geoapp;

import java.util.ArrayList;

/**
 * One tab's places. getMarkerList returns the list itself, so callers re-sort it in place.
 */
public class Group {

	private String name;
	private ArrayList<Marker> markerList;

	/**
	 * Keeps the caller's list itself, not a copy.
	 */
	public Group(String name, ArrayList<Marker> markerList) {
		this.name = name;
		this.markerList = markerList;
	}

	public ArrayList<Marker> getMarkerList() {
		return markerList;
	}
}
