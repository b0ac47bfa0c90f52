/*
 * Base for Java views of a fixed-size native struct. Each instance owns zeroed JNA Memory.
 * Subclasses implement doGetObject and doSetObject with the protected typed accessors at byte
 * offsets. Through NativeMapped, JNA passes a structure to natives as the address of that memory.
 */
package com.pelnenor.jna;

import com.sun.jna.FromNativeContext;
import com.sun.jna.Memory;
import com.sun.jna.NativeMapped;
import com.sun.jna.Pointer;

/**
 * Native memory of a fixed size that holds one value of T; passed to natives as its address.
 */
public abstract class NStructure<T> implements NativeMapped {

	private final Memory memory;

	protected NStructure(int size) {
		memory = new Memory(size);
		// Zeroes every byte so unset fields read as 0 rather than whatever the allocation held.
		memory.clear();
	}

	public final Pointer getPointer() {
		return memory;
	}

	public final T getObject() {
		return doGetObject();
	}

	public final void setObject(T value) {
		doSetObject(value);
	}

	/**
	 * Releases what the structure holds beside its memory.
	 */
	public void dispose() {
	}

	protected abstract T doGetObject();

	protected abstract void doSetObject(T value);

	/**
	 * Offsets count bytes from the start of the memory; JNA bounds-checks them against the
	 * allocated size.
	 */
	protected final int getInt(int offset) {
		return memory.getInt(offset);
	}

	protected final void setInt(int offset, int value) {
		memory.setInt(offset, value);
	}

	protected final float getFloat(int offset) {
		return memory.getFloat(offset);
	}

	protected final void setFloat(int offset, float value) {
		memory.setFloat(offset, value);
	}

	protected final double getDouble(int offset) {
		return memory.getDouble(offset);
	}

	protected final void setDouble(int offset, double value) {
		memory.setDouble(offset, value);
	}

	@Override
	public Object fromNative(Object nativeValue, FromNativeContext context) {
		// Conversion from a native value throws, so a structure can be an argument but not a
		// native return type.
		throw new UnsupportedOperationException();
	}

	@Override
	public Object toNative() {
		// Returning the Memory makes JNA pass its address, matching the Pointer native type.
		return memory;
	}

	@Override
	public Class<?> nativeType() {
		return Pointer.class;
	}
}
