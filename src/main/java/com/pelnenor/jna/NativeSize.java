/*
 * A JNA integer sized to the platform's size_t, 4 or 8 bytes, treated as unsigned.
 */
package com.pelnenor.jna;

import com.sun.jna.IntegerType;
import com.sun.jna.Native;

/**
 * Native size_t.
 */
public class NativeSize extends IntegerType {

	private static final long serialVersionUID = 1L;

	public NativeSize() {
		this(0);
	}

	public NativeSize(long value) {
		super(Native.SIZE_T_SIZE, value, true);
	}
}
