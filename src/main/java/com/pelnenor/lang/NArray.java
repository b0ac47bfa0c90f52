/*
 * Wraps a native array of one primitive number type. fromArray takes the index of the Java array
 * class in ELEMENT_TYPES as the element-type code, copies the elements into temporary JNA memory
 * and has NArrayCreate build the native array, claiming its handle. toArray asks NArrayGetInfo for
 * the code, count and data pointer and copies the elements into a new Java array of the matching
 * type. The static initializer registers the type with NTypeMap.
 */
package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * A native array of values of one primitive type (byte, short, int, long, float or double).
 */
public final class NArray extends NObject {

	/**
	 * Each class's index is its native element-type code, 1 for byte[] through 6 for double[];
	 * index 0 is null so no class gets code 0.
	 */
	private static final Class<?>[] ELEMENT_TYPES = {null, byte[].class, short[].class, int[].class, long[].class, float[].class, double[].class};

	static {
		Native.register(NArray.class, NCore.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NArrayTypeOf(rhValue);
			}
		}, NArray.class, new FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NArray(handle, false);
			}
		});
	}

	private static native int NArrayTypeOf(HNObjectByReference rhValue);

	private static native int NArrayCreate(int elementType, Pointer data, int count, HNObjectByReference rhValue);

	private static native int NArrayGetInfo(HNObject hArray, IntByReference rElementType, IntByReference rCount, PointerByReference rpData);

	/**
	 * Copies a primitive array into a new native array; null gives an array with a null handle.
	 */
	public static NArray fromArray(Object value) {
		if (value == null) {
			// A null handle that is not claimed, so dispose releases nothing.
			return new NArray(null, false);
		}
		int elementType = 1;
		// A linear search from index 1, so an int[] stops at 3. A class not in the table, such as
		// char[] or Integer[], runs to the end and is rejected below.
		while (elementType < ELEMENT_TYPES.length && ELEMENT_TYPES[elementType] != value.getClass()) {
			elementType++;
		}
		if (elementType == ELEMENT_TYPES.length) {
			throw new IllegalArgumentException("value is not an array of a primitive number type");
		}
		int count = java.lang.reflect.Array.getLength(value);
		Memory data = null;
		// An empty array allocates nothing, because JNA Memory rejects a size of 0; the call gets
		// a null data pointer with count 0.
		if (count > 0) {
			// The byte size is count times the component's native size, so 5 shorts take 10 bytes;
			// the long cast keeps the product from overflowing int.
			data = new Memory((long) count * Native.getNativeSize(value.getClass().getComponentType()));
			if (value instanceof byte[]) {
				data.write(0, (byte[]) value, 0, count);
			} else if (value instanceof short[]) {
				data.write(0, (short[]) value, 0, count);
			} else if (value instanceof int[]) {
				data.write(0, (int[]) value, 0, count);
			} else if (value instanceof long[]) {
				data.write(0, (long[]) value, 0, count);
			} else if (value instanceof float[]) {
				data.write(0, (float[]) value, 0, count);
			} else {
				data.write(0, (double[]) value, 0, count);
			}
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NArrayCreate(elementType, data, count, rhValue));
		// The returned wrapper claims the new handle, so its dispose releases the reference.
		return new NArray(rhValue.getValue(), true);
	}

	private NArray(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * @return A new Java array of the values: byte[], short[], int[], long[], float[] or double[].
	 */
	public Object toArray() {
		IntByReference rElementType = new IntByReference();
		IntByReference rCount = new IntByReference();
		PointerByReference rpData = new PointerByReference();
		NResult.check(NArrayGetInfo(getHandle(), rElementType, rCount, rpData));
		int count = rCount.getValue();
		Pointer data = rpData.getValue();
		// The codes follow ELEMENT_TYPES; any code other than 1 to 5 is read as double.
		switch (rElementType.getValue()) {
		case 1:
			// A count of 0 returns a new empty array without reading through the data pointer.
			return count == 0 ? new byte[0] : data.getByteArray(0, count);
		case 2:
			return count == 0 ? new short[0] : data.getShortArray(0, count);
		case 3:
			return count == 0 ? new int[0] : data.getIntArray(0, count);
		case 4:
			return count == 0 ? new long[0] : data.getLongArray(0, count);
		case 5:
			return count == 0 ? new float[0] : data.getFloatArray(0, count);
		default:
			return count == 0 ? new double[0] : data.getDoubleArray(0, count);
		}
	}
}
