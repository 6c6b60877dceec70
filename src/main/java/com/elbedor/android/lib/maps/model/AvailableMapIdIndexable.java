package com.elbedor.android.lib.maps.model;

import java.io.Serializable;

/** What the offline search index keeps of a catalogue map. */
public class AvailableMapIdIndexable implements Serializable {

	/**
	 * Keep this fixed, or indexes serialized with the old value can no longer be read back.
	 */
	private static final long serialVersionUID = 1L;

	private final int mapId;

	public AvailableMapIdIndexable(int mapId) {
		this.mapId = mapId;
	}

	public int getMapId() {
		return mapId;
	}
}
