package com.elbedor.android.lib.maps;

/** The map database is older than the renderer can read. */
public class MapVersionUnsupportedException extends Exception {
	/**
	 * A checked exception, so callers must handle or declare it.
	 */
	public MapVersionUnsupportedException(String message) {
		super(message);
	}
}
