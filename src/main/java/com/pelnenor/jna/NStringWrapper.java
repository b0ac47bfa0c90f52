package com.pelnenor.jna;

import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.nio.charset.StandardCharsets;

/**
 * A native copy of a Java string for the length of a call; a null string is a null handle.
 */
public final class NStringWrapper {

	static {
		Native.register(NStringWrapper.class, NCore.NATIVE_LIBRARY);
	}

	private static native int NStringCreate(byte[] value, NativeSize length, HNStringByReference rhValue);

	private HNString handle;

	public NStringWrapper(String value) {
		// A null string makes no native call and leaves the handle null.
		if (value != null) {
			// Length is the UTF-8 byte count, not the char count: "é" takes two bytes.
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			HNStringByReference rhValue = new HNStringByReference();
			NResult.check(NStringCreate(bytes, new NativeSize(bytes.length), rhValue));
			handle = rhValue.getValue();
		}
	}

	public HNString getHandle() {
		return handle;
	}

	public void dispose() {
		NTypes.free(handle);
		// Cleared so getHandle returns null after dispose.
		handle = null;
	}
}
