/*
 * Wraps an encoded int pixel format as a value object and hands every query and transformation of
 * it to the native media library. The static initializer binds the native functions with JNA and
 * registers the class in the int type map. Class initialization runs it before any native method
 * here can be reached. Derivation methods such as getIndexed or getWithExtraChannel return a new
 * instance and never assign this one's value. Most native calls return a status code that
 * NResult.check inspects before the out-parameter holding the real result is read.
 */
package com.pelnenor.images;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NChannelFormat;
import com.pelnenor.media.NExtraChannel;
import com.pelnenor.media.NMedia;
import com.pelnenor.media.NSampleFormat;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

public final class NPixelFormat extends NSampleFormat {

	static {
		// Binds each private static native method of this class to the media library; every native
		// call below depends on this having run.
		Native.register(NPixelFormat.class, NMedia.NATIVE_LIBRARY);
		// Registers NPixelFormat as an int-valued type, resolving its native type through
		// NPixelFormatTypeOf and listing NPixelType as an associated class.
		NTypeMap.addIntType(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NPixelFormatTypeOf(rhValue);
			}
		}, NPixelFormat.class, new Class[] {NPixelType.class});
	}

	/**
	 * Natives with a by-reference last argument return a status code and write their result
	 * through it; IsValid, GetPixelType, GetBitsPerPixel and GetBytesPerPixel return their result
	 * directly with no status.
	 */
	private static native int NPixelFormatTypeOf(HNObjectByReference rhValue);

	private static native int NPixelFormatCalcRowSize(int bitsPerPixel, int length, NativeSize alignment, NativeSizeByReference rValue);

	private static native int NPixelFormatCreate(int pixelType, int extraChannel, int channelCount, int channelFormat, int bitsPerChannel, int bitsPerIndex, boolean isSeparated, IntByReference rValue);

	private static native boolean NPixelFormatIsValid(int value);

	private static native int NPixelFormatGetIndexed(int value, int bitsPerIndex, IntByReference rValue);

	private static native int NPixelFormatGetNonIndexed(int value, IntByReference rValue);

	private static native int NPixelFormatGetSeparated(int value, IntByReference rValue);

	private static native int NPixelFormatGetNonSeparated(int value, IntByReference rValue);

	private static native int NPixelFormatGetWithExtraChannel(int value, int extraChannel, IntByReference rValue);

	private static native int NPixelFormatGetRowSize(int value, int length, NativeSize alignment, NativeSizeByReference rValue);

	private static native int NPixelFormatGetPaletteSize(int value, int length, NativeSizeByReference rValue);

	private static native int NPixelFormatToStringN(int value, HNString format, HNStringByReference rhValue);

	private static native int NPixelFormatGetPixelType(int value);

	private static native int NPixelFormatGetBitsPerPixel(int value);

	private static native NativeSize NPixelFormatGetBytesPerPixel(int value);

	// ===========================================================
	// Public static fields
	// ===========================================================

	public static final NPixelFormat UNDEFINED = new NPixelFormat(0);

	/**
	 * Each predefined format wraps a fixed encoded value through the int constructor, so building
	 * these constants makes no native call.
	 */
	public static final NPixelFormat GRAYSCALE_1U = new NPixelFormat(0x00001001);

	public static final NPixelFormat GRAYSCALE_2U = new NPixelFormat(0x00101001);

	public static final NPixelFormat GRAYSCALE_4U = new NPixelFormat(0x00201001);

	public static final NPixelFormat GRAYSCALE_8U = new NPixelFormat(0x00301001);

	public static final NPixelFormat GRAYSCALE_8S = new NPixelFormat(0x00311001);

	public static final NPixelFormat GRAYSCALE_A_8U = new NPixelFormat(0x00302101);

	public static final NPixelFormat GRAYSCALE_A_8S = new NPixelFormat(0x00312101);

	public static final NPixelFormat GRAYSCALE_PA_8U = new NPixelFormat(0x00302201);

	public static final NPixelFormat GRAYSCALE_PA_8S = new NPixelFormat(0x00312201);

	public static final NPixelFormat GRAYSCALE_16U = new NPixelFormat(0x00401001);

	public static final NPixelFormat GRAYSCALE_16S = new NPixelFormat(0x00411001);

	public static final NPixelFormat GRAYSCALE_A_16U = new NPixelFormat(0x00402101);

	public static final NPixelFormat GRAYSCALE_A_16S = new NPixelFormat(0x00412101);

	public static final NPixelFormat GRAYSCALE_PA_16U = new NPixelFormat(0x00402201);

	public static final NPixelFormat GRAYSCALE_PA_16S = new NPixelFormat(0x00412201);

	public static final NPixelFormat GRAYSCALE_32U = new NPixelFormat(0x00501001);

	public static final NPixelFormat GRAYSCALE_32S = new NPixelFormat(0x00511001);

	public static final NPixelFormat GRAYSCALE_A_32U = new NPixelFormat(0x00502101);

	public static final NPixelFormat GRAYSCALE_A_32S = new NPixelFormat(0x00512101);

	public static final NPixelFormat GRAYSCALE_PA_32U = new NPixelFormat(0x00502201);

	public static final NPixelFormat GRAYSCALE_PA_32S = new NPixelFormat(0x00512201);

	public static final NPixelFormat GRAYSCALE_64U = new NPixelFormat(0x00601001);

	public static final NPixelFormat GRAYSCALE_64S = new NPixelFormat(0x00611001);

	public static final NPixelFormat GRAYSCALE_A_64U = new NPixelFormat(0x00602101);

	public static final NPixelFormat GRAYSCALE_A_64S = new NPixelFormat(0x00612101);

	public static final NPixelFormat GRAYSCALE_PA_64U = new NPixelFormat(0x00602201);

	public static final NPixelFormat GRAYSCALE_PA_64S = new NPixelFormat(0x00612201);

	public static final NPixelFormat GRAYSCALE_32F = new NPixelFormat(0x00521001);

	public static final NPixelFormat GRAYSCALE_A_32F = new NPixelFormat(0x00522101);

	public static final NPixelFormat GRAYSCALE_PA_32F = new NPixelFormat(0x00522201);

	public static final NPixelFormat GRAYSCALE_64F = new NPixelFormat(0x00621001);

	public static final NPixelFormat GRAYSCALE_A_64F = new NPixelFormat(0x00622101);

	public static final NPixelFormat GRAYSCALE_PA_64F = new NPixelFormat(0x00622201);

	public static final NPixelFormat RGB_8U = new NPixelFormat(0x00303003);

	public static final NPixelFormat RGB_8S = new NPixelFormat(0x00313003);

	public static final NPixelFormat RGB_A_8U = new NPixelFormat(0x00304103);

	public static final NPixelFormat RGB_A_8S = new NPixelFormat(0x00314103);

	public static final NPixelFormat RGB_PA_8U = new NPixelFormat(0x00304203);

	public static final NPixelFormat RGB_PA_8S = new NPixelFormat(0x00314203);

	public static final NPixelFormat RGB_16U = new NPixelFormat(0x00403003);

	public static final NPixelFormat RGB_16S = new NPixelFormat(0x00413003);

	public static final NPixelFormat RGB_A_16U = new NPixelFormat(0x00404103);

	public static final NPixelFormat RGB_A_16S = new NPixelFormat(0x00414103);

	public static final NPixelFormat RGB_PA_16U = new NPixelFormat(0x00404203);

	public static final NPixelFormat RGB_PA_16S = new NPixelFormat(0x00414203);

	public static final NPixelFormat RGB_32U = new NPixelFormat(0x00503003);

	public static final NPixelFormat RGB_32S = new NPixelFormat(0x00513003);

	public static final NPixelFormat RGB_A_32U = new NPixelFormat(0x00504103);

	public static final NPixelFormat RGB_A_32S = new NPixelFormat(0x00514103);

	public static final NPixelFormat RGB_PA_32U = new NPixelFormat(0x00504203);

	public static final NPixelFormat RGB_PA_32S = new NPixelFormat(0x00514203);

	public static final NPixelFormat RGB_64U = new NPixelFormat(0x00603003);

	public static final NPixelFormat RGB_64S = new NPixelFormat(0x00613003);

	public static final NPixelFormat RGB_A_64U = new NPixelFormat(0x00604103);

	public static final NPixelFormat RGB_A_64S = new NPixelFormat(0x00614103);

	public static final NPixelFormat RGB_PA_64U = new NPixelFormat(0x00604203);

	public static final NPixelFormat RGB_PA_64S = new NPixelFormat(0x00614203);

	public static final NPixelFormat RGB_32F = new NPixelFormat(0x00523003);

	public static final NPixelFormat RGB_A_32F = new NPixelFormat(0x00524103);

	public static final NPixelFormat RGB_PA_32F = new NPixelFormat(0x00524203);

	public static final NPixelFormat RGB_64F = new NPixelFormat(0x00623003);

	public static final NPixelFormat RGB_A_64F = new NPixelFormat(0x00624103);

	public static final NPixelFormat RGB_PA_64F = new NPixelFormat(0x00624203);

	public static final NPixelFormat RGB_8U_INDEXED_1 = new NPixelFormat(0x01303003);

	public static final NPixelFormat RGB_8U_INDEXED_2 = new NPixelFormat(0x02303003);

	public static final NPixelFormat RGB_8U_INDEXED_4 = new NPixelFormat(0x03303003);

	public static final NPixelFormat RGB_8U_INDEXED_8 = new NPixelFormat(0x04303003);

	public static final NPixelFormat RGB_A_8U_INDEXED_1 = new NPixelFormat(0x01304103);

	public static final NPixelFormat RGB_A_8U_INDEXED_2 = new NPixelFormat(0x02304103);

	public static final NPixelFormat RGB_A_8U_INDEXED_4 = new NPixelFormat(0x03304103);

	public static final NPixelFormat RGB_A_8U_INDEXED_8 = new NPixelFormat(0x04304103);

	// ===========================================================
	// Public static method
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		// The status is checked before the handle is read, so a failed lookup never reaches
		// fromHandle.
		NResult.check(NPixelFormatTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Clearing the local hands ownership of the handle to the returned wrapper, so the
			// finally block unrefs the handle only when fromHandle threw.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static int calcRowSize(int bitsPerPixel, int length, int alignment) {
		// The check runs before the value is converted to NativeSize, so the native call only sees
		// alignments of zero or more.
		if (alignment < 0) {
			throw new IllegalArgumentException("alignment is less than zero");
		}
		NativeSizeByReference rValue = new NativeSizeByReference();
		NResult.check(NPixelFormatCalcRowSize(bitsPerPixel, length, new NativeSize(alignment), rValue));
		// intValue narrows the native size; rows beyond Integer.MAX_VALUE bytes need
		// calcRowLongSize, which reads the same native result as a long.
		return rValue.getValue().intValue();
	}

	public static long calcRowLongSize(int bitsPerPixel, int length, int alignment) {
		if (alignment < 0) {
			throw new IllegalArgumentException("alignment is less than zero");
		}
		NativeSizeByReference rValue = new NativeSizeByReference();
		NResult.check(NPixelFormatCalcRowSize(bitsPerPixel, length, new NativeSize(alignment), rValue));
		// Identical to calcRowSize except for the widening read, so both agree whenever the size
		// fits in an int.
		return rValue.getValue().longValue();
	}

	public static int calcRowSize(int bitsPerPixel, int length) {
		// Alignment 1 is the default that both overloads without an alignment argument pass on.
		return calcRowSize(bitsPerPixel, length, 1);
	}

	public static long calcRowLongSize(int bitsPerPixel, int length) {
		return calcRowLongSize(bitsPerPixel, length, 1);
	}

	// ===========================================================
	// Constructors
	// ===========================================================

	public NPixelFormat(int value) {
		// Stores the encoded value as given without any check; isValid is the way to test it
		// afterwards.
		super(value);
	}

	public NPixelFormat(NPixelType pixelType, NExtraChannel extraChannel, int channelCount, NChannelFormat channelFormat, int bitsPerChannel, int bitsPerIndex, boolean isSeparated) {
		IntByReference rValue = new IntByReference();
		// The three enum arguments are unwrapped with getValue, so passing null for any of them
		// throws NullPointerException before the native call.
		NResult.check(NPixelFormatCreate(pixelType.getValue(), extraChannel.getValue(), channelCount, channelFormat.getValue(), bitsPerChannel, bitsPerIndex, isSeparated, rValue));
		// The inherited value field is assigned only after the status check on the create call.
		value = rValue.getValue();
	}

	// ===========================================================
	// Public methods
	// ===========================================================

	public NPixelFormat getIndexed(int bitsPerIndex) {
		IntByReference rValue = new IntByReference();
		// The derived format comes back as a new instance built from the native result, leaving
		// this format's value unchanged; the other get methods below follow the same pattern.
		NResult.check(NPixelFormatGetIndexed(value, bitsPerIndex, rValue));
		return new NPixelFormat(rValue.getValue());
	}

	public NPixelFormat getNonIndexed() {
		IntByReference rValue = new IntByReference();
		NResult.check(NPixelFormatGetNonIndexed(value, rValue));
		return new NPixelFormat(rValue.getValue());
	}

	public NPixelFormat getSeparated() {
		IntByReference rValue = new IntByReference();
		NResult.check(NPixelFormatGetSeparated(value, rValue));
		return new NPixelFormat(rValue.getValue());
	}

	public NPixelFormat getNonSeparated() {
		IntByReference rValue = new IntByReference();
		NResult.check(NPixelFormatGetNonSeparated(value, rValue));
		return new NPixelFormat(rValue.getValue());
	}

	public NPixelFormat getWithExtraChannel(NExtraChannel extraChannel) {
		IntByReference rValue = new IntByReference();
		// extraChannel is unwrapped with getValue, so it must not be null.
		NResult.check(NPixelFormatGetWithExtraChannel(value, extraChannel.getValue(), rValue));
		return new NPixelFormat(rValue.getValue());
	}

	public int getRowSize(int length, int alignment) {
		NativeSizeByReference rValue = new NativeSizeByReference();
		// Same row-size computation as calcRowSize, but the bits per pixel come from this format's
		// own value; the int result is narrowed, so getRowLongSize serves sizes beyond int range.
		NResult.check(NPixelFormatGetRowSize(value, length, new NativeSize(alignment), rValue));
		return rValue.getValue().intValue();
	}

	public long getRowLongSize(int length, int alignment) {
		NativeSizeByReference rValue = new NativeSizeByReference();
		NResult.check(NPixelFormatGetRowSize(value, length, new NativeSize(alignment), rValue));
		return rValue.getValue().longValue();
	}

	public int getRowSize(int length) {
		// Delegates with alignment 1, matching the static two-argument overloads.
		return getRowSize(length, 1);
	}

	public long getRowLongSize(int length) {
		return getRowLongSize(length, 1);
	}

	public int getPaletteSize(int length) {
		NativeSizeByReference rValue = new NativeSizeByReference();
		NResult.check(NPixelFormatGetPaletteSize(value, length, rValue));
		// The palette size is read as an int only; unlike row size there is no long variant.
		return rValue.getValue().intValue();
	}

	public boolean isValid() {
		// Returns the native verdict directly; no status code is involved.
		return NPixelFormatIsValid(value);
	}

	public NPixelType getPixelType() {
		// Maps the native int to its NPixelType through NPixelType.get.
		return NPixelType.get(NPixelFormatGetPixelType(value));
	}

	public int getBitsPerPixel() {
		return NPixelFormatGetBitsPerPixel(value);
	}

	public int getBytesPerPixel() {
		// The native byte count arrives as NativeSize and is narrowed to int.
		return NPixelFormatGetBytesPerPixel(value).intValue();
	}

	@Override
	public final String toString() {
		// Delegates with a null format, so toString() and toString(null) give the same text.
		return toString(null);
	}

	public final String toString(String format) {
		// Wraps the Java format string as a native string handle; the outer finally disposes it
		// whether the native call or the conversion succeeds or throws.
		NStringWrapper f = new NStringWrapper(format);
		try {
			HNStringByReference rhValue = new HNStringByReference();
			NResult.check(NPixelFormatToStringN(value, f.getHandle(), rhValue));
			HNString hValue = rhValue.getValue();
			try {
				// Copies the native string into a Java String before the inner finally frees the
				// handle, so the text is read while the handle is still live.
				return NTypes.toString(hValue);
			} finally {
				NTypes.free(hValue);
			}
		} finally {
			f.dispose();
		}
	}

}
