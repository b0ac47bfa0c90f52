/*
 * Enum of the four BER tag classes, each carrying the 0 to 3 value of the tag's two class bits,
 * with a map back from those values. Its type native is bound to the NMedia library when the class
 * loads, and the enum is then registered with NTypeMap.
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
 * Classes of a BER tag (X.690): the top two bits of its first byte.
 */
public enum BERTagClass implements NEnum {
	UNIVERSAL(0),
	APPLICATION(1),
	CONTEXT_SPECIFIC(2),
	PRIVATE(3);

	private static native int BerTagClassTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(BerTagClassTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static BERTagClass get(int value) {
		// A caller holding the first tag byte 0x61 passes 0x61 >> 6 = 1, which gives APPLICATION.
		// Values outside 0 to 3 throw IllegalArgumentException.
		return NTypes.getEnum(value, LOOKUP);
	}

	private static final Map<Integer, BERTagClass> LOOKUP = NTypes.getEnumMap(BERTagClass.class);

	static {
		Native.register(BERTagClass.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return BerTagClassTypeOf(rhValue);
			}
		}, BERTagClass.class);
	}

	private final int value;

	private BERTagClass(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
