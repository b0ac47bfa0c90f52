package com.pelnenor.geometry.jna;

import com.pelnenor.graphics.NPoint3F;
import com.pelnenor.jna.NStructure;

/**
 * Three 4-byte floats, x, y, z, packed at offsets 0, 4 and 8.
 */
public final class NNPoint3FData extends NStructure<NPoint3F> {
	public NNPoint3FData() {
		// Integer.SIZE is used as the float width; both are 32 bits, giving 12 bytes.
		super(Integer.SIZE / Byte.SIZE * 3);
	}

	@Override
	protected NPoint3F doGetObject() {
		return new NPoint3F(
			getFloat(Integer.SIZE / Byte.SIZE * 0),
			getFloat(Integer.SIZE / Byte.SIZE * 1),
			getFloat(Integer.SIZE / Byte.SIZE * 2)
		);
	}

	@Override
	protected void doSetObject(NPoint3F value) {
		setFloat(Integer.SIZE / Byte.SIZE * 0, value.x);
		setFloat(Integer.SIZE / Byte.SIZE * 1, value.y);
		setFloat(Integer.SIZE / Byte.SIZE * 2, value.z);
	}
}
