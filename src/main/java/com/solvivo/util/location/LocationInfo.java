/*
 * Carries one result between LocationUtils, which fills the package-private fields, and the
 * listener, which reads them back. Coordinates are text made by String.valueOf and are parsed
 * again with Double.parseDouble.
 */
package com.solvivo.util.location;

/**
 * A located position: longitude and latitude in degrees as text, the city once resolved, and how
 * the position was found ("gps", "wifi" or "cell").
 */
public class LocationInfo {
	String longitude;
	String latitude;
	String city;
	String locationType;

	public String getLongitude() {
		return longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getCity() {
		return city;
	}

	public void setLocationType(String locationType) {
		this.locationType = locationType;
	}
}
