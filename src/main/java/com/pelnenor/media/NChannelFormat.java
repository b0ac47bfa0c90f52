/*
 * Enum of channel formats in which each constant carries the int that the natives use; ints are
 * turned back into constants through a map built once at class load. Loading also binds the
 * class's type native to the NMedia library and registers the enum with NTypeMap.
 */
package com.pelnenor.media;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;

import java.util.Map;

/**
 * The format of a sample's channels: bits 16-19 of a sample format.
 */
public enum NChannelFormat implements NEnum {
	UNSIGNED(0),
	SIGNED(1),
	FLOATING_POINT(2);

	private static native int NChannelFormatTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NChannelFormatTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NChannelFormat get(int value) {
		return NTypes.getEnum(value, LOOKUP);
	}

	/**
	 * Static initialisers run in text order, so this map is filled after the constants exist and
	 * before the static block below. For example, get(2) gives FLOATING_POINT and get(3) throws
	 * IllegalArgumentException.
	 */
	private static final Map<Integer, NChannelFormat> LOOKUP = NTypes.getEnumMap(NChannelFormat.class);

	static {
		Native.register(NChannelFormat.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NChannelFormatTypeOf(rhValue);
			}
		}, NChannelFormat.class);
	}

	private final int value;

	private NChannelFormat(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
