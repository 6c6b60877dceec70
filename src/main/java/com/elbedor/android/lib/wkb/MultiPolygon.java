package com.elbedor.android.lib.wkb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** Polygons read from WKB (a Polygon or a MultiPolygon); x is the longitude, y the latitude. */
public class MultiPolygon {

	private static final int WKB_POLYGON = 3;
	private static final int WKB_MULTI_POLYGON = 6;

	/** Every ring of every polygon, each as x0, y0, x1, y1, ... */
	private final List<double[]> rings = new ArrayList<>();

	public MultiPolygon(byte[] wkb) {
		ByteBuffer buffer = ByteBuffer.wrap(wkb);
		int type = readHeader(buffer);
		if (type == WKB_POLYGON) {
			readPolygon(buffer);
		} else if (type == WKB_MULTI_POLYGON) {
			int numPolygons = buffer.getInt();
			for (int i = 0; i < numPolygons; i++) {
				if (readHeader(buffer) != WKB_POLYGON)
					throw new IllegalArgumentException("MultiPolygon holds a geometry that is not a Polygon");
				readPolygon(buffer);
			}
		} else {
			throw new IllegalArgumentException("Unsupported WKB geometry type " + type);
		}
	}

	private static int readHeader(ByteBuffer buffer) {
		// Each geometry, nested ones too, carries its own order byte: 0 is big-endian, anything
		// else little-endian. The order set here governs every later read until the next header.
		buffer.order(buffer.get() == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		return buffer.getInt();
	}

	private void readPolygon(ByteBuffer buffer) {
		int numRings = buffer.getInt();
		for (int r = 0; r < numRings; r++) {
			// The point count times two, since each point is stored as x then y.
			double[] ring = new double[buffer.getInt() * 2];
			for (int i = 0; i < ring.length; i++)
				ring[i] = buffer.getDouble();
			rings.add(ring);
		}
	}

	/**
	 * The box comes in latitude/longitude order but is passed on as y/x. Only one corner is tested
	 * at the end: if no edge crosses the box, all of it lies on one side.
	 */
	public boolean intersectsBox(double minLat, double minLng, double maxLat, double maxLng) {
		for (double[] ring : rings) {
			// Each step takes the edge from point i to point i + 1. WKB rings repeat their first
			// point at the end, so the closing edge is included.
			for (int i = 0; i + 3 < ring.length; i += 2) {
				if (segmentIntersectsBox(ring[i], ring[i + 1], ring[i + 2], ring[i + 3], minLng, minLat, maxLng, maxLat))
					return true;
			}
		}
		// No edge touches the box: either the box lies wholly inside the polygons or apart.
		return contains(minLng, minLat);
	}

	/** Even-odd rule over all rings, so holes count as outside. */
	private boolean contains(double x, double y) {
		boolean inside = false;
		for (double[] ring : rings) {
			// j starts at the repeated closing point. The edge from it to the first point has yi
			// == yj, so it never toggles.
			for (int i = 0, j = ring.length - 2; i < ring.length; j = i, i += 2) {
				double xi = ring[i], yi = ring[i + 1], xj = ring[j], yj = ring[j + 1];
				// Horizontal edges fail the first test, so the division never sees yj - yi == 0.
				if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
					inside = !inside;
			}
		}
		return inside;
	}

	/** Liang-Barsky clipping of the segment against the box. */
	private static boolean segmentIntersectsBox(double x0, double y0, double x1, double y1,
												double minX, double minY, double maxX, double maxY) {
		double dx = x1 - x0, dy = y1 - y0;
		// p[i] == 0 means the segment runs parallel to that side, and then q[i] < 0 puts it wholly
		// outside.
		double[] p = {-dx, dx, -dy, dy};
		double[] q = {x0 - minX, maxX - x0, y0 - minY, maxY - y0};
		double t0 = 0, t1 = 1;
		for (int i = 0; i < 4; i++) {
			if (p[i] == 0) {
				if (q[i] < 0)
					return false;
			} else {
				double t = q[i] / p[i];
				// A negative p means the segment enters across this side, a positive one that it
				// leaves. For (0,0) to (2,0) against x 1..3, y -1..1: t0 = 0.5, t1 = 1, so it
				// hits.
				if (p[i] < 0)
					t0 = Math.max(t0, t);
				else
					t1 = Math.min(t1, t);
				if (t0 > t1)
					return false;
			}
		}
		// t0 == t1 passes, so a segment that only touches the box counts.
		return true;
	}
}
