/*
 * Reads and writes an NPointF as two floats in 8 bytes, x at offset 0 and y at 4. Both methods use
 * the same offsets, so they must change together.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.graphics.NPointF;
import com.pelnenor.jna.NStructure;

public class NNPointFData extends NStructure<NPointF> {
	public NNPointFData() {
		super(Float.SIZE / Byte.SIZE * 2);
	}

	@Override
	protected NPointF doGetObject() {
		return new NPointF(
			getFloat(Float.SIZE / Byte.SIZE * 0),
			getFloat(Float.SIZE / Byte.SIZE * 1)
		);
	}

	@Override
	protected void doSetObject(NPointF value) {
		setFloat(Float.SIZE / Byte.SIZE * 0, value.x);
		setFloat(Float.SIZE / Byte.SIZE * 1, value.y);
	}
}
