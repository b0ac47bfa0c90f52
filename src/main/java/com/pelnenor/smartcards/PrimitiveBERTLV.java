/*
 * Final Java wrapper for native primitive BER-TLV objects, extending BERTLV. Loading the class
 * binds its type native to the NMedia library. It then registers with NTypeMap a type callback and
 * a factory that builds a PrimitiveBERTLV around a handle with claimHandle false. The constructor
 * is private, so within this code that factory is the only place an instance is created.
 */
package com.pelnenor.smartcards;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

/**
 * A BER-TLV whose value is data, not other BER-TLVs.
 */
public final class PrimitiveBERTLV extends BERTLV {

	private static native int PrimitiveBerTlvTypeOf(HNObjectByReference rhValue);

	static {
		Native.register(PrimitiveBERTLV.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return PrimitiveBerTlvTypeOf(rhValue);
			}
		}, PrimitiveBERTLV.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new PrimitiveBERTLV(handle, false);
			}
		});
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(PrimitiveBerTlvTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private PrimitiveBERTLV(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
