package com.pelnenor.smartcards;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NativeSize;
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
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;

/**
 * Base class for working with BER-TLV objects on tokens.
 */
public class BERTLV extends NObject implements Cloneable {

    private static native int BerTlvTypeOf(HNObjectByReference rhValue);

    static {
        // Binds this class's private native methods to the media library. The static initializer
        // runs this before any of them can be called.
        Native.register(BERTLV.class, NMedia.NATIVE_LIBRARY);
        // Maps the native BER-TLV type to this class. Handles of that type, or of the listed
        // PrimitiveBERTLV and ConstructedBERTLV types, are then wrapped by the matching Java
        // class.
        NTypeMap.add(new NCore.NativeTypeOf() {
        public int typeOf(HNObjectByReference rhValue) {
            return BerTlvTypeOf(rhValue);
        }
    }, BERTLV.class, new FromHandle() {

        public NObject fromHandle(HNObject handle) {
            return new BERTLV(handle, false);
        }
    }, new Class[]{PrimitiveBERTLV.class, ConstructedBERTLV.class});
    }

    /**
     * Flag that determines if 0xFF is valid for the tag first byte.
     */
    public static final int FLAG_FF_IS_VALID_FOR_THE_TAG_FIRST_BYTE = 1;

    private static native int BerTlvLoadManyFromMemoryN(HNObject hBuffer, int flags, NativeSizeByReference rSize, PointerByReference rpArhBerTlvs, IntByReference rCount);

    private static native int BerTlvLoadManyFromMemoryEx(ByteBuffer pBuffer, NativeSize size, int flags, NativeSizeByReference rSize, PointerByReference rpArhBerTlvs, IntByReference rCount);

    private static native int BerTlvCreateEx(int tag, int flags, HNObjectByReference rhValue);

    private static native int BerTlvCreateFromMemoryN(HNObject hBuffer, int flags, NativeSizeByReference rSize, HNObjectByReference rhBerTlv);

    private static native int BerTlvCreateFromMemoryEx(ByteBuffer pBuffer, NativeSize size, int flags, NativeSizeByReference rSize, HNObjectByReference rhBerTlv);

    private static native int BerTlvGetTag(HNObject hHandle, IntByReference rValue);

    private static native int BerTlvGetLength(HNObject hHandle, NativeSizeByReference rValue);

    private static native int BerTlvGetMinLengthSize(HNObject hHandle, IntByReference rValue);

    private static native int BerTlvSetMinLengthSize(HNObject hHandle, int value);

    /**
     * Gets the native type of this object.
     *
     * @return The native type of this object.
     */
    public static NType nativeTypeOf() {
        HNObjectByReference rhValue = new HNObjectByReference();
        NResult.check(BerTlvTypeOf(rhValue));
        HNObject hValue = rhValue.getValue();
        try {
            // Once fromHandle returns, the wrapper holds the reference. Clearing hValue stops the
            // finally block from releasing it, so unref runs only when wrapping fails.
            NType value = NObject.fromHandle(hValue, true, true, NType.class);
            hValue = null;
            return value;
        } finally {
            NObject.unref(hValue);
        }
    }

    /**
     * Creates BER-TLV with specified tag.
     *
     * @param tag BER-TLV tag.
     * @return BER-TLV with specified tag.
     */
    public static BERTLV create(int tag) {
        // Flags 0 leaves FLAG_FF_IS_VALID_FOR_THE_TAG_FIRST_BYTE off.
        return create(tag, 0);
    }

    /**
     * Creates BER-TLV with specified options.
     *
     * @param tag   BER-TLV tag.
     * @param flags Specifies options for encoding length.
     * @return BER-TLV with the specified tag.
     */
    public static BERTLV create(int tag, int flags) {
        HNObjectByReference rhValue = new HNObjectByReference();
        // A failing status throws here, before any handle is read.
        NResult.check(BerTlvCreateEx(tag, flags, rhValue));
        HNObject hValue = rhValue.getValue();
        try {
            BERTLV value = fromHandle(hValue, BERTLV.class);
            hValue = null;
            return value;
        } finally {
            NObject.unref(hValue);
        }
    }

    /**
     * Creates BER-TLV from the given buffer and advances the buffer position.
     *
     * @param buffer A {@link java.nio.ByteBuffer} with TLV data.
     * @return BER-TLV.
     */
    public static BERTLV fromMemory(ByteBuffer buffer) {
        if (buffer == null) {
            throw new NullPointerException("buffer");
        }

        HNObjectByReference rhValue = new HNObjectByReference();
        NativeSizeByReference rSize = new NativeSizeByReference();
        try {
            // The native side is given remaining() as its size, so it reads only between position
            // and limit. Flags are fixed at 0 for ByteBuffer input.
            NResult.check(BerTlvCreateFromMemoryEx(buffer, new NativeSize(buffer.remaining()), 0, rSize, rhValue));
            HNObject hValue = rhValue.getValue();
            try {
                BERTLV value = fromHandle(hValue, BERTLV.class);
                hValue = null;
                return value;
            } finally {
                NObject.unref(hValue);
            }
        } finally {
            // This runs in finally, so the position moves by the consumed size the native call
            // reported, even when decoding throws. intValue() narrows that size to int. A position
            // beyond the limit makes position() throw IllegalArgumentException.
            buffer.position(buffer.position() + rSize.getValue().intValue());
        }
    }

    /**
     * Creates BER-TLV from the given memory buffer.
     *
     * @param buffer An NBuffer with TLV data.
     * @param flags  Specifies options for decoding length.
     * @return BER-TLV.
     */
    public static BERTLV fromMemory(NBuffer buffer, int flags) {
        if (buffer == null) {
            throw new NullPointerException("buffer");
        }

        HNObjectByReference rhValue = new HNObjectByReference();
        NativeSizeByReference rSize = new NativeSizeByReference();
        // Unlike the ByteBuffer overload, the consumed size is read but never applied, so the
        // NBuffer is not repositioned here.
        NResult.check(BerTlvCreateFromMemoryN(buffer.getHandle(), flags, rSize, rhValue));
        HNObject hValue = rhValue.getValue();
        try {
            BERTLV value = fromHandle(hValue, BERTLV.class);
            hValue = null;
            return value;
        } finally {
            NObject.unref(hValue);
        }
    }

    /**
     * Creates BER-TLV from the given memory buffer.
     *
     * @param buffer An NBuffer with TLV data.
     * @return BER-TLV.
     */
    public static BERTLV fromMemory(NBuffer buffer) {
        return fromMemory(buffer, 0);
    }

    /**
     * Loads multiple BER-TLV objects from a specified buffer and advances the buffer position.
     *
     * @param buffer A {@link java.nio.ByteBuffer} with TLV data.
     * @return A {@code BERTLV[]} of BER-TLVs.
     */
    public static BERTLV[] loadMany(ByteBuffer buffer) {
        if (buffer == null) {
            throw new NullPointerException("buffer");
        }

        PointerByReference rpArhBerTlvs = new PointerByReference();
        IntByReference rCount = new IntByReference();
        NativeSizeByReference rSize = new NativeSizeByReference();
        try {
            // Flags are fixed at 0, and the native side sees only the remaining() bytes.
            NResult.check(BerTlvLoadManyFromMemoryEx(buffer, new NativeSize(buffer.remaining()), 0, rSize, rpArhBerTlvs, rCount));
            Pointer arhBerTlvs = rpArhBerTlvs.getValue();
            int berTlvCount = rCount.getValue();
            // bt stays null if wrapping the handle array fails, and that selects the cleanup
            // branch below.
            NObjectArray<BERTLV> bt = null;
            try {
                bt = new NObjectArray<BERTLV>(BERTLV.class, arhBerTlvs, berTlvCount);
                return bt.getObjectArray();
            } finally {
                // With no wrapper, each of the berTlvCount references is released directly. Once
                // the wrapper exists, dispose() runs on both the return and the failure path.
                if (bt == null) {
                    NObject.unrefArray(arhBerTlvs, berTlvCount);
                } else {
                    bt.dispose();
                }
            }
        } finally {
            // The position advances even when loading throws, just as in the single-object
            // overload.
            buffer.position(buffer.position() + rSize.getValue().intValue());
        }
    }

    /**
     * Loads multiple BER-TLV objects from a specified buffer.
     *
     * @param buffer An NBuffer with TLV data.
     * @param flags  Specifies options for decoding length.
     * @return A {@code BERTLV[]} of BER-TLVs.
     */
    public static BERTLV[] loadMany(NBuffer buffer, int flags) {
        if (buffer == null) {
            throw new NullPointerException("buffer");
        }

        PointerByReference rpArhBerTlvs = new PointerByReference();
        IntByReference rCount = new IntByReference();
        NativeSizeByReference rSize = new NativeSizeByReference();
        // The consumed size is discarded, and the NBuffer is not repositioned.
        NResult.check(BerTlvLoadManyFromMemoryN(buffer.getHandle(), flags, rSize, rpArhBerTlvs, rCount));
        Pointer arhBerTlvs = rpArhBerTlvs.getValue();
        int berTlvCount = rCount.getValue();
        NObjectArray<BERTLV> bt = null;
        try {
            bt = new NObjectArray<BERTLV>(BERTLV.class, arhBerTlvs, berTlvCount);
            return bt.getObjectArray();
        } finally {
            if (bt == null) {
                NObject.unrefArray(arhBerTlvs, berTlvCount);
            } else {
                bt.dispose();
            }
        }
    }

    /**
     * Loads multiple BER-TLV objects from a specified buffer.
     *
     * @param buffer An NBuffer with TLV data.
     * @return A {@code BERTLV[]} of BER-TLVs.
     */
    public static BERTLV[] loadMany(NBuffer buffer) {
        return loadMany(buffer, 0);
    }

    /**
     * Package-private. Instances come from the factory methods above or from the type map
     * registered in the static block.
     */
    BERTLV(HNObject handle, boolean claimHandle) {
        super(handle, claimHandle);
    }

    /**
     * @return The owner of this object
     */
    @Override
    public final ConstructedBERTLV getOwner() {
        // Throws ClassCastException if the owner is anything other than a ConstructedBERTLV.
        return (ConstructedBERTLV) super.getOwner();
    }

    /**
     * Gets tag of this BER-TLV.
     *
     * @return Tag of this BER-TLV.
     */
    public int getTag() {
        IntByReference rValue = new IntByReference();
        NResult.check(BerTlvGetTag(getHandle(), rValue));
        return rValue.getValue();
    }

    /**
     * Gets length of this BER-TLV.
     *
     * @return Length of this BER-TLV.
     */
    public int getLength() {
        NativeSizeByReference rValue = new NativeSizeByReference();
        NResult.check(BerTlvGetLength(getHandle(), rValue));
        // intValue() narrows the native size, so a length above Integer.MAX_VALUE would not be
        // returned intact.
        return rValue.getValue().intValue();
    }

    /**
     * Gets the minimum number of size bytes required to encode the TLV length.
     *
     * @return The minimum number of size bytes required to encode the TLV length.
     */
    public int getMinLengthSize() {
        IntByReference rValue = new IntByReference();
        NResult.check(BerTlvGetMinLengthSize(getHandle(), rValue));
        return rValue.getValue();
    }

    /**
     * Sets minimum number of size bytes required to encode the TLV length.
     *
     * @param value minimum length size.
     */
    public void setMinLengthSize(int value) {
        // A value the native side rejects surfaces as an exception from NResult.check.
        NResult.check(BerTlvSetMinLengthSize(getHandle(), value));
    }
}
