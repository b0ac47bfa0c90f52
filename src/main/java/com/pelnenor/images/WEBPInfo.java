/*
 * Exposes the lossless flag, quality, method and preset of a native WebP info object, each getter
 * or setter forwarding the object's handle to one native function and checking the returned
 * status. The static initializer binds the natives and registers a factory with the type map.
 * Since the constructor is private, that factory, which builds instances with claimHandle false,
 * is the only way shown here to create one.
 */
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
import com.sun.jna.ptr.IntByReference;

public final class WEBPInfo extends NImageInfo {

	static {
		Native.register(WEBPInfo.class, NMedia.NATIVE_LIBRARY);
		// Pairs the native type lookup with a factory, so handles of this native type are wrapped
		// as WEBPInfo; the empty class array lists no associated classes.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return WebPInfoTypeOf(rhValue);
			}
		}, WEBPInfo.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// Wraps a handle supplied through the type map, passing claimHandle as false.
				return new WEBPInfo(handle, false);
			}
		}, new Class[0]);
	}

	private static native int WebPInfoTypeOf(HNObjectByReference rhValue);

	private static native int WebPInfoIsLossless(HNObject handle, BooleanByReference rValue);

	private static native int WebPInfoSetLossless(HNObject handle, boolean value);

	private static native int WebPInfoGetQuality(HNObject handle, FloatByReference rValue);

	private static native int WebPInfoSetQuality(HNObject handle, float value);

	private static native int WebPInfoGetMethod(HNObject handle, IntByReference rValue);

	private static native int WebPInfoSetMethod(HNObject handle, int value);

	private static native int WebPInfoGetPreset(HNObject handle, IntByReference rValue);

	private static native int WebPInfoSetPreset(HNObject handle, int value);

	// ===========================================================
	// Public static field
	// ===========================================================

	public static final float DEFAULT_QUALITY = 75F;

	public static final float DEFAULT_METHOD = 4F;

	// ===========================================================
	// Public static method
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(WebPInfoTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// As in NPixelFormat.nativeTypeOf, clearing hValue leaves the handle to the returned
			// NType, so the unref in finally applies only when fromHandle threw.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	// ===========================================================
	// Constructor
	// ===========================================================

	private WEBPInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	// ===========================================================
	// Public method
	// ===========================================================

	public boolean isLossless() {
		BooleanByReference rValue = new BooleanByReference();
		// Getters read their out-parameter only after the status check, so a failed call never
		// returns the by-reference object's initial value.
		NResult.check(WebPInfoIsLossless(getHandle(), rValue));
		return rValue.getValue();
	}

	public void setLossless(boolean value) {
		// Setters make no check in Java; the returned status is the only way a rejected value can
		// surface.
		NResult.check(WebPInfoSetLossless(getHandle(), value));
	}

	public float getQuality() {
		FloatByReference rValue = new FloatByReference();
		NResult.check(WebPInfoGetQuality(getHandle(), rValue));
		return rValue.getValue();
	}

	public void setQuality(float value) {
		NResult.check(WebPInfoSetQuality(getHandle(), value));
	}

	public int getMethod() {
		IntByReference rValue = new IntByReference();
		NResult.check(WebPInfoGetMethod(getHandle(), rValue));
		return rValue.getValue();
	}

	public void setMethod(int value) {
		NResult.check(WebPInfoSetMethod(getHandle(), value));
	}

	public int getPreset() {
		IntByReference rValue = new IntByReference();
		NResult.check(WebPInfoGetPreset(getHandle(), rValue));
		return rValue.getValue();
	}

	public void setPreset(int value) {
		NResult.check(WebPInfoSetPreset(getHandle(), value));
	}

}
