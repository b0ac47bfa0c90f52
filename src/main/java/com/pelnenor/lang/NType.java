/*
 * Wraps a native type object whose name comes back as a native string, which getName converts and
 * then frees. The static initializer binds the core natives and registers NType itself with
 * NTypeMap, so the type handles from NObjectGetType can be wrapped as NType.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.sun.jna.Native;

/**
 * A native type: a name and a base type.
 */
public final class NType extends NObject {

	static {
		Native.register(NType.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NTypeTypeOf(rhValue);
			}
		}, NType.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NType(handle, false);
			}
		});
	}

	private static native int NTypeTypeOf(HNObjectByReference rhValue);

	private static native int NTypeGetNameN(HNObject hType, HNStringByReference rhValue);

	private NType(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public String getName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NTypeGetNameN(getHandle(), rhValue));
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			// The finally frees the native string even when the conversion throws.
			NTypes.free(rhValue.getValue());
		}
	}
}
