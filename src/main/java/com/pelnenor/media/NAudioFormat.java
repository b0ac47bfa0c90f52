/*
 * Java wrapper for a native audio format object. Loading the class binds its natives to the NMedia
 * library. It then records with NTypeMap how to fetch the native type and how to wrap a handle in
 * this class. Each getter reads one property of the wrapped object through an out parameter, after
 * the native's status code has gone through NResult.check.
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
import com.sun.jna.ptr.IntByReference;

/**
 * An audio format.
 */
public final class NAudioFormat extends NMediaFormat {

	private static native int NAudioFormatTypeOf(HNObjectByReference rhValue);

	static {
		// Binds each native method declared here to the NMedia library function of the same name,
		// using JNA direct mapping.
		Native.register(NAudioFormat.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NAudioFormatTypeOf(rhValue);
			}
		}, NAudioFormat.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NAudioFormat(handle, false);
			}
		});
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NAudioFormatTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// The local is cleared once fromHandle has taken the handle, so the finally block
			// passes it to unref only if fromHandle threw.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private NAudioFormat(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NAudioFormatGetSampleRate(HNObject hAudioFormat, IntByReference rValue);

	private static native int NAudioFormatGetChannelCount(HNObject hAudioFormat, IntByReference rValue);

	private static native int NAudioFormatGetBitsPerChannel(HNObject hAudioFormat, IntByReference rValue);

	private static native int NAudioFormatIsFloat(HNObject hAudioFormat, IntByReference rValue);

	/**
	 * @return Samples per second.
	 */
	public int getSampleRate() {
		IntByReference rValue = new IntByReference();
		NResult.check(NAudioFormatGetSampleRate(getHandle(), rValue));
		return rValue.getValue();
	}

	public int getChannelCount() {
		IntByReference rValue = new IntByReference();
		NResult.check(NAudioFormatGetChannelCount(getHandle(), rValue));
		return rValue.getValue();
	}

	public int getBitsPerChannel() {
		IntByReference rValue = new IntByReference();
		NResult.check(NAudioFormatGetBitsPerChannel(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * @return Whether samples are IEEE floating point, rather than integer PCM.
	 */
	public boolean isFloat() {
		IntByReference rValue = new IntByReference();
		NResult.check(NAudioFormatIsFloat(getHandle(), rValue));
		// Any nonzero int from the native counts as true.
		return rValue.getValue() != 0;
	}
}
