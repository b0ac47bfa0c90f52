/*
 * Reads and writes a java.awt.Dimension as two ints in 8 bytes, width at offset 0 and height at 4.
 * Reads build a new Dimension, and writes copy both fields back.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.jna.NStructure;

import java.awt.Dimension;

public final class NSizeData extends NStructure<Dimension> {
	public NSizeData() {
		super(Integer.SIZE / Byte.SIZE * 2);
	}

	@Override
	protected Dimension doGetObject() {
		return new Dimension(
			getInt(Integer.SIZE / Byte.SIZE * 0),
			getInt(Integer.SIZE / Byte.SIZE * 1)
		);
	}

	@Override
	protected void doSetObject(Dimension value) {
		setInt(Integer.SIZE / Byte.SIZE * 0, value.width);
		setInt(Integer.SIZE / Byte.SIZE * 1, value.height);
	}
}
