/*
 * Holds one pointer-sized slot that a native call fills with an object handle; it starts null, and
 * getValue turns null into a null HNObject.
 */
package com.pelnenor.jna.ptr;

import com.pelnenor.jna.HNObject;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;

public class HNObjectByReference extends ByReference {

	public HNObjectByReference() {
		super(Native.POINTER_SIZE);
		getPointer().setPointer(0, null);
	}

	public HNObject getValue() {
		Pointer p = getPointer().getPointer(0);
		return p == null ? null : new HNObject(p);
	}
}
