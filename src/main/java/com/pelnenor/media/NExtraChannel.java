/*
 * Enum of a sample format's extra-channel kinds, each carrying the int used by the natives, with a
 * map from those ints back to the constants. Class loading binds its type native to the NMedia
 * library and registers the enum with NTypeMap.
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
 * The extra channel of a sample format (bits 8-11), counted in its channel count.
 */
public enum NExtraChannel implements NEnum {
	NONE(0),
	ALPHA(1),
	PREMULTIPLIED_ALPHA(2);

	private static native int NExtraChannelTypeOf(HNObjectByReference rhValue);

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NExtraChannelTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// After fromHandle succeeds the local is cleared, so the finally block hands null to
			// unref. A handle is left there to release only when fromHandle throws.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	public static NExtraChannel get(int value) {
		// get(1) gives ALPHA; 3 or any other undeclared value throws IllegalArgumentException.
		return NTypes.getEnum(value, LOOKUP);
	}

	private static final Map<Integer, NExtraChannel> LOOKUP = NTypes.getEnumMap(NExtraChannel.class);

	static {
		Native.register(NExtraChannel.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.addEnum(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NExtraChannelTypeOf(rhValue);
			}
		}, NExtraChannel.class);
	}

	private final int value;

	private NExtraChannel(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}
}
