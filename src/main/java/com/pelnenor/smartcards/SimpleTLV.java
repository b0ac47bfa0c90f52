/*
 * Wraps a native simple-TLV object behind a Java handle. The constructors and loadMany call native
 * create or load functions, which return one handle or an array of handles. The properties then
 * read and write the tag, length, value and three-byte-length flag through that handle. Native
 * binding and the handle-to-wrapper factory are both set up in the static block, which runs before
 * any method of the class can run. The ByteBuffer overloads move the caller's buffer position past
 * the bytes the native side reports as consumed. The NBuffer overloads do no position bookkeeping
 * in Java.
 */
package com.pelnenor.smartcards;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;

public final class SimpleTLV extends NObject implements Cloneable {

	static {
		// Binds the native declarations below to the shared media library; class initialization
		// runs this before nativeTypeOf or any constructor can reach a native method.
		Native.register(SimpleTLV.class, NMedia.NATIVE_LIBRARY);
		// Registers the type-of callback and a factory so handles of this native type can be
		// wrapped as SimpleTLV; the factory passes claimHandle false, unlike the public
		// constructors.
		NTypeMap.add(new NCore.NativeTypeOf() {

			public int typeOf(HNObjectByReference rhValue) {
				return SimpleTlvTypeOf(rhValue);
			}
		}, SimpleTLV.class, new FromHandle() {

		public NObject fromHandle(HNObject handle) {
			return new SimpleTLV(handle, false);
		}
	});
	}

	// ===========================================================
	// Native Methods
	// ===========================================================

	private static native int SimpleTlvTypeOf(HNObjectByReference rhValue);
	private static native int SimpleTlvLoadManyFromMemoryN(HNObject hBuffer, int simpleTlvType, NativeSizeByReference rSize, PointerByReference rarhSimpleTlvs, IntByReference rCount);
	private static native int SimpleTlvLoadManyFromMemoryEx(ByteBuffer pMemory, NativeSize size, int simpleTlvType, NativeSizeByReference rSize, PointerByReference rarhSimpleTlvs, IntByReference rCount);
	private static native int SimpleTlvCreateEx(byte tag, int simpleTlvType, HNObjectByReference rhOutput);
	private static native int SimpleTlvCreateFromMemoryN(HNObject hBuffer, int simpleTlvType, NativeSizeByReference rSize, HNObjectByReference rhOutput);
	private static native int SimpleTlvCreateFromMemoryEx(ByteBuffer pMemory, NativeSize size, int simpleTlvType, NativeSizeByReference rSize, HNObjectByReference rhOutput);
	private static native int SimpleTlvGetTag(HNObject hSimpleTlv, ByteByReference rValue);
	private static native int SimpleTlvGetLength(HNObject hSimpleTlv, NativeSizeByReference rValue);
	private static native int SimpleTlvGetUseThreeByteLengthAlways(HNObject hSimpleTlv, BooleanByReference rValue);
	private static native int SimpleTlvSetUseThreeByteLengthAlways(HNObject hSimpleTlv, boolean value);
	private static native int SimpleTlvGetValueN(HNObject hSimpleTlv, HNObjectByReference rhValue);
	private static native int SimpleTlvSetValueN(HNObject hSimpleTlv, HNObject hBuffer);

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SimpleTlvTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			// Once fromHandle succeeds, hValue is nulled so the finally block hands unref nothing;
			// the raw handle is unref'd only if fromHandle throws first.
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	// ===========================================================
	// Private static methods
	// ===========================================================

	private static HNObject create(int tag, int simpleTlvType) {
		// Tags are one byte: the check admits 0..255 and the cast keeps the low eight bits, so
		// 0x90 (144) is sent as byte -112 with the same bit pattern.
		if (tag < 0 || tag > 255) throw new IllegalArgumentException("tag must be in range [0..255]");
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(SimpleTlvCreateEx((byte)tag, simpleTlvType, rhValue));
		return rhValue.getValue();

	}

	private static HNObject create(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		HNObjectByReference rhValue = new HNObjectByReference();
		NativeSizeByReference rSize = new NativeSizeByReference();
		try {
			// Simple-TLV type 0 is passed here, so this overload has no way to choose another
			// type; the NBuffer constructors take one.
			NResult.check(SimpleTlvCreateFromMemoryEx(buffer, new NativeSize(buffer.remaining()), 0, rSize, rhValue));
			return rhValue.getValue();
		} finally {
			// Advances the caller's position by the byte count the native call wrote to rSize,
			// inside finally so it runs even when check throws; e.g. position 10, 20 remaining, 6
			// reported gives position 16.
			buffer.position(buffer.position() + rSize.getValue().intValue());
		}
	}

	private static HNObject create(NBuffer buffer, int simpleTlvType) {
		if (buffer == null) throw new NullPointerException("buffer");
		HNObjectByReference rhValue = new HNObjectByReference();
		NativeSizeByReference rSize = new NativeSizeByReference();
		NResult.check(SimpleTlvCreateFromMemoryN(buffer.getHandle(), simpleTlvType, rSize, rhValue));
		return rhValue.getValue();
	}

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static SimpleTLV[] loadMany(ByteBuffer buffer) {
		if (buffer == null) throw new NullPointerException("buffer");
		PointerByReference rarhSimpleTlvs = new PointerByReference();
		IntByReference rCount = new IntByReference();
		NativeSizeByReference rSize = new NativeSizeByReference();
		try {
			// Loads from the remaining bytes with type 0; the native side returns a pointer to
			// rCount handles and the consumed size in rSize.
			NResult.check(SimpleTlvLoadManyFromMemoryEx(buffer, new NativeSize(buffer.remaining()), 0, rSize, rarhSimpleTlvs, rCount));
			Pointer arhSimpleTlvs = rarhSimpleTlvs.getValue();
			int simpleTlvCount = rCount.getValue();
			NObjectArray<SimpleTLV> st = null;
			try {
				// If wrapping the raw handle array throws, st stays null and the finally unrefs
				// the raw handles directly; otherwise st.dispose() runs after getObjectArray has
				// already produced the returned Java array.
				st = new NObjectArray<SimpleTLV>(SimpleTLV.class, arhSimpleTlvs, simpleTlvCount);
				return st.getObjectArray();
			} finally {
				if (st == null) {
					unrefArray(arhSimpleTlvs, simpleTlvCount);
				} else {
					st.dispose();
				}
			}
		} finally {
			// Same position bookkeeping as create(ByteBuffer): the buffer moves forward by the
			// reported consumed size whether or not loading succeeded.
			buffer.position(buffer.position() + rSize.getValue().intValue());
		}
	}

	public static SimpleTLV[] loadMany(NBuffer buffer) {
		// Delegates with simple-TLV type 0, the same default the single-object constructors use.
		return loadMany(buffer, 0);
	}

	public static SimpleTLV[] loadMany(NBuffer buffer, int simpleTlvType) {
		if (buffer == null) throw new NullPointerException("buffer");
		PointerByReference rarhSimpleTlvs = new PointerByReference();
		IntByReference rCount = new IntByReference();
		NativeSizeByReference rSize = new NativeSizeByReference();
		// Unlike the ByteBuffer overload, no Java-side position is adjusted after loading from the
		// NBuffer handle.
		NResult.check(SimpleTlvLoadManyFromMemoryN(buffer.getHandle(), simpleTlvType, rSize, rarhSimpleTlvs, rCount));
		Pointer arhSimpleTlvs = rarhSimpleTlvs.getValue();
		int simpleTlvCount = rCount.getValue();
		NObjectArray<SimpleTLV> st = null;
		try {
			// Same cleanup split as the ByteBuffer overload: raw handles are unref'd if wrapping
			// fails, and the wrapper array is disposed otherwise.
			st = new NObjectArray<SimpleTLV>(SimpleTLV.class, arhSimpleTlvs, simpleTlvCount);
			return st.getObjectArray();
		} finally {
			if (st == null) {
				unrefArray(arhSimpleTlvs, simpleTlvCount);
			} else {
				st.dispose();
			}
		}
	}

	// ===========================================================
	// Constructors
	// ===========================================================

	private SimpleTLV(HNObject handle, boolean claimHandle) {
		// Public constructors pass true for handles just made by create; the registered factory
		// passes false when wrapping a handle it received.
		super(handle, claimHandle);
	}

	public SimpleTLV(int tag) {
		// Uses simple-TLV type 0; create rejects tags outside 0..255 before any native call is
		// made.
		this(create(tag, 0), true);
	}

	public SimpleTLV(int tag, int simpleTlvType) {
		this(create(tag, simpleTlvType), true);
	}

	public SimpleTLV(ByteBuffer buffer) {
		// Reads from buffer starting at its current position; see create(ByteBuffer) for how that
		// position moves afterwards.
		this(create(buffer), true);
	}

	public SimpleTLV(NBuffer buffer) {
		this(create(buffer, 0), true);
	}

	public SimpleTLV(NBuffer buffer, int simpleTlvType) {
		this(create(buffer, simpleTlvType), true);
	}

	// ===========================================================
	// Public properties
	// ===========================================================

	public NBuffer getValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		// Ownership of the returned handle passes to the NBuffer wrapper once fromHandle succeeds;
		// the handle is unref'd only if wrapping throws.
		NResult.check(SimpleTlvGetValueN(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NBuffer value = fromHandle(hValue, true, true, NBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public void setValue(NBuffer value) {
		if (value == null) throw new NullPointerException("value");
		// Passes the NBuffer's handle to the native setter; getLength then reads the length from
		// the native object, not from any Java field.
		NResult.check(SimpleTlvSetValueN(getHandle(), value.getHandle()));
	}

	public byte getTag() {
		ByteByReference rValue = new ByteByReference();
		NResult.check(SimpleTlvGetTag(getHandle(), rValue));
		// Returned as a signed byte, so a tag of 0x90 reads back as -112; mask with 0xFF before
		// comparing it with the int tag constants.
		return rValue.getValue();
	}

	public int getLength() {
		NativeSizeByReference rValue = new NativeSizeByReference();
		NResult.check(SimpleTlvGetLength(getHandle(), rValue));
		// The native size is narrowed to int with intValue.
		return rValue.getValue().intValue();
	}

	public boolean isUseThreeByteLengthAlways() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(SimpleTlvGetUseThreeByteLengthAlways(getHandle(), rValue));
		// Reads the flag stored on the native object; nothing is cached in Java, so this always
		// reflects the last setUseThreeByteLengthAlways call on the native side.
		return rValue.getValue();
	}

	public void setUseThreeByteLengthAlways(boolean value) {
		NResult.check(SimpleTlvSetUseThreeByteLengthAlways(getHandle(), value));
	}

}
