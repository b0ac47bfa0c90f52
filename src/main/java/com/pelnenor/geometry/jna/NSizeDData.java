/*
 * Reads and writes a Dimension2DDouble as two doubles: 64 / 8 * 2 = 16 bytes, width at offset 0
 * and height at 8. The values are passed to the constructor in that order when read.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.awt.geom.Dimension2DDouble;
import com.pelnenor.jna.NStructure;

public final class NSizeDData extends NStructure<Dimension2DDouble> {
	public NSizeDData() {
		super(Double.SIZE / Byte.SIZE * 2);
	}

	@Override
	protected Dimension2DDouble doGetObject() {
		return new Dimension2DDouble(
			getDouble(Double.SIZE / Byte.SIZE * 0),
			getDouble(Double.SIZE / Byte.SIZE * 1)
		);
	}

	@Override
	protected void doSetObject(Dimension2DDouble value) {
		setDouble(Double.SIZE / Byte.SIZE * 0, value.width);
		setDouble(Double.SIZE / Byte.SIZE * 1, value.height);
	}
}
