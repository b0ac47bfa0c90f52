package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Handle of a native UTF-8 string, freed with NTypes.free.
 */
public class HNString extends PointerType {

	/**
	 * JNA needs a public no-argument constructor to build handles from native values.
	 */
	public HNString() {
	}

	public HNString(Pointer p) {
		super(p);
	}
}
