package com.elbedor.android.lib.hub.entities;

public class HubUserProperty {

	private final String value;

	public HubUserProperty(String value) {
		this.value = value;
	}

	/** The value as a number, or defaultValue when it is none. */
	public Long getNumberValue(Long defaultValue) {
		try {
			// Trimmed first, so " 42 " gives 42. A decimal or non-numeric value gives
			// defaultValue.
			return Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
