package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * A native stream that the host hands in, read or written by the natives that take it.
 */
public final class NStream extends NObject {

	static {
		Native.register(NStream.class, NCore.NATIVE_LIBRARY);
		// Registered so handles of this native type wrap as NStream when natives give them out.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NStreamTypeOf(rhValue);
			}
		}, NStream.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NStream(handle, false);
			}
		});
	}

	private static native int NStreamTypeOf(HNObjectByReference rhValue);

	/**
	 * Private: instances come only from handles, never from Java.
	 */
	private NStream(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
