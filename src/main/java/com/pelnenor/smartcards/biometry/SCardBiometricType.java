/*
 * Enum of biometric types in a biometric information template, each constant holding the native
 * int it stands for. On load the class binds its type native to the NMedia library and registers
 * itself with NTypeMap as an enum. Native ints are mapped back to constants through LOOKUP.
 */
package com.pelnenor.smartcards.biometry;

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
 * Biometric types of a biometric information template.
 */
public enum SCardBiometricType implements NEnum {
	;

	private static native int SCardBiometricTypeTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SCardBiometricTypeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static SCardBiometricType get(int value) {
		// Throws IllegalArgumentException for any int that no constant carries, rather than
		// returning null.
		return NTypes.getEnum(value, LOOKUP);
	}

	/**
	 * Filled from getEnumConstants after the constants are created and before the static block
	 * runs.
	 */
	private static final Map<Integer, SCardBiometricType> LOOKUP = NTypes.getEnumMap(SCardBiometricType.class);

	static {
		Native.register(SCardBiometricType.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return SCardBiometricTypeTypeOf(rhValue);
			}
		}, SCardBiometricType.class);
	}

	private final int value;

	private SCardBiometricType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
