/*
 * Reads and writes a Rectangle2D.Double as four doubles: 64 / 8 * 4 = 32 bytes, holding x, y,
 * width and height at offsets 0, 8, 16 and 24. The read and write methods use this same order, so
 * changing one means changing the other.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.jna.NStructure;

import java.awt.geom.Rectangle2D;

public final class NRectDData extends NStructure<Rectangle2D.Double> {
	public NRectDData() {
		super(Double.SIZE / Byte.SIZE * 4);
	}

	@Override
	protected Rectangle2D.Double doGetObject() {
		return new Rectangle2D.Double(
			getDouble(Double.SIZE / Byte.SIZE * 0),
			getDouble(Double.SIZE / Byte.SIZE * 1),
			getDouble(Double.SIZE / Byte.SIZE * 2),
			getDouble(Double.SIZE / Byte.SIZE * 3)
		);
	}

	@Override
	protected void doSetObject(Rectangle2D.Double value) {
		setDouble(Double.SIZE / Byte.SIZE * 0, value.x);
		setDouble(Double.SIZE / Byte.SIZE * 1, value.y);
		setDouble(Double.SIZE / Byte.SIZE * 2, value.width);
		setDouble(Double.SIZE / Byte.SIZE * 3, value.height);
	}
}
