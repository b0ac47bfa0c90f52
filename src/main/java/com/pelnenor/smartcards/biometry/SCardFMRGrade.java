/*
 * Enumerates FMR grade codes 0 to 6, with 0 as the no-indication value, and maps them to and from
 * integers for the native calls in NSmartCardsBiometry. get resolves a code through a map built
 * once from the enum. nativeTypeOf returns the native type descriptor. Constants, then the lookup
 * map, then native registration initialize in that order.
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

public enum SCardFMRGrade implements NEnum {
	/**
	 * Each code here equals its constant's ordinal, yet get resolves codes through LOOKUP rather
	 * than values(), so reordering constants would not change existing codes.
	 */
	NO_INDICATION_GIVEN(0),
	FMR_GRADE_1(1),
	FMR_GRADE_2(2),
	FMR_GRADE_3(3),
	FMR_GRADE_4(4),
	FMR_GRADE_5(5),
	FMR_GRADE_6(6);

	// ===========================================================
	// Native Methods
	// ===========================================================

	private static native int SCardFmrGradeTypeOf(HNObjectByReference rhValue);

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SCardFmrGradeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Ownership passes to the NType wrapper on success; the raw handle is unref'd only
			// when fromHandle throws.
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static SCardFMRGrade get(int value) {
		// LOOKUP is already built during class initialization when this runs.
		return NTypes.getEnum(value, LOOKUP);
	}

	// ===========================================================
	// Private static fields
	// ===========================================================

	private static final Map<Integer, SCardFMRGrade> LOOKUP = NTypes.getEnumMap(SCardFMRGrade.class);

	// ===========================================================
	// Static initializer
	// ===========================================================

	static {
		// Binds SCardFmrGradeTypeOf before nativeTypeOf or the registered callback can call it.
		Native.register(SCardFMRGrade.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return SCardFmrGradeTypeOf(rhValue);
			}
		}, SCardFMRGrade.class);
	}

	// ===========================================================
	// Private fields
	// ===========================================================

	private final int value;

	// ===========================================================
	// Private constructor
	// ===========================================================

	private SCardFMRGrade(int value) {
		// Stores the code from the constant list; getValue and the lookup map both use it.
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
