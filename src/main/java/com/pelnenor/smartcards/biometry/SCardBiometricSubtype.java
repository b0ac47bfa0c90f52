/*
 * Enum of the biometric subtypes used in a biometric information template; each constant carries
 * the int used by the natives. Loading the class binds its type native to the NMedia library and
 * registers the enum with NTypeMap. The static LOOKUP map lets get turn a native int back into a
 * constant.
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
 * Biometric subtypes of a biometric information template.
 */
public enum SCardBiometricSubtype implements NEnum {
	;

	private static native int SCardBiometricSubtypeTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SCardBiometricSubtypeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// fromHandle takes the handle and the local is then cleared, so unref in the finally
			// block releases the handle only when fromHandle threw.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static SCardBiometricSubtype get(int value) {
		return NTypes.getEnum(value, LOOKUP);
	}

	private static final Map<Integer, SCardBiometricSubtype> LOOKUP = NTypes.getEnumMap(SCardBiometricSubtype.class);

	static {
		Native.register(SCardBiometricSubtype.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return SCardBiometricSubtypeTypeOf(rhValue);
			}
		}, SCardBiometricSubtype.class);
	}

	private final int value;

	private SCardBiometricSubtype(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
