/*
 * Holds one place as plain values with getters and setters and no checks, so any value, including
 * a null name or Date, is stored as given.
 */
package org.jalrivan.geoapp;

import java.util.Date;

/**
 * A place of interest, from the server, the bundled list or the user's own submissions.
 */
public class Marker {

	/**
	 * An int, so a Marker whose id was never set holds 0, while the places table leaves
	 * Server_Marker_ID null for places added on this device.
	 */
	private int servermarkerid;
	private int localmarkerid;
	private String name;
	private String description;
	/**
	 * Degrees as doubles, while the places table stores LATITUDE and LONGITUDE as TEXT, so filling
	 * a Marker from a row needs a parse.
	 */
	private double latitude;
	private double longitude;
	/**
	 * NewAddress stores this as local time text with milliseconds and no zone, such as
	 * 2020-01-31T09:05:07.250.
	 */
	private Date submissiontimestamp;
	private boolean issubmitted;

	public int getServermarkerid() {
		return servermarkerid;
	}

	public void setServermarkerid(int servermarkerid) {
		this.servermarkerid = servermarkerid;
	}

	public void setLocalmarkerid(int localmarkerid) {
		this.localmarkerid = localmarkerid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Date getSubmissiontimestamp() {
		return submissiontimestamp;
	}

	public void setSubmissiontimestamp(Date submissiontimestamp) {
		this.submissiontimestamp = submissiontimestamp;
	}

	public void setIssubmitted(boolean issubmitted) {
		this.issubmitted = issubmitted;
	}
}
