/*
 * Wraps a native object that holds an ordered list of name/value string pairs. The object can be
 * created empty, from a file, from a ByteBuffer, an NBuffer or an NStream, and written back to a
 * file. The static initializer binds the private native methods and registers the type so handles
 * of this native type can be wrapped as NISTCom. ItemCollection turns index-based and key-based
 * operations into native calls on the owner's handle. Each native status code goes through NResult
 * checks before any out-parameter is read.
 */
package com.pelnenor.images;

import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NStructureArray;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.pelnenor.util.NStructureCollection;
import com.pelnenor.util.jna.NNameStringPairData;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

public final class NISTCom extends NObject implements Cloneable {

	static {
		// Binds every private static native method in this class to the function of the same name
		// in the media native library; it must run before any of them is called, which the static
		// initializer guarantees.
		Native.register(NISTCom.class, NMedia.NATIVE_LIBRARY);

		// Registers a type query and a factory with NTypeMap so that generic code holding a handle
		// of this native type can obtain an NISTCom for it.
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NistComTypeOf(rhValue);
			}
		}, NISTCom.class, new FromHandle() {

			public NObject fromHandle(HNObject handle) {
				// Passes false for claimHandle, unlike the public constructors, which pass true
				// for handles they create themselves.
				return new NISTCom(handle, false);
			}
		}, new Class[0]);
	}

	/**
	 * Only single-item get, set, add, insert, remove-at, size and clear reach native code. Bulk
	 * reads, capacity, range removal, change callbacks and the object-to-collection transform
	 * throw UnsupportedOperationException, so any base-class path that relies on them fails.
	 */
	public static final class ItemCollection extends NStructureCollection<Map.Entry<String, String>, NNameStringPairData> {

		ItemCollection(final NISTCom owner) {
			super(Map.Entry.class, NNameStringPairData.class, owner);
		}

		@Override
		protected int getNative(HNObject handle, int index, NNameStringPairData value) {
			return NistComGetItem(handle, index, value);
		}

		@Override
		protected int getAllNative(HNObject handle, NStructureArray<Map.Entry<String, String>, NNameStringPairData> values, int valuesLength) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarValues, IntByReference rValueCount) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setNative(HNObject handle, int index, NNameStringPairData value) {
			return NistComSetItem(handle, index, value);
		}

		@Override
		protected int addNative(HNObject handle, NNameStringPairData value) {
			return NistComAddItem(handle, value);
		}

		@Override
		protected int addWithOutIndexNative(HNObject handle, NNameStringPairData value, IntByReference rIndex) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int addNative(HNObject handle, int index, NNameStringPairData value) {
			return NistComInsertItem(handle, index, value);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NistComGetItemCount(handle, rValue);
		}

		@Override
		protected int getCapacityNative(HNObject handle, IntByReference rValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int setCapacityNative(HNObject handle, int value) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeNative(HNObject handle, int index) {
			return NistComRemoveItemAt(handle, index);
		}

		@Override
		protected int removeRangeNative(HNObject handle, int index, int count) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int clearNative(HNObject handle) {
			return NistComClearItems(handle);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			throw new UnsupportedOperationException();
		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Returns the string element with the given key.
		 * @param key The key name of the item to get.
		 * @return The value associated with the specified key.
		 */
		public String get(final String key) {
			// The key is wrapped as a native string; the outer finally disposes it whether the
			// lookup succeeds or throws.
			NStringWrapper k = new NStringWrapper(key);
			try {
				String s;
				HNStringByReference rhValue = new HNStringByReference();
				// Looks the value up by key on the owner's handle. The handle is read at call
				// time, so the collection always acts on the owner's current native object.
				NResult.check(NistComGetValueN(owner.getHandle(), k.getHandle(), rhValue));
				// The returned string handle belongs to the caller: it is converted to a Java
				// String and then freed in the inner finally, even if the conversion throws.
				HNString hValue = rhValue.getValue();
				try {
					s = NTypes.toString(hValue);
				} finally {
					NTypes.free(hValue);
				}
				return s;
			} finally {
				k.dispose();
			}
		}

		/**
		 * Sets the string element of the given key to the given string value.
		 * @param key The key name of the item to set to the specified value.
		 * @param value The element value to set.
		 */
		public void set(final String key, final String value) {
			// Nested try blocks dispose the value wrapper before the key wrapper. If building the
			// value wrapper throws, the key wrapper is still disposed.
			NStringWrapper k = new NStringWrapper(key);
			try {
				NStringWrapper v = new NStringWrapper(value);
				try {
					NResult.check(NistComSetValueN(owner.getHandle(), k.getHandle(), v.getHandle()));
				} finally {
					v.dispose();
				}
			} finally {
				k.dispose();
			}
		}

		/**
		 * Adds string element with the given key and the given string value.
		 * @param key The key name of the item to add.
		 * @param value The element value to add.
		 */
		public void add(final String key, final String value) {
			NStringWrapper k = new NStringWrapper(key);
			try {
				NStringWrapper v = new NStringWrapper(value);
				try {
					// Calls the native add-by-key entry point rather than the set one, with the
					// same wrapping and disposal order as set.
					NResult.check(NistComAddValueN(owner.getHandle(), k.getHandle(), v.getHandle()));
				} finally {
					v.dispose();
				}
			} finally {
				k.dispose();
			}
		}
	}

	/**
	 * Built during field initialization, after the NObject constructor has stored the handle, so
	 * the collection can reach the owner's handle through every constructor path.
	 */
	private ItemCollection items = new ItemCollection(this);

	// ===========================================================
	// Native methods
	// ===========================================================

	private static native int NistComTypeOf(HNObjectByReference rhValue);
	private static native int NistComCreate(int flags, final HNObjectByReference rhValue);
	private static native int NistComCreateFromFileN(HNString hFileName, int flags, final HNObjectByReference rhValue);
	private static native int NistComCreateFromMemoryN(HNObject hBuffer, int flags, final NativeSizeByReference rSize, final HNObjectByReference rhValue);
	private static native int NistComCreateFromMemory(ByteBuffer buffer, NativeSize size, int flags, final NativeSizeByReference rSize, final HNObjectByReference rhValue);
	private static native int NistComCreateFromStream(HNObject hStream, int flags, final HNObjectByReference rhValue);

	private static native int NistComGetItemCount(HNObject handle, final IntByReference rValue);
	private static native int NistComGetItem(HNObject handle, int index, NNameStringPairData value);
	private static native int NistComSetItem(HNObject handle, int index, NNameStringPairData value);
	private static native int NistComAddItem(HNObject handle, NNameStringPairData value);
	private static native int NistComInsertItem(HNObject handle, int index, NNameStringPairData value);
	private static native int NistComRemoveItemAt(HNObject handle, int index);
	private static native int NistComClearItems(HNObject handle);

	private static native int NistComGetValueN(HNObject handle, HNString key, HNStringByReference rhValue);
	private static native int NistComSetValueN(HNObject handle, HNString key, HNString value);
	private static native int NistComAddValueN(HNObject handle, HNString key, HNString value);

	private static native int NistComSaveToFileN(HNObject handle, HNString fileName, int flags);

	/**
	 * The native call writes the new handle into rhValue; it is read only after NResult.check has
	 * accepted the status code.
	 */
	private static HNObject create(int flags) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NistComCreate(flags, rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(String fileName, int flags) throws IOException {
		HNObjectByReference rhValue = new HNObjectByReference();
		NStringWrapper hFileName = new NStringWrapper(fileName);
		try {
			// The file name wrapper is disposed in finally, so it is released both when creation
			// succeeds and when the check rejects the status.
			NResult.check(NistComCreateFromFileN(hFileName.getHandle(), flags, rhValue));
			return rhValue.getValue();
		} finally {
			hFileName.dispose();
		}
	}

	private static HNObject create(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		HNObjectByReference rhValue = new HNObjectByReference();
		NativeSizeByReference rSize = new NativeSizeByReference();
		try {
			// Passes the buffer's remaining byte count as the size, with flags fixed at 0. The
			// native side reports how many bytes it consumed through rSize.
			NResult.check(NistComCreateFromMemory(buffer, new NativeSize(buffer.remaining()), 0, rSize, rhValue));
			return rhValue.getValue();
		} finally {
			// Advances the buffer past the consumed bytes. For example, position 10 with 100
			// remaining and 60 bytes reported moves the position to 70, leaving 40 bytes for a
			// following record.
			buffer.position(buffer.position() + rSize.getValue().intValue());
		}
	}

	private static HNObject create(NBuffer buffer, int flags) {
		if (buffer == null) throw new NullPointerException("buffer");
		HNObjectByReference rhValue = new HNObjectByReference();
		NativeSizeByReference rSize = new NativeSizeByReference();
		// The NBuffer is passed by handle, so no Java-side position is moved here.
		NResult.check(NistComCreateFromMemoryN(buffer.getHandle(), flags, rSize, rhValue));
		return rhValue.getValue();
	}

	private static HNObject create(NStream stream, int flags) throws IOException {
		if (stream == null) throw new NullPointerException("stream");
		HNObjectByReference rhValue = new HNObjectByReference();
		// The status is passed through checkUnchecked, then checkIO, then checkAll, in that order;
		// this method and the stream constructors declare IOException.
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NistComCreateFromStream(stream.getHandle(), flags, rhValue))));
		return rhValue.getValue();
	}

	/**
	 * Returns the native type of NISTCom.
	 * @return The native type object.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		// The type handle is obtained through the same native query that the static initializer
		// registers with NTypeMap.
		NResult.check(NistComTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Clearing the local after fromHandle succeeds means the finally block passes null to
			// unref instead of the handle. If fromHandle throws, the handle is still unreferenced.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Every public constructor delegates here with claimHandle true; the registered factory passes
	 * false.
	 */
	private NISTCom(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Creates a fresh native object with the given flags before the superclass constructor runs.
	 */
	public NISTCom(int flags) {
		this(create(flags), true);
	}

	public NISTCom() {
		// Uses flags 0, the same default that the file, buffer and stream constructors use when no
		// flags are given.
		this(create(0), true);
	}

	public NISTCom(String fileName, int flags) throws IOException {
		this(create(fileName, flags), true);
	}

	public NISTCom(String fileName) throws IOException {
		this(create(fileName, 0), true);
	}

	/**
	 * The buffer's position is advanced by the bytes the native reader consumed.
	 */
	public NISTCom(ByteBuffer buffer) {
		this(create(buffer), true);
	}

	public NISTCom(NBuffer buffer) {
		this(create(buffer, 0), true);
	}

	public NISTCom(NBuffer buffer, int flags) {
		this(create(buffer, flags), true);
	}

	public NISTCom(NStream stream) throws IOException {
		this(create(stream, 0), true);
	}

	public NISTCom(NStream stream, int flags) throws IOException {
		this(create(stream, flags), true);
	}

	public void save(final String fileName) throws IOException {
		// Saves with flags 0.
		save(fileName, 0);
	}

	public void save(final String fileName, int flags) throws IOException {
		NStringWrapper hFileName = new NStringWrapper(fileName);
		try {
			// Uses the same three-stage status check as stream creation. The file name wrapper is
			// disposed whether or not saving succeeds.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NistComSaveToFileN(getHandle(), hFileName.getHandle(), flags))));
		} finally {
			hFileName.dispose();
		}
	}

	public ItemCollection getItems() {
		// Returns the same collection instance on every call. Changes made through it go straight
		// to the native object, and no Java-side copy is kept.
		return items;
	}
}
