package com.pelnenor.jna.ptr;

import com.sun.jna.ptr.ByReference;

/**
 * A native boolean, an int that is not 0 when true.
 */
public class BooleanByReference extends ByReference {

	public BooleanByReference() {
		super(4);
		// Starts false, so a call that leaves it untouched reads false.
		getPointer().setInt(0, 0);
	}

	public boolean getValue() {
		return getPointer().getInt(0) != 0;
	}
}
