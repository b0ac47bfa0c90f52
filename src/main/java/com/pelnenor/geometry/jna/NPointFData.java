/*
 * Reads and writes a Point2D.Float as two floats: 32 / 8 * 2 = 8 bytes, x at offset 0 and y at 4.
 * doGetObject reads a new point, and doSetObject writes both fields back.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.jna.NStructure;

import java.awt.geom.Point2D;

public final class NPointFData extends NStructure<Point2D.Float> {
	public NPointFData() {
		super(Float.SIZE / Byte.SIZE * 2);
	}

	@Override
	protected Point2D.Float doGetObject() {
		return new Point2D.Float(
			getFloat(Float.SIZE / Byte.SIZE * 0),
			getFloat(Float.SIZE / Byte.SIZE * 1)
		);
	}

	@Override
	protected void doSetObject(Point2D.Float value) {
		setFloat(Float.SIZE / Byte.SIZE * 0, value.x);
		setFloat(Float.SIZE / Byte.SIZE * 1, value.y);
	}
}
