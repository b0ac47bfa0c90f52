package com.pelnenor.geometry.jna;

import com.pelnenor.graphics.NPointF;
import com.pelnenor.jna.NStructure;

/**
 * Two floats at offsets 0 and 4, 8 bytes in all.
 */
public class NNPointFData extends NStructure<NPointF> {
	public NNPointFData() {
		// Integer.SIZE doubles as the float size here since both are 4 bytes.
		super(Integer.SIZE / Byte.SIZE * 2);
	}

	@Override
	protected NPointF doGetObject() {
		return new NPointF(
			getFloat(Integer.SIZE / Byte.SIZE * 0),
			getFloat(Integer.SIZE / Byte.SIZE * 1)
		);
	}

	@Override
	protected void doSetObject(NPointF value) {
		setFloat(Integer.SIZE / Byte.SIZE * 0, value.x);
		setFloat(Integer.SIZE / Byte.SIZE * 1, value.y);
	}
}
