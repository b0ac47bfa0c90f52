/*
 * Reads and writes a Dimension2DFloat as two floats: 32 / 8 * 2 = 8 bytes, width at offset 0 and
 * height at 4. The same offsets serve for building a new value and for writing one back.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.awt.geom.Dimension2DFloat;
import com.pelnenor.jna.NStructure;

public final class NSizeFData extends NStructure<Dimension2DFloat> {
	public NSizeFData() {
		super(Float.SIZE / Byte.SIZE * 2);
	}

	@Override
	protected Dimension2DFloat doGetObject() {
		return new Dimension2DFloat(
			getFloat(Float.SIZE / Byte.SIZE * 0),
			getFloat(Float.SIZE / Byte.SIZE * 1)
		);
	}

	@Override
	protected void doSetObject(Dimension2DFloat value) {
		setFloat(Float.SIZE / Byte.SIZE * 0, value.width);
		setFloat(Float.SIZE / Byte.SIZE * 1, value.height);
	}
}
