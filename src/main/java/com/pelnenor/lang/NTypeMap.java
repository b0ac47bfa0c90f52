/*
 * Keeps a registry of native type callbacks, Java classes and wrapper factories, which each
 * wrapper class adds from its static initializer. NObject.fromHandle first forces cls to
 * initialize so its entry exists, then passes the object's type handle to find. find resolves each
 * entry's native type on first use and compares handles. If no entry with a factory matches, it
 * walks up the base types.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NStructure;
import com.pelnenor.jna.ptr.HNObjectByReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps native types to the Java classes that wrap them. A native type is asked for only when a
 * handle is wrapped.
 */
public final class NTypeMap {

	private static final class Entry {
		final NCore.NativeTypeOf nativeTypeOf;
		final Class<?> cls;
		final NObject.FromHandle fromHandle;
		/**
		 * Null until find first resolves it through nativeTypeOf; kept for later lookups.
		 */
		HNObject type;

		Entry(NCore.NativeTypeOf nativeTypeOf, Class<?> cls, NObject.FromHandle fromHandle) {
			this.nativeTypeOf = nativeTypeOf;
			this.cls = cls;
			this.fromHandle = fromHandle;
		}
	}

	private static final List<Entry> ENTRIES = new ArrayList<Entry>();

	public static void add(NCore.NativeTypeOf nativeTypeOf, Class<?> cls, Class<?>... relatedClasses) {
		add(nativeTypeOf, cls, null, relatedClasses);
	}

	public static void add(NCore.NativeTypeOf nativeTypeOf, Class<?> cls, NObject.FromHandle fromHandle, Class<?>... relatedClasses) {
		// Static initializers of different wrappers can run on different threads, so additions and
		// the scan in find share this lock.
		synchronized (ENTRIES) {
			ENTRIES.add(new Entry(nativeTypeOf, cls, fromHandle));
		}
		// Initializing the related classes runs their own add calls, so their types are registered
		// once this class is.
		for (Class<?> related : relatedClasses) {
			initialize(related);
		}
	}

	/**
	 * The structure class is accepted but not recorded; only the type callback and class are
	 * added, with no factory.
	 */
	public static void addStructure(NCore.NativeTypeOf nativeTypeOf, Class<?> cls, Class<? extends NStructure<?>> structureClass) {
		add(nativeTypeOf, cls);
	}

	public static void addIntType(NCore.NativeTypeOf nativeTypeOf, Class<?> cls, Class<?>... relatedClasses) {
		add(nativeTypeOf, cls, relatedClasses);
	}

	public static void addEnum(NCore.NativeTypeOf nativeTypeOf, Class<?> cls) {
		add(nativeTypeOf, cls);
	}

	static void initialize(Class<?> cls) {
		try {
			// forName with initialize true runs the static initializer, which makes the class's
			// add call; a class that is already initialized is left as it is.
			Class.forName(cls.getName(), true, cls.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Finds the wrapper factory of a native type or of its nearest base type that has one, and
	 * releases the type handle that it is given.
	 */
	static NObject.FromHandle find(HNObject hType) {
		try {
			while (hType != null) {
				synchronized (ENTRIES) {
					for (Entry entry : ENTRIES) {
						if (entry.type == null) {
							HNObjectByReference rhValue = new HNObjectByReference();
							NResult.check(entry.nativeTypeOf.typeOf(rhValue));
							entry.type = rhValue.getValue();
						}
						// Handles compare by address through PointerType equality, and an entry
						// without a factory, such as an enum's, is passed over.
						if (entry.type.equals(hType) && entry.fromHandle != null) {
							return entry.fromHandle;
						}
					}
				}
				HNObjectByReference rhBase = new HNObjectByReference();
				NResult.check(NObject.NTypeGetBase(hType, rhBase));
				// Each level's type handle is released before moving to its base, so only one is
				// held at a time; if a check throws, the finally releases the current one.
				NObject.unref(hType);
				hType = rhBase.getValue();
			}
			// Reached when the chain of base types ends with no factory; hType is null then, so
			// the finally releases nothing.
			throw new IllegalArgumentException("No class is registered for the native type");
		} finally {
			NObject.unref(hType);
		}
	}

	private NTypeMap() {
	}
}
