/*
 * Native structure of two string pointers, key then value, exchanged as a Map.Entry. Setting an
 * entry creates native strings for both parts, and reading decodes them as UTF-8. dispose frees
 * both strings and zeroes the slots.
 */
package com.pelnenor.util.jna;

import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.AbstractMap;
import java.util.Map;

/**
 * A key and a value as two native strings, at offsets 0 and one pointer size. The strings are
 * freed on dispose().
 */
public final class NNameStringPairData extends NStructure<Map.Entry<String, String>> {

	public NNameStringPairData() {
		super(Native.POINTER_SIZE * 2);
	}

	private HNString getString(int index) {
		Pointer p = getPointer().getPointer((long) index * Native.POINTER_SIZE);
		// A zero pointer gives null, which NTypes.toString then turns into a null key or value.
		return p == null ? null : new HNString(p);
	}

	@Override
	protected Map.Entry<String, String> doGetObject() {
		return new AbstractMap.SimpleEntry<String, String>(NTypes.toString(getString(0)), NTypes.toString(getString(1)));
	}

	@Override
	protected void doSetObject(Map.Entry<String, String> value) {
		// Frees strings left from an earlier set before the slots are overwritten.
		dispose();
		NStringWrapper key = new NStringWrapper(value.getKey());
		getPointer().setPointer(0, key.getHandle() == null ? null : key.getHandle().getPointer());
		NStringWrapper v = new NStringWrapper(value.getValue());
		getPointer().setPointer(Native.POINTER_SIZE, v.getHandle() == null ? null : v.getHandle().getPointer());
	}

	@Override
	public void dispose() {
		for (int i = 0; i < 2; i++) {
			NTypes.free(getString(i));
			// Zeroing each slot makes getString return null afterwards, so a second dispose frees
			// nothing.
			getPointer().setPointer((long) i * Native.POINTER_SIZE, null);
		}
	}
}
