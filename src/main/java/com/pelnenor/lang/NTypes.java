/*
 * Static helpers shared by the native bindings. They read or free native strings, fold an enum set
 * into one int mask, and build a value-to-constant map for enums that carry an int value, which
 * later lookups use.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNString;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Conversions between native values and Java ones.
 */
public final class NTypes {

	/**
	 * Turns an object into the form that a collection holds.
	 */
	public interface TargetTransform {
		Object transform(Object value);
	}

	public static String toString(HNString hValue) {
		// A null handle gives null; otherwise the bytes from offset 0 up to the first NUL are
		// decoded as UTF-8.
		return hValue == null ? null : hValue.getPointer().getString(0, "UTF-8");
	}

	public static void free(HNString hValue) {
		if (hValue != null) {
			NCore.free(hValue.getPointer());
		}
	}

	public static <E extends Enum<E> & NEnum> int getValue(EnumSet<E> values) {
		int value = 0;
		for (E e : values) {
			// An empty set gives 0; AUDIO(1) together with VIDEO(2) gives 1 | 2 = 3.
			value |= e.getValue();
		}
		return value;
	}

	public static <E extends Enum<E> & NEnum> Map<Integer, E> getEnumMap(Class<E> cls) {
		Map<Integer, E> map = new HashMap<Integer, E>();
		for (E e : cls.getEnumConstants()) {
			// If two constants share a value, the later one in declaration order replaces the
			// earlier.
			map.put(e.getValue(), e);
		}
		return map;
	}

	public static <E extends Enum<E> & NEnum> E getEnum(int value, Map<Integer, E> map) {
		E e = map.get(value);
		if (e == null) {
			// An unknown value, such as the combined mask 3 for NMediaType, is rejected instead of
			// being returned as null.
			throw new IllegalArgumentException("No constant with value " + value);
		}
		return e;
	}

	private NTypes() {
	}
}
