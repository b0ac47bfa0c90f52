/*
 * Wraps a native image-info object. The static initializer binds its natives to the media library
 * and registers with NTypeMap a callback that names its native type and a factory that wraps
 * handles of that type. NObject.fromHandle uses that factory when the type lookup reaches this
 * entry.
 */
package com.pelnenor.images;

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
 * Options of an image format's codec.
 */
public class NImageInfo extends NObject {

	private static native int NImageInfoTypeOf(HNObjectByReference rhValue);

	static {
		Native.register(NImageInfo.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NImageInfoTypeOf(rhValue);
			}
		}, NImageInfo.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				// The factory passes false because NObject.fromHandle sets ownership itself after
				// wrapping.
				return new NImageInfo(handle, false);
			}
		});
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NImageInfoTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// Clearing hValue after wrapping hands the reference to the NType; on an exception the
			// finally releases it.
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	protected NImageInfo(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}
}
