/*
 * Provides static wrappers over native helpers: validity checks for an authentication type, an FMR
 * grade or a combined byte, plus packing the two enums into one byte and extracting each back out.
 * Enums cross to native code as their getValue integers. Results come back through each enum's get
 * lookup. The static block binds the natives and registers this class together with related enum
 * types. A private constructor keeps the class from being instantiated.
 */
package com.pelnenor.smartcards.biometry;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;

public final class NSmartCardsBiometry {

	static {
		// Binding happens at class initialization, so each static method below can call the
		// natives.
		Native.register(NSmartCardsBiometry.class, NMedia.NATIVE_LIBRARY);
		// One registration covers this class and the three further types passed with it:
		// SCardBiometricType, SCardBiometricSubtype and SCardChallengeQualifier.
		NTypeMap.add(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference rhValue) {
				return NSmartCardsBiometryTypeOf(rhValue);
			}
		}, NSmartCardsBiometry.class, SCardBiometricType.class, SCardBiometricSubtype.class, SCardChallengeQualifier.class);
	}

	// ===========================================================
	// Native Methods
	// ===========================================================

	private static native int NSmartCardsBiometryTypeOf(HNObjectByReference rhValue);
	private static native boolean NSmartCardBiometryAuthenticationTypeIsValid(int authenticationType);
	private static native boolean NSmartCardBiometryFmrGradeIsValid(int fmrGrade);
	private static native boolean NSmartCardBiometryAuthenticationTypeAndFmrGradeByteIsValid(byte authenticationTypeAndFmrGradeByte);
	private static native int NSmartCardBiometryMakeAuthenticationTypeAndFmrGradeByte(int authenticationType, int fmrGrade, ByteByReference rAuthenticationTypeAndFmrGradeByte);
	private static native int NSmartCardBiometryGetAuthenticationType(byte authenticationTypeAndFmrGradeByte, IntByReference rAuthenticationType);
	private static native int NSmartCardBiometryGetFmrGrade(byte authenticationTypeAndFmrGradeByte, IntByReference rFmrGrade);

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSmartCardsBiometryTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Handle ownership moves to the NType wrapper on success; unref receives the handle
			// only if fromHandle throws.
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static boolean authenticationTypeIsValid(SCardAuthenticationType authenticationType) {
		// A null argument throws NullPointerException at getValue before any native code runs; the
		// same holds for the other enum-taking methods here.
		return NSmartCardBiometryAuthenticationTypeIsValid(authenticationType.getValue());
	}

	public static boolean fmrGradeIsValid(SCardFMRGrade fmrGrade) {
		return NSmartCardBiometryFmrGradeIsValid(fmrGrade.getValue());
	}

	public static boolean authenticationTypeAndFmrGradeByteIsValid(byte authenticationTypeAndFmrGrade) {
		// Checks a raw byte, such as one produced by makeAuthenticationTypeAndFmrGrade, without
		// converting it to enums.
		return NSmartCardBiometryAuthenticationTypeAndFmrGradeByteIsValid(authenticationTypeAndFmrGrade);
	}

	public static byte makeAuthenticationTypeAndFmrGrade(SCardAuthenticationType authenticationType, SCardFMRGrade fmrGrade) {
		ByteByReference rAuthenticationTypeAndFmrGradeByte = new ByteByReference();
		// The native call combines the two integer codes into one byte; getAuthenticationType and
		// getFMRGrade are the matching extractors for that byte.
		NResult.check(NSmartCardBiometryMakeAuthenticationTypeAndFmrGradeByte(authenticationType.getValue(), fmrGrade.getValue(), rAuthenticationTypeAndFmrGradeByte));
		return rAuthenticationTypeAndFmrGradeByte.getValue();
	}

	public static SCardAuthenticationType getAuthenticationType(byte authenticationTypeAndFmrGradeByte) {
		IntByReference rAuthenticationType = new IntByReference();
		NResult.check(NSmartCardBiometryGetAuthenticationType(authenticationTypeAndFmrGradeByte, rAuthenticationType));
		// The native integer is turned back into a constant through SCardAuthenticationType.get
		// and its lookup map.
		return SCardAuthenticationType.get(rAuthenticationType.getValue());
	}

	public static SCardFMRGrade getFMRGrade(byte authenticationTypeAndFmrGradeByte) {
		IntByReference rFmrGrade = new IntByReference();
		NResult.check(NSmartCardBiometryGetFmrGrade(authenticationTypeAndFmrGradeByte, rFmrGrade));
		// The native integer is turned back into a constant through SCardFMRGrade.get and its
		// lookup map.
		return SCardFMRGrade.get(rFmrGrade.getValue());
	}

	// ===========================================================
	// Private constructors
	// ===========================================================

	private NSmartCardsBiometry() {
	}

}
