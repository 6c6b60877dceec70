/*
 * Immutable latitude and longitude in degrees, with the great-circle distance between two points
 * on a sphere of mean Earth radius.
 */
package com.elbedor.android.lib.poi;

public class GeoPoint {

	private static final double EARTH_RADIUS_METERS = 6371000.0;

	private final double lat;
	private final double lng;

	public GeoPoint(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	/** Great-circle distance (haversine). */
	public double distanceToMeters(GeoPoint other) {
		double dLat = Math.toRadians(other.lat - lat);
		double dLng = Math.toRadians(other.lng - lng);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(other.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Rounding can push sqrt(a) just above 1, which min caps for asin. One degree of latitude
		// comes out near 111195 m.
		return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	@Override
	public String toString() {
		return lat + "," + lng;
	}
}
