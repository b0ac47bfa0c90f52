/*
 * Wraps a native buffer. The public constructor copies a Java byte array into native memory
 * through NBufferCreateFromMemory and claims the new handle. getSize reads the native size_t
 * length, and toByteArray copies the bytes back through the buffer's data pointer. The static
 * initializer binds the core natives and registers the type callback and wrapping factory with
 * NTypeMap.
 */
package com.pelnenor.io;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;
import com.sun.jna.ptr.PointerByReference;

/**
 * A block of native memory.
 */
public final class NBuffer extends NObject {

	static {
		Native.register(NBuffer.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NBufferTypeOf(rhValue);
			}
		}, NBuffer.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NBuffer(handle, false);
			}
		});
	}

	private static native int NBufferTypeOf(HNObjectByReference rhValue);

	private static native int NBufferCreateFromMemory(byte[] data, NativeSize size, HNObjectByReference rhValue);

	private static native int NBufferGetSize(HNObject hBuffer, NativeSizeByReference rValue);

	private static native int NBufferGetPtr(HNObject hBuffer, PointerByReference rpValue);

	private static HNObject create(byte[] value) {
		// Rejects null before value.length is read, naming the parameter in the message.
		if (value == null) {
			throw new NullPointerException("value");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NBufferCreateFromMemory(value, new NativeSize(value.length), rhValue));
		return rhValue.getValue();
	}

	/**
	 * Copies value into a new native buffer.
	 */
	public NBuffer(byte[] value) {
		// create runs as the argument of this(...), so the native buffer exists before the NObject
		// constructor stores and claims its handle.
		this(create(value), true);
	}

	private NBuffer(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	public long getSize() {
		NativeSizeByReference rValue = new NativeSizeByReference();
		NResult.check(NBufferGetSize(getHandle(), rValue));
		// The size_t comes back as a NativeSize and widens to long; on 32-bit platforms it is read
		// as unsigned.
		return rValue.getValue().longValue();
	}

	/**
	 * @return A copy of the buffer's bytes.
	 */
	public byte[] toByteArray() {
		PointerByReference rpValue = new PointerByReference();
		NResult.check(NBufferGetPtr(getHandle(), rpValue));
		int size = (int) getSize();
		// An empty buffer gives a new empty array without reading through the data pointer.
		return size == 0 ? new byte[0] : rpValue.getValue().getByteArray(0, size);
	}
}
