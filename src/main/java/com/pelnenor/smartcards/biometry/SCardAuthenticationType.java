/*
 * Enumerates three authentication types, each carrying the integer code that NSmartCardsBiometry
 * sends to and receives from native code. get maps a code back to a constant through a lookup map
 * built once from the enum. nativeTypeOf fetches the matching native type descriptor. Static setup
 * follows Java's initialization order: the constants exist first, then the lookup map, then native
 * binding and type registration.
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

public enum SCardAuthenticationType implements NEnum {

	/**
	 * getValue returns these numbers, not ordinals, and get maps them back, so editing a number
	 * changes the code exchanged with native code.
	 */
	COMPARISON_ON_CARD(0),
	WORK_SHARING_COMPARISON_ON_CARD(1),
	SYSTEM_ON_CARD(2);

	// ===========================================================
	// Native Methods
	// ===========================================================

	private static native int SCardAuthenticationTypeTypeOf(HNObjectByReference rhValue);

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SCardAuthenticationTypeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Once fromHandle succeeds the handle belongs to the wrapper; unref sees it only if
			// fromHandle throws.
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static SCardAuthenticationType get(int value) {
		// LOOKUP is filled during class initialization, before any caller can reach this method.
		return NTypes.getEnum(value, LOOKUP);
	}

	// ===========================================================
	// Private static fields
	// ===========================================================

	private static final Map<Integer, SCardAuthenticationType> LOOKUP = NTypes.getEnumMap(SCardAuthenticationType.class);

	// ===========================================================
	// Static initializer
	// ===========================================================

	static {
		// Binds SCardAuthenticationTypeTypeOf so nativeTypeOf and the registered callback can call
		// it.
		Native.register(SCardAuthenticationType.class, NMedia.NATIVE_LIBRARY);
		// addEnum ties this enum class to the native type reported by the callback.
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return SCardAuthenticationTypeTypeOf(rhValue);
			}
		}, SCardAuthenticationType.class);
	}

	// ===========================================================
	// Private fields
	// ===========================================================

	private final int value;

	// ===========================================================
	// Private constructor
	// ===========================================================

	private SCardAuthenticationType(int value) {
		// Stores the code given in the constant list; getValue returns it unchanged.
		this.value = value;
	}

	// ===========================================================
	// Public properties
	// ===========================================================

	@Override
	public int getValue() {
		return value;
	}
}
