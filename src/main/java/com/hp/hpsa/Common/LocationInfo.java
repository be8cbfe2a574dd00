/*
 * An immutable pair of a location's display name and code; toString gives the name, so an adapter
 * that shows objects by toString lists names.
 */
package com.hp.hpsa.Common;

/**
 * A location of the picker: its display name and its country code.
 */
public class LocationInfo {
	private final String locationName;
	private final String locationCode;

	public LocationInfo(String locationName, String locationCode) {
		this.locationName = locationName;
		this.locationCode = locationCode;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getLocationCode() {
		return locationCode;
	}

	@Override
	public String toString() {
		return locationName;
	}
}
