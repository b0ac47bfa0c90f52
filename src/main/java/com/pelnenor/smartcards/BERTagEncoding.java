/*
 * Enum of the two BER tag encodings, primitive and constructed, each with the int value used by
 * the natives and a reverse map. Class loading binds the type native to the NMedia library and
 * registers the enum with NTypeMap.
 */
package com.pelnenor.smartcards;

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
 * Encodings of a BER tag (X.690): bit 6 of its first byte.
 */
public enum BERTagEncoding implements NEnum {
	PRIMITIVE(0),
	CONSTRUCTED(1);

	private static native int BerTagEncodingTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(BerTagEncodingTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static BERTagEncoding get(int value) {
		// A caller holding the first tag byte 0x30 passes (0x30 >> 5) & 1 = 1, giving CONSTRUCTED.
		// Anything other than 0 or 1 throws IllegalArgumentException.
		return NTypes.getEnum(value, LOOKUP);
	}

	private static final Map<Integer, BERTagEncoding> LOOKUP = NTypes.getEnumMap(BERTagEncoding.class);

	static {
		Native.register(BERTagEncoding.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return BerTagEncodingTypeOf(rhValue);
			}
		}, BERTagEncoding.class);
	}

	private final int value;

	private BERTagEncoding(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
