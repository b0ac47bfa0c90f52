package com.pelnenor.images;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;
import com.sun.jna.ptr.FloatByReference;
import com.sun.jna.ptr.ShortByReference;

/**
 * Image information for WSQ format.
 */
public final class WSQInfo extends NImageInfo {

	/**
	 * Default bit rate value.
	 */
	public static final float DEFAULT_BIT_RATE = 0.75f;
	/**
	 * These codes are the values getImplementationNumber() can be compared against. All of them
	 * fit in 16 bits, so they match its unsigned result.
	 */
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_WIN32_X86_LEGACY = 10150;
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_WIN64_X64_LEGACY = 10151;
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_WIN32_X86 = 10158;
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_WIN64_X64 = 10157;
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_DEBIAN_I386_LEGACY = 10152;
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_DEBIAN_AMD64_LEGACY = 10153;
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_LINUX_I386 = 10160;
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_LINUX_AMD64 = 10159;
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_LINUX_ARM = 10166;
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_LINUX_ARM64 = 10165;
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_MACOSX_INTEL_LEGACY = 10154;
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_MACOSX_INTEL64_LEGACY = 10155;
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_MACOSX_POWERPC_LEGACY = 10156;
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_MACOSX_INTEL64 = 10163;
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_ANDROID_ARM = 10161;
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_ANDROID_ARM64 = 10162;
	public static final int IMPLEMENTATION_NEUROTECHNOLOGY_IOS_ARM64 = 10164;

	/**
	 * <p>
	 * Recovers corrupt WSQ image files by checking Huffman codings headers and restoring them if
	 * needed. If image is recovered, here is one item per recovered header containing following
	 * information:
	 * <ul>
	 * <li>Index of a Table containing Huffman coding being patched.</li>
	 * <li>Index of a part in a table containing Huffman coding being patched.</li>
	 * <li>Index of a MCU being processed before Huffman coding patch operation.</li>
	 * </ul>
	 * </p>
	 * <p>
	 * <b>Note:</b> If you plan on recovering corrupt image, failure to load (using
	 * <code>NImage.FromFile()</code> or <code>NImage.FromMemory()</code>) should not be handled as
	 * failure, so it is recommended to wrap it with try/catch block.
	 * </p>
	 */
	public static final int RECOVER_CORRUPT_FILE = 0x00100000;

	/**
	 * Bound to the native library by Native.register in the static block below, like every other
	 * private native method in this class.
	 */
	private static native int WsqInfoTypeOf(HNObjectByReference rhValue);

	static {
		// This has to run before any native method here is called. Putting it in the static
		// initializer guarantees that, because the class is initialized before any method of it
		// runs.
		Native.register(WSQInfo.class, NMedia.NATIVE_LIBRARY);
		// Maps handles of this native type to WSQInfo wrappers built through the private
		// constructor.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return WsqInfoTypeOf(rhValue);
			}
		}, WSQInfo.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new WSQInfo(handle, false);
			}
		}, NISTCom.class);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		// If fromHandle throws, hValue is still set and the finally block releases the handle.
		// On success it is cleared first, so ownership passes to the returned NType and the handle
		// is never released twice.
		NResult.check(WsqInfoTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private WSQInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int WsqInfoGetBitRate(HNObject handle, FloatByReference rValue);

	public float getBitRate() {
		FloatByReference rValue = new FloatByReference();
		NResult.check(WsqInfoGetBitRate(getHandle(), rValue));
		return rValue.getValue();
	}

	private static native int WsqInfoSetBitRate(HNObject handle, float value);

	public void setBitRate(float value) {
		NResult.check(WsqInfoSetBitRate(getHandle(), value));
	}

	private static native int WsqInfoGetImplementationNumber(HNObject handle, ShortByReference rValue);

	public int getImplementationNumber() {
		ShortByReference rValue = new ShortByReference();
		NResult.check(WsqInfoGetImplementationNumber(getHandle(), rValue));
		// The native value is a 16-bit short. Masking it stops sign extension, so a raw short of
		// -1 comes back as 65535, not -1.
		return rValue.getValue() & 0xFFFF;
	}

	private static native int WsqInfoHasNistCom(HNObject handle, BooleanByReference rValue);

	public boolean hasNISTCom() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(WsqInfoHasNistCom(getHandle(), rValue));
		return rValue.getValue();
	}

	private static native int WsqInfoSetHasNistCom(HNObject handle, boolean value);

	public void setHasNISTCom(boolean value) {
		NResult.check(WsqInfoSetHasNistCom(getHandle(), value));
	}

	private static native int WsqInfoGetNistCom(HNObject handle, HNObjectByReference rhValue);

	public NISTCom getNISTCom() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(WsqInfoGetNistCom(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Same handoff as in nativeTypeOf. The handle is unreferenced only when wrapping it as
			// NISTCom fails.
			NISTCom value = fromHandle(hValue, true, true, NISTCom.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

}
