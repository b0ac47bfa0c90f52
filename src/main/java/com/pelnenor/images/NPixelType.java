/*
 * Binds the native pixel-type enum to Java, with GRAYSCALE as 1 and RGB as 3. get maps a native
 * int to its constant through LOOKUP. nativeTypeOf returns the native type as a claimed NType, and
 * the static initializer binds the natives of the media library.
 */
package com.pelnenor.images;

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
 * The pixel type of a pixel format: bits 0-7 of the format.
 */
public enum NPixelType implements NEnum {
	GRAYSCALE(1),
	RGB(3);

	private static native int NPixelTypeTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPixelTypeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NPixelType get(int value) {
		return NTypes.getEnum(value, LOOKUP);
	}

	/**
	 * Built after the constants exist, since an enum's constants are initialized before its other
	 * static fields, so the map sees both values.
	 */
	private static final Map<Integer, NPixelType> LOOKUP = NTypes.getEnumMap(NPixelType.class);

	static {
		Native.register(NPixelType.class, NMedia.NATIVE_LIBRARY);
		// No factory is given, so NTypeMap.find passes this entry by when wrapping handles.
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NPixelTypeTypeOf(rhValue);
			}
		}, NPixelType.class);
	}

	private final int value;

	private NPixelType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
