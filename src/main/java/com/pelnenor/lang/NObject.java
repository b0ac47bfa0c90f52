package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Wrapper of a native object handle. An object that claimed its handle releases that reference
 * on dispose().
 */
public abstract class NObject {

	/**
	 * Builds the wrapper of a class for a handle, without claiming it.
	 */
	public interface FromHandle {
		NObject fromHandle(HNObject handle);
	}

	static {
		Native.register(NObject.class, NCore.NATIVE_LIBRARY);
	}

	private static native void NObjectUnref(HNObject hObject);

	private static native int NObjectGetOwner(HNObject hObject, HNObjectByReference rhValue);

	static native int NObjectGetType(HNObject hObject, HNObjectByReference rhValue);

	static native int NTypeGetBase(HNObject hType, HNObjectByReference rhValue);

	private HNObject handle;
	/**
	 * Decides whether dispose releases the reference or only drops it.
	 */
	private boolean ownsHandle;

	protected NObject(HNObject handle, boolean claimHandle) {
		this.handle = handle;
		this.ownsHandle = claimHandle;
	}

	public static <T extends NObject> T fromHandle(HNObject handle, Class<T> cls) {
		return fromHandle(handle, true, true, cls);
	}

	/**
	 * Wraps handle in the class registered for its native type, or the nearest of its base types.
	 *
	 * @param claimHandle whether the wrapper takes over the reference.
	 * @param checkType   whether that class must be cls or a subclass of it.
	 */
	public static <T extends NObject> T fromHandle(HNObject handle, boolean claimHandle, boolean checkType, Class<T> cls) {
		if (handle == null) {
			return null;
		}
		// Loads cls first so its static block registers its native type before the lookup.
		NTypeMap.initialize(cls);
		HNObjectByReference rhType = new HNObjectByReference();
		NResult.check(NObjectGetType(handle, rhType));
		// find releases the type reference. Factories build unclaimed wrappers; ownership is set
		// only after the type check passes.
		NObject value = NTypeMap.find(rhType.getValue()).fromHandle(handle);
		if (checkType && !cls.isInstance(value)) {
			throw new ClassCastException(value.getClass().getName() + " is not " + cls.getName());
		}
		value.ownsHandle = claimHandle;
		return cls.cast(value);
	}

	public static void unref(HNObject handle) {
		if (handle != null) {
			NObjectUnref(handle);
		}
	}

	/**
	 * Releases each handle of a native array that a call gave out, then frees the array.
	 */
	public static void unrefArray(Pointer handles, int count) {
		if (handles == null) {
			return;
		}
		// Null slots are skipped; count must not exceed the array's length.
		for (int i = 0; i < count; i++) {
			Pointer p = handles.getPointer((long) i * Native.POINTER_SIZE);
			unref(p == null ? null : new HNObject(p));
		}
		NCore.free(handles);
	}

	public static HNObject toHandle(NObject object) {
		return object == null ? null : object.getHandle();
	}

	public final HNObject getHandle() {
		return handle;
	}

	/**
	 * @return The object that holds this one, or null.
	 */
	public NObject getOwner() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NObjectGetOwner(handle, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NObject value = fromHandle(hValue, NObject.class);
			// Cleared once the wrapper owns the owner's reference, so finally releases it only on
			// failure.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Two wrappers are equal when they wrap the same native object, as the wrappers that a
	 * collection builds on each get do.
	 */
	@Override
	public boolean equals(Object obj) {
		// Wrappers with null handles are equal only to themselves; equal wrappers share a handle,
		// so hash codes agree.
		return obj == this || obj instanceof NObject && handle != null && handle.equals(((NObject) obj).handle);
	}

	@Override
	public int hashCode() {
		return handle == null ? 0 : handle.hashCode();
	}

	public void dispose() {
		if (ownsHandle) {
			unref(handle);
		}
		// Cleared even when unowned, so a second call releases nothing.
		handle = null;
		ownsHandle = false;
	}
}
