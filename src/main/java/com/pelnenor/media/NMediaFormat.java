/*
 * Base wrapper for native media format objects, with NAudioFormat as a subclass. Loading the class
 * binds its type native to the NMedia library. It then registers with NTypeMap a type callback and
 * a factory that wraps handles as plain NMediaFormat, passing NAudioFormat.class alongside them.
 */
package com.pelnenor.media;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

/**
 * The format of one kind of media that a media source gives.
 */
public class NMediaFormat extends NObject {

	private static native int NMediaFormatTypeOf(HNObjectByReference rhValue);

	static {
		Native.register(NMediaFormat.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NMediaFormatTypeOf(rhValue);
			}
		}, NMediaFormat.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NMediaFormat(handle, false);
			}
		}, NAudioFormat.class);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMediaFormatTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Protected so that subclasses such as NAudioFormat can pass their handle and claimHandle flag
	 * through to NObject.
	 */
	protected NMediaFormat(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
