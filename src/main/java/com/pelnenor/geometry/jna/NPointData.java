/*
 * Reads and writes a java.awt.Point as two ints: 32 / 8 * 2 = 8 bytes, x at offset 0 and y at 4.
 * doGetObject and doSetObject use these offsets alike.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.jna.NStructure;

import java.awt.Point;

public final class NPointData extends NStructure<Point> {
	public NPointData() {
		super(Integer.SIZE / Byte.SIZE * 2);
	}

	@Override
	protected Point doGetObject() {
		return new Point(
			getInt(Integer.SIZE / Byte.SIZE * 0),
			getInt(Integer.SIZE / Byte.SIZE * 1)
		);
	}

	@Override
	protected void doSetObject(Point value) {
		setInt(Integer.SIZE / Byte.SIZE * 0, value.x);
		setInt(Integer.SIZE / Byte.SIZE * 1, value.y);
	}
}
