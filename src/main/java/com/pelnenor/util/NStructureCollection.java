/*
 * Adapts a native list of structure-typed values, held by an owner object, to java.util.List. Each
 * element crosses the boundary inside a fresh S. On reads the native fills it and getObject turns
 * it into a T; on writes setObject fills it from the T. In both cases dispose is called afterwards
 * in a finally block. Natives come from the subclass and receive the owner's handle in every shown
 * method.
 */
package com.pelnenor.util;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.AbstractList;

/**
 * A list of values held by an owner object, each passed to and from the natives in a structure
 * S; each operation calls the native that the subclass gives for it on the owner's handle.
 */
public abstract class NStructureCollection<T, S extends NStructure<T>> extends AbstractList<T> {

	/**
	 * Instantiated reflectively for every element that crosses, so it needs a public no-argument
	 * constructor.
	 */
	private final Class<S> structureClass;
	protected final NObject owner;

	protected NStructureCollection(Class<?> cls, Class<S> structureClass, NObject owner) {
		this.structureClass = structureClass;
		this.owner = owner;
	}

	protected abstract int getNative(HNObject handle, int index, S value);

	protected abstract int getAllNative(HNObject handle, NStructureArray<T, S> values, int valuesLength);

	protected abstract int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount);

	protected abstract int setNative(HNObject handle, int index, S value);

	protected abstract int addNative(HNObject handle, S value);

	protected abstract int addWithOutIndexNative(HNObject handle, S value, IntByReference rIndex);

	protected abstract int addNative(HNObject handle, int index, S value);

	protected abstract int sizeNative(HNObject handle, IntByReference rValue);

	protected abstract int getCapacityNative(HNObject handle, IntByReference rValue);

	protected abstract int setCapacityNative(HNObject handle, int value);

	protected abstract int removeNative(HNObject handle, int index);

	protected abstract int removeRangeNative(HNObject handle, int index, int count);

	protected abstract int clearNative(HNObject handle);

	protected abstract int addCollectionChangedNative(HNObject hObject, HNCallback hCallback);

	protected abstract int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback);

	protected abstract NTypes.TargetTransform getObjectToCollection();

	private S newStructure() {
		try {
			return structureClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			// A missing or failing constructor surfaces as IllegalStateException wrapping the
			// reflective error.
			throw new IllegalStateException(e);
		}
	}

	private S toStructure(T element) {
		S value = newStructure();
		// Each add or set builds its own structure, and dispose in the caller's finally block
		// releases what setObject stored.
		value.setObject(element);
		return value;
	}

	@Override
	public T get(int index) {
		S value = newStructure();
		try {
			NResult.check(getNative(owner.getHandle(), index, value));
			// The return value is computed before the finally block, so the T is built from the
			// structure before dispose runs on it.
			return value.getObject();
		} finally {
			value.dispose();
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
		// Read before the write so that the replaced element can be returned.
		T oldElement = get(index);
		S value = toStructure(element);
		try {
			NResult.check(setNative(owner.getHandle(), index, value));
		} finally {
			value.dispose();
		}
		return oldElement;
	}

	@Override
	public boolean add(T element) {
		S value = toStructure(element);
		try {
			// Appends through the two-argument addNative, not the variant that reports an index.
			NResult.check(addNative(owner.getHandle(), value));
		} finally {
			value.dispose();
		}
		return true;
	}

	@Override
	public void add(int index, T element) {
		S value = toStructure(element);
		try {
			NResult.check(addNative(owner.getHandle(), index, value));
		} finally {
			value.dispose();
		}
	}

	@Override
	public T remove(int index) {
		// The element is read before removal. AbstractList's remove(Object) also ends here,
		// through its iterator's remove.
		T oldElement = get(index);
		NResult.check(removeNative(owner.getHandle(), index));
		return oldElement;
	}

	@Override
	public void clear() {
		NResult.check(clearNative(owner.getHandle()));
	}
}
