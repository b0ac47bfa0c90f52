/*
 * Reads and writes an NPoint3F as three consecutive floats, x, y and z, at byte offsets 0, 4 and
 * 8. doGetObject builds a new point from the buffer, and doSetObject writes one back at the same
 * offsets.
 */
package com.pelnenor.geometry.jna;

import com.pelnenor.graphics.NPoint3F;
import com.pelnenor.jna.NStructure;

public final class NNPoint3FData extends NStructure<NPoint3F> {
	public NNPoint3FData() {
		// 32 / 8 * 3 = 12 bytes.
		super(Float.SIZE / Byte.SIZE * 3);
	}

	@Override
	protected NPoint3F doGetObject() {
		return new NPoint3F(
			getFloat(Float.SIZE / Byte.SIZE * 0),
			getFloat(Float.SIZE / Byte.SIZE * 1),
			getFloat(Float.SIZE / Byte.SIZE * 2)
		);
	}

	@Override
	protected void doSetObject(NPoint3F value) {
		setFloat(Float.SIZE / Byte.SIZE * 0, value.x);
		setFloat(Float.SIZE / Byte.SIZE * 1, value.y);
		setFloat(Float.SIZE / Byte.SIZE * 2, value.z);
	}
}
