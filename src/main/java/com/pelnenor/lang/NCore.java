package com.pelnenor.lang;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * The core native library: its name, the native type callback and the free of native memory
 * that a call gave out.
 */
public final class NCore {

	public static final String NATIVE_LIBRARY = "NCore";

	/**
	 * Gives out a new reference to a native type through rhValue.
	 */
	public interface NativeTypeOf {
		/**
		 * Returns a result code; the caller releases the reference given out.
		 */
		int typeOf(HNObjectByReference rhValue);
	}

	static {
		Native.register(NCore.class, NATIVE_LIBRARY);
	}

	private static native void NFree(Pointer ptr);

	/**
	 * For memory given out by a native call, as with handle arrays.
	 */
	public static void free(Pointer ptr) {
		NFree(ptr);
	}

	private NCore() {
	}
}
