/*
 * Binds the native interpolation-mode enum to Java. The static initializer registers the natives
 * of the media library and gives NTypeMap the type callback. nativeTypeOf returns the native type
 * as a claimed NType, and get looks a constant up by its native int through LOOKUP.
 */
package com.pelnenor.geometry;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

import java.util.Map;

/**
 * Interpolation modes of geometric transforms.
 */
public enum NInterpolationMode implements NEnum {
	/**
	 * No constants are declared, so LOOKUP has no entries.
	 */
	;

	private static native int NInterpolationModeTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NInterpolationModeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// The NType takes over the reference; clearing hValue stops the finally from releasing
			// it, while an exception leaves hValue set so the reference is released.
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NInterpolationMode get(int value) {
		return NTypes.getEnum(value, LOOKUP);
	}

	private static final Map<Integer, NInterpolationMode> LOOKUP = NTypes.getEnumMap(NInterpolationMode.class);

	static {
		// addEnum passes no factory, so NTypeMap.find never wraps handles with this entry.
		Native.register(NInterpolationMode.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NInterpolationModeTypeOf(rhValue);
			}
		}, NInterpolationMode.class);
	}

	private final int value;

	private NInterpolationMode(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
