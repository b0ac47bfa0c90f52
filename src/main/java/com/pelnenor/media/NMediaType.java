/*
 * Enum of media kinds whose values are single bits, so a set of kinds travels to and from the
 * natives as one int. get maps one exact value to its constant, while getSet splits a mask into
 * constants; NTypes.getValue folds a set back into a mask. Class loading binds the type native to
 * the NMedia library and registers the enum with NTypeMap.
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

import java.util.EnumSet;
import java.util.Map;

/**
 * Kinds of media, as bits of a set: AUDIO 1, VIDEO 2.
 */
public enum NMediaType implements NEnum {
	AUDIO(1),
	VIDEO(2);

	private static native int NMediaTypeTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMediaTypeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NMediaType get(int value) {
		// Only the exact values 1 and 2 are found here; a mask such as 3 throws
		// IllegalArgumentException, so masks belong in getSet.
		return NTypes.getEnum(value, LOOKUP);
	}

	/**
	 * Splits a native bit set into its constants.
	 */
	public static EnumSet<NMediaType> getSet(int value) {
		EnumSet<NMediaType> set = EnumSet.noneOf(NMediaType.class);
		for (NMediaType mediaType : values()) {
			// Bits that match no constant are ignored: 3 gives {AUDIO, VIDEO}, 6 gives {VIDEO} and
			// 0 gives an empty set.
			if ((value & mediaType.getValue()) != 0) {
				set.add(mediaType);
			}
		}
		return set;
	}

	private static final Map<Integer, NMediaType> LOOKUP = NTypes.getEnumMap(NMediaType.class);

	static {
		Native.register(NMediaType.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NMediaTypeTypeOf(rhValue);
			}
		}, NMediaType.class);
	}

	private final int value;

	private NMediaType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
