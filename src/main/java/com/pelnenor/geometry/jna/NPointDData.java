/*
 * Reads and writes a Point2D.Double as two doubles: 64 / 8 * 2 = 16 bytes, x at offset 0 and y at
 * 8. The same offsets serve for building a new point and for writing one back.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.jna.NStructure;

import java.awt.geom.Point2D;

public final class NPointDData extends NStructure<Point2D.Double> {
	public NPointDData() {
		super(Double.SIZE / Byte.SIZE * 2);
	}

	@Override
	protected Point2D.Double doGetObject() {
		return new Point2D.Double(
			getDouble(Double.SIZE / Byte.SIZE * 0),
			getDouble(Double.SIZE / Byte.SIZE * 1)
		);
	}

	@Override
	protected void doSetObject(Point2D.Double value) {
		setDouble(Double.SIZE / Byte.SIZE * 0, value.x);
		setDouble(Double.SIZE / Byte.SIZE * 1, value.y);
	}
}
