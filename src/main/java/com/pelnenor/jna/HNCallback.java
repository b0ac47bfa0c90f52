package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Handle of a native callback.
 */
public class HNCallback extends PointerType {

	/**
	 * JNA needs a public no-argument constructor to build handles from native values.
	 */
	public HNCallback() {
	}

	public HNCallback(Pointer p) {
		super(p);
	}
}
