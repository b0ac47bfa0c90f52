/*
 * A zeroed size_t slot; getValue reads 8 bytes as a long, or masks 4 bytes so 0xFFFFFFFF gives
 * 4294967295, not -1.
 */
package com.pelnenor.jna.ptr;

import com.pelnenor.jna.NativeSize;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByReference;

public class NativeSizeByReference extends ByReference {

	public NativeSizeByReference() {
		super(Native.SIZE_T_SIZE);
		getPointer().clear(Native.SIZE_T_SIZE);
	}

	public NativeSize getValue() {
		return new NativeSize(Native.SIZE_T_SIZE == 8 ? getPointer().getLong(0) : getPointer().getInt(0) & 0xFFFFFFFFL);
	}
}
