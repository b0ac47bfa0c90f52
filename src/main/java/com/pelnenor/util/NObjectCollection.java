/*
 * Adapts a native list owned by another native object to java.util.List. Every read or write calls
 * a native supplied by the subclass, passing the owner's handle, and the status code goes through
 * NResult.check before any out value is used. No elements are cached on the Java side, so size and
 * contents come from the native list at the time of each call. AbstractList builds iteration,
 * contains and indexOf on get and size, so each of their steps is also a native call.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.AbstractList;

/**
 * A list of native objects held by an owner object; each operation calls the native that the
 * subclass gives for it on the owner's handle.
 */
public abstract class NObjectCollection<T extends NObject> extends AbstractList<T> {

	/**
	 * Target type for NObject.fromHandle when get wraps a returned handle.
	 */
	private final Class<T> cls;
	/**
	 * Its handle is fetched anew for each call rather than stored here.
	 */
	protected final NObject owner;

	protected NObjectCollection(Class<T> cls, NObject owner) {
		this.cls = cls;
		this.owner = owner;
	}

	protected abstract int clearNative(HNObject handle);

	protected abstract int getCapacityNative(HNObject handle, IntByReference rValue);

	protected abstract int getNative(HNObject handle, int index, HNObjectByReference rhValue);

	protected abstract int removeNative(HNObject handle, int index);

	protected abstract int removeRangeNative(HNObject handle, int index, int count);

	protected abstract int setCapacityNative(HNObject handle, int value);

	protected abstract int sizeNative(HNObject handle, IntByReference rValue);

	protected abstract int getAllNative(HNObject handle, NObjectArray<T> values, int valuesLength);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);

	protected abstract int setNative(HNObject handle, int index, HNObject hValue);

	protected abstract int addWithOutIndexNative(HNObject handle, HNObject hValue, IntByReference rIndex);

	protected abstract int addNative(HNObject handle, int index, HNObject hValue);

	protected abstract int removeWithOutIndexNative(HNObject handle, HNObject hValue, IntByReference rIndex);

	protected abstract int addCollectionChangedNative(HNObject hObject, HNCallback hCallback);

	protected abstract int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback);

	protected abstract NTypes.TargetTransform getObjectToCollection();

	@Override
	public T get(int index) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(getNative(owner.getHandle(), index, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			T value = NObject.fromHandle(hValue, cls);
			// The local is cleared once fromHandle has wrapped the handle, so the finally block
			// unrefs it only if wrapping threw.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	@Override
	public int size() {
		IntByReference rValue = new IntByReference();
		NResult.check(sizeNative(owner.getHandle(), rValue));
		return rValue.getValue();
	}

	@Override
	public T set(int index, T element) {
		// The old element is fetched before the native set, since afterwards that slot holds the
		// new one.
		T oldElement = get(index);
		NResult.check(setNative(owner.getHandle(), index, NObject.toHandle(element)));
		return oldElement;
	}

	@Override
	public boolean add(T element) {
		// The index the native reports is not needed and goes into a throwaway reference; List.add
		// returns true here.
		NResult.check(addWithOutIndexNative(owner.getHandle(), NObject.toHandle(element), new IntByReference()));
		return true;
	}

	@Override
	public void add(int index, T element) {
		NResult.check(addNative(owner.getHandle(), index, NObject.toHandle(element)));
	}

	@Override
	public T remove(int index) {
		T oldElement = get(index);
		NResult.check(removeNative(owner.getHandle(), index));
		return oldElement;
	}

	@Override
	public boolean remove(Object element) {
		IntByReference rIndex = new IntByReference();
		// The argument is cast to NObject, so a non-NObject raises ClassCastException. A negative
		// index from the native means nothing was removed and gives false.
		NResult.check(removeWithOutIndexNative(owner.getHandle(), NObject.toHandle((NObject) element), rIndex));
		return rIndex.getValue() >= 0;
	}

	@Override
	public void clear() {
		NResult.check(clearNative(owner.getHandle()));
	}

	public int getCapacity() {
		IntByReference rValue = new IntByReference();
		NResult.check(getCapacityNative(owner.getHandle(), rValue));
		return rValue.getValue();
	}

	public void setCapacity(int value) {
		NResult.check(setCapacityNative(owner.getHandle(), value));
	}
}
