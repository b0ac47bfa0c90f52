/*
 * Reads and writes a Rectangle2D.Float as four floats in 16 bytes, with x, y, width and height at
 * offsets 0, 4, 8 and 12. It is the same size as NRectData, but the fields hold float bits, not
 * ints.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.jna.NStructure;

import java.awt.geom.Rectangle2D;

public final class NRectFData extends NStructure<Rectangle2D.Float> {
	public NRectFData() {
		super(Float.SIZE / Byte.SIZE * 4);
	}

	@Override
	protected Rectangle2D.Float doGetObject() {
		return new Rectangle2D.Float(
			getFloat(Float.SIZE / Byte.SIZE * 0),
			getFloat(Float.SIZE / Byte.SIZE * 1),
			getFloat(Float.SIZE / Byte.SIZE * 2),
			getFloat(Float.SIZE / Byte.SIZE * 3)
		);
	}

	@Override
	protected void doSetObject(Rectangle2D.Float value) {
		setFloat(Float.SIZE / Byte.SIZE * 0, value.x);
		setFloat(Float.SIZE / Byte.SIZE * 1, value.y);
		setFloat(Float.SIZE / Byte.SIZE * 2, value.width);
		setFloat(Float.SIZE / Byte.SIZE * 3, value.height);
	}
}
