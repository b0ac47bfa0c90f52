/*
 * Reads and writes a java.awt.Rectangle as four ints: 32 / 8 * 4 = 16 bytes, with x, y, width and
 * height at offsets 0, 4, 8 and 12. Values are read into a new Rectangle and written back in that
 * order.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.jna.NStructure;

import java.awt.Rectangle;

public final class NRectData extends NStructure<Rectangle> {
	public NRectData() {
		super(Integer.SIZE / Byte.SIZE * 4);
	}

	@Override
	protected Rectangle doGetObject() {
		return new Rectangle(
			getInt(Integer.SIZE / Byte.SIZE * 0),
			getInt(Integer.SIZE / Byte.SIZE * 1),
			getInt(Integer.SIZE / Byte.SIZE * 2),
			getInt(Integer.SIZE / Byte.SIZE * 3)
		);
	}

	@Override
	protected void doSetObject(Rectangle value) {
		setInt(Integer.SIZE / Byte.SIZE * 0, value.x);
		setInt(Integer.SIZE / Byte.SIZE * 1, value.y);
		setInt(Integer.SIZE / Byte.SIZE * 2, value.width);
		setInt(Integer.SIZE / Byte.SIZE * 3, value.height);
	}
}
