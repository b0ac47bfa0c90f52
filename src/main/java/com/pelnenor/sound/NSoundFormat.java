/*
 * Sample format ints for sound, with ready-made constants built from the bit layout described on
 * NSampleFormat. Loading the class binds its type native to the NMedia library and registers the
 * class with NTypeMap as an int-backed type.
 */
package com.pelnenor.sound;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.pelnenor.media.NSampleFormat;
import com.sun.jna.Native;

/**
 * A sound sample format: the channel count, channel format and bits per channel of a sample
 * format, with pixel type 0.
 */
public final class NSoundFormat extends NSampleFormat {

	static {
		Native.register(NSoundFormat.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addIntType(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NSoundFormatTypeOf(rhValue);
			}
		}, NSoundFormat.class);
	}

	private static native int NSoundFormatTypeOf(HNObjectByReference rhValue);

	/**
	 * Bits 12-15 give 1 channel, bits 16-19 give 0 (unsigned) and bits 20-23 give log2 3, so 8
	 * bits per channel.
	 */
	public static final NSoundFormat MONO_8U = new NSoundFormat(0x00301000);

	public static final NSoundFormat MONO_16S = new NSoundFormat(0x00411000);

	public static final NSoundFormat STEREO_16S = new NSoundFormat(0x00412000);

	/**
	 * Channel count 1, channel format 2 (floating point) and log2 5, so 32 bits per channel.
	 * STEREO_16S above differs from MONO_16S only in its channel count of 2.
	 */
	public static final NSoundFormat MONO_32F = new NSoundFormat(0x00521000);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSoundFormatTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public NSoundFormat(int value) {
		super(value);
	}
}
