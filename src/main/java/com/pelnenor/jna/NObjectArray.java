package com.pelnenor.jna;

import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.lang.reflect.Array;

/**
 * A native array of object handles given out by a call: the caller owns each handle and the
 * array itself.
 */
public final class NObjectArray<T extends NObject> {

	private final Class<T> cls;
	private Pointer handles;
	private final int count;
	private int taken;

	public NObjectArray(Class<T> cls, Pointer handles, int count) {
		this.cls = cls;
		this.handles = handles;
		this.count = count;
	}

	/**
	 * Wraps every handle; the wrappers take them over.
	 */
	public T[] getObjectArray() {
		@SuppressWarnings("unchecked")
		T[] values = (T[]) Array.newInstance(cls, count);
		// taken advances only after a wrap succeeds, so dispose still releases the handle that
		// failed and those after it.
		for (; taken < count; taken++) {
			values[taken] = NObject.fromHandle(getHandle(taken), cls);
		}
		return values;
	}

	/**
	 * Releases the handles that no wrapper took, and frees the array.
	 */
	public void dispose() {
		// A second dispose does nothing.
		if (handles == null) {
			return;
		}
		for (int i = taken; i < count; i++) {
			NObject.unref(getHandle(i));
		}
		NCore.free(handles);
		handles = null;
	}

	private HNObject getHandle(int index) {
		// Slots are one pointer wide: index 3 is at byte 24 with 8-byte pointers.
		Pointer p = handles.getPointer((long) index * Native.POINTER_SIZE);
		return p == null ? null : new HNObject(p);
	}
}
