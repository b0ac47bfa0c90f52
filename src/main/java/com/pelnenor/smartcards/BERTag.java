package com.pelnenor.smartcards;

import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;

/**
 * Predefined BER-TLV tags according to ITU X.690 standard.
 */
public final class BERTag {

    private static native int BerTagTypeOf(HNObjectByReference rhValue);

    private static native int BerTagReadN(HNObject hBuffer, NativeSizeByReference rSize, IntByReference rTag);

    private static native int BerTagReadEx(ByteBuffer pBuffer, NativeSize size, NativeSizeByReference rSize, IntByReference rTag);

    private static native int BerTagCreate(int bertagClass, int encoding, int number, IntByReference rValue);

    private static native boolean BerTagIsValid(int value, boolean ffIsValidForTheFirstByte);

    private static native int BerTagWriteN(int value, HNObject hBuffer, NativeSizeByReference rSize);

    private static native int BerTagWrite(int value, ByteBuffer pBuffer, NativeSize size, NativeSizeByReference rSize);

    private static native int BerTagSaveToMemoryN(int value, HNObjectByReference rhBuffer);

    private static native int BerTagGetClass(int value);

    private static native int BerTagGetEncoding(int value);

    private static native int BerTagGetNumber(int value);

    private static native NativeSize BerTagGetLength(int value);

    private static native int BerTagToStringN(int value, HNString format, HNStringByReference rhStr);

    static {
        // Binds this class's private native methods to the media library before any public method
        // can reach them.
        Native.register(BERTag.class, NMedia.NATIVE_LIBRARY);
    }

    /**
     * Gets the native type of this object.
     *
     * @return The native type of this object.
     */
    public static NType nativeTypeOf() {
        HNObjectByReference rhValue = new HNObjectByReference();
        NResult.check(BerTagTypeOf(rhValue));
        HNObject hValue = rhValue.getValue();
        try {
            // After fromHandle returns, the NType owns the reference. hValue is cleared so the
            // finally block releases it only on failure.
            NType value = NObject.fromHandle(hValue, true, true, NType.class);
            hValue = null;
            return value;
        } finally {
            NObject.unref(hValue);
        }
    }

    // ===========================================================
    // End of contents
    // ===========================================================
    /**
     * BER End-of-contents tag.
     */
    public static final int END_OF_CONTENTS = 0;

    // ===========================================================
    // Universal class types
    // ===========================================================
    /**
     * Universal class. BER Boolean tag.
     */
    public static final int BOOLEAN = 1;
    /**
     * Universal class. BER Integer tag.
     */
    public static final int INTEGER = 2;
    /**
     * Universal class. BER Bit string tag.
     */
    public static final int BIT_STRING = 3;
    /**
     * Universal class. BER Octet string tag.
     */
    public static final int OCTET_STRING = 4;
    /**
     * Universal class. BER NULL tag.
     */
    public static final int NULL = 5;
    /**
     * Universal class. BER Object identifier tag.
     */
    public static final int OBJECT_IDENTIFIER = 6;
    /**
     * Universal class. BER Object descriptor tag.
     */
    public static final int OBJECT_DESCRIPTOR = 7;
    /**
     * Universal class. BER External tag.
     */
    public static final int EXTERNAL = 8;
    /**
     * Universal class. BER Instance of tag.
     */
    public static final int INSTANCE_OF = 8;
    /**
     * Universal class. BER Real tag.
     */
    public static final int REAL = 9;
    /**
     * Universal class. BER Enumerated tag.
     */
    public static final int ENUMERATED = 10;
    /**
     * Universal class. BER (Embedded PDV) tag.
     */
    public static final int EMBEDDED_PDV = 11;
    /**
     * Universal class. BER (UTF8 String) tag.
     */
    public static final int UTF8_STRING = 12;
    /**
     * Universal class. BER (Relative Object Identifier) tag.
     */
    public static final int RELATIVE_OBJECT_IDENTIFIER = 13;
    /**
     * Universal class. BER Sequence tag.
     */
    public static final int SEQUENCE = 16;
    /**
     * Universal class. BER Sequence of tag.
     */
    public static final int SEQUENCE_OF = 16;
    /**
     * Universal class. BER Set tag.
     */
    public static final int SET = 17;
    /**
     * Universal class. BER Set of tag.
     */
    public static final int SET_OF = 17;
    /**
     * Universal class. BER Numeric String tag.
     */
    public static final int NUMERIC_STRING = 18;
    /**
     * Universal class. BER Printable String tag.
     */
    public static final int PRINTABLE_STRING = 19;
    /**
     * Universal class. BER Teletex String tag.
     */
    public static final int TELETEX_STRING = 20;
    /**
     * Universal class. BER T61 String tag.
     */
    public static final int T61_STRING = 20;
    /**
     * Universal class. BER Videotex String tag.
     */
    public static final int VIDEOTEX_STRING = 21;
    /**
     * Universal class. BER IA5 String tag.
     */
    public static final int IA5_STRING = 22;
    /**
     * Universal class. BER UTC Time tag.
     */
    public static final int UTC_TIME = 23;
    /**
     * Universal class. BER Generalized Time tag.
     */
    public static final int GENERALIZED_TIME = 24;
    /**
     * Universal class. BER Graphic String tag.
     */
    public static final int GRAPHIC_STRING = 25;
    /**
     * Universal class. BER Visible String tag.
     */
    public static final int VISIBLE_STRING = 26;
    /**
     * Universal class. BER ISO646 String tag.
     */
    public static final int ISO646_STRING = 26;
    /**
     * Universal class. BER General String tag.
     */
    public static final int GENERAL_STRING = 27;
    /**
     * Universal class. BER Universal String tag.
     */
    public static final int UNIVERSAL_STRING = 28;
    /**
     * Universal class. BER Character String tag.
     */
    public static final int CHARACTER_STRING = 29;
    /**
     * Universal class. BER (Basic Multilingual Plane) tag.
     */
    public static final int BMP_STRING = 30;

    /**
     * Creates BER-TLV tag with the specified properties.
     *
     * @param bertagClass class of the BER-TLV tag.
     * @param encoding    encoding of the BER-TLV tag.
     * @param number      number of the BER-TLV tag.
     * @return BER-TLV tag with the specified properties.
     */
    public static int getValue(BERTagClass bertagClass, BERTagEncoding encoding, int number) {
        IntByReference rValue = new IntByReference();
        // Throws NullPointerException if bertagClass or encoding is null. number is a bare tag
        // number such as SEQUENCE (16), and class and encoding are passed separately as their
        // integer values.
        NResult.check(BerTagCreate(bertagClass.getValue(), encoding.getValue(), number, rValue));
        return rValue.getValue();
    }

    /**
     * Reads BER-TLV tag from {@code ByteBuffer} and advances the buffer appropriately.
     *
     * @param buffer a {@link java.nio.ByteBuffer} BER-TLV tag is read from.
     * @return BER-TLV tag.
     */
    public static int read(ByteBuffer buffer) {
        if (buffer == null) {
            throw new NullPointerException("buffer");
        }

        IntByReference rTag = new IntByReference();
        NativeSizeByReference rSize = new NativeSizeByReference();
        try {
            // The native reader is bounded by remaining(), counted from the current position.
            NResult.check(BerTagReadEx(buffer, new NativeSize(buffer.remaining()), rSize, rTag));
            return rTag.getValue();
        } finally {
            // This runs in finally, so the position moves by the bytes consumed even if the read
            // fails. A position beyond the limit makes position() throw IllegalArgumentException.
            buffer.position(buffer.position() + rSize.getValue().intValue());
        }
    }

    /**
     * Reads BER-TLV tag from the specified {@link NBuffer}.
     *
     * @param buffer a buffer where the BER-TLV tag is read from.
     * @return BER-TLV tag.
     */
    public static int read(NBuffer buffer) {
        if (buffer == null) {
            throw new NullPointerException("buffer");
        }

        IntByReference rTag = new IntByReference();
        NativeSizeByReference rSize = new NativeSizeByReference();
        // Unlike the ByteBuffer overload, the consumed size is discarded, and the NBuffer is not
        // repositioned.
        NResult.check(BerTagReadN(buffer.getHandle(), rSize, rTag));
        return rTag.getValue();
    }

    /**
     * Verifies value of BER-TLV tag.
     *
     * @param tag                     value of BER-TLV tag.
     * @param ffIsValidForTheFirstByte pass false to use the standard check, true if 0xFF is valid for the first byte.
     * @return {@code true} if BER-TLV tag is valid; otherwise, {@code false}.
     */
    public static boolean isValid(int tag, boolean ffIsValidForTheFirstByte) {
        // The native call returns a boolean rather than a status code, so nothing goes through
        // NResult.check here.
        return BerTagIsValid(tag, ffIsValidForTheFirstByte);
    }

    /**
     * Writes the specified BER-TLV tag to the specified buffer and advances the buffer position.
     *
     * @param buffer the buffer that tag is written to.
     * @param tag    the BER-TLV tag that is written to the specified buffer.
     * @return returns the number of bytes occupied by the specified tag.
     */
    public static int write(ByteBuffer buffer, int tag) {
        if (buffer == null) {
            throw new NullPointerException("buffer");
        }

        NativeSizeByReference rSize = new NativeSizeByReference();
        try {
            // The native writer is bounded by remaining(), counted from the current position.
            NResult.check(BerTagWrite(tag, buffer, new NativeSize(buffer.remaining()), rSize));
            // The byte count is taken before the finally block runs. The caller gets the tag
            // length, and the buffer has already moved past the tag.
            return rSize.getValue().intValue();
        } finally {
            // The position advances even if the write fails. Moving beyond the limit throws
            // IllegalArgumentException.
            buffer.position(buffer.position() + rSize.getValue().intValue());
        }
    }

    /**
     * Writes the specified BER-TLV tag to the specified buffer.
     *
     * @param buffer an buffer that tag is written to.
     * @param tag    the BER-TLV tag that is written to the specified buffer.
     * @return returns the number of bytes occupied by the specified tag.
     */
    public static int write(NBuffer buffer, int tag) {
        if (buffer == null) {
            throw new NullPointerException("buffer");
        }

        NativeSizeByReference rSize = new NativeSizeByReference();
        // The NBuffer is not repositioned, and only the byte count is returned.
        NResult.check(BerTagWriteN(tag, buffer.getHandle(), rSize));
        return rSize.getValue().intValue();
    }

    /**
     * Saves BER-TLV tag into a new instance of {@link com.pelnenor.io.NBuffer NBuffer}.
     *
     * @param tag BER-TLV tag.
     * @return BER-TLV tag saved into a new instance of {@link com.pelnenor.io.NBuffer NBuffer}.
     */
    public static NBuffer save(int tag) {
        HNObjectByReference rhBuffer = new HNObjectByReference();
        NResult.check(BerTagSaveToMemoryN(tag, rhBuffer));
        HNObject hBuffer = rhBuffer.getValue();
        try {
            // The returned NBuffer holds the reference. hBuffer is cleared so the finally block
            // releases it only if wrapping fails.
            NBuffer buffer = NObject.fromHandle(hBuffer, NBuffer.class);
            hBuffer = null;
            return buffer;
        } finally {
            NObject.unref(hBuffer);
        }
    }

    /**
     * Gets class of the specified BER-TLV tag.
     *
     * @param tag BER-TLV tag.
     * @return The BERTagClass of the specified tag.
     */
    public static BERTagClass getClass(int tag) {
        // These native getters return their result directly instead of a status code, so no
        // NResult.check is applied to them. getClass(int) overloads Object.getClass() by parameter
        // only.
        return BERTagClass.get(BerTagGetClass(tag));
    }

    /**
     * Gets encoding of the specified BER-TLV tag.
     *
     * @param tag BER-TLV tag.
     * @return The encoding of the specified tag.
     */
    public static BERTagEncoding getEncoding(int tag) {
        return BERTagEncoding.get(BerTagGetEncoding(tag));
    }

    /**
     * Gets number of the specified BER-TLV tag.
     *
     * @param tag BER-TLV tag.
     * @return The number of the specified tag.
     */
    public static int getNumber(int tag) {
        return BerTagGetNumber(tag);
    }

    /**
     * Gets the number of bytes occupied by the specified tag.
     *
     * @param tag BER-TLV tag.
     * @return The number of bytes occupied by the specified tag.
     */
    public static int getLength(int tag) {
        // The NativeSize result is narrowed with intValue().
        return BerTagGetLength(tag).intValue();
    }

    /**
     * Creates a string representation of the specified BER-TLV tag.
     *
     * @param tag BER-TLV tag.
     * @return A string representation of the specified BER-TLV tag.
     */
    public String toString(int tag) {
        // Unlike the rest of the class, these are instance methods, so they need a BERTag
        // instance. A null format selects the default format.
        return toString(tag, null);
    }

    /**
     * Creates a string representation of the specified BER-TLV tag.
     *
     * @param tag    BER-TLV tag.
     * @param format The format to use or {@code null} to use the default format.
     * @return A string representation of the specified BER-TLV tag.
     */
    public String toString(int tag, String format) {
        // The wrapper gives the format to the native call. It is disposed in the outer finally
        // even when the call throws.
        NStringWrapper f = new NStringWrapper(format);
        try {
            HNStringByReference rhStr = new HNStringByReference();
            NResult.check(BerTagToStringN(tag, f.getHandle(), rhStr));
            HNString hStr = rhStr.getValue();
            try {
                // The native string is converted to a Java String before it is freed, and it is
                // freed even if the conversion throws.
                return NTypes.toString(hStr);
            } finally {
                NTypes.free(hStr);
            }
        } finally {
            f.dispose();
        }
    }
}
