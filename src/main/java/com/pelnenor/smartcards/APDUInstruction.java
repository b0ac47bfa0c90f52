/*
 * Names smart card APDU instruction codes as int constants and wraps native library functions that
 * JNA binds to this class when it is loaded. The helpers check that an instruction lies in 0..255,
 * narrow it to a byte and pass it to the native side to test validity, to test whether its data is
 * BER-TLV encoded, or to format it as text. Native handles are released in finally blocks, so they
 * are freed when a call fails and once their value has been copied out.
 */
package com.pelnenor.smartcards;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

/**
 * Smart card APDU instruction bytes and helpers backed by the native library.
 */
public final class APDUInstruction {

	/**
	 * Fills pValue with a handle to the native type information and returns a status code.
	 */
	private static native int ApduInstructionTypeOf(HNObjectByReference pValue);

	/**
	 * Returns the native type information of the object.
	 * 
	 * @return the native type information of the object.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		// The status code goes through NResult.check before the handle is read.
		NResult.check(ApduInstructionTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Ownership passed to the returned object; do not release it below.
			hValue = null;
			return value;
		} finally {
			// If fromHandle throws, hValue still holds the handle and it is released here; on
			// success hValue was cleared above, so null is passed instead.
			NObject.unref(hValue);
		}
	}

	/**
	 * Checks if instruction is valid.
	 * 
	 * @param instruction byte representing instruction.
	 * @return {@code true} if instruction is valid; {@code false} otherwise.
	 */
	private static native boolean ApduInstructionIsValid(byte instruction);

	/**
	 * Checks if data to this instruction should be BER-TLV encoded.
	 * 
	 * @param instruction byte representing instruction.
	 * @return {@code true} if data should be BER-TLV encoded; {@code false}
	 *         otherwise.
	 */
	private static native boolean ApduInstructionIsDataBerTlvEncoded(byte instruction);

	/**
	 * The codes are ints rather than bytes so values above 0x7F, such as SELECT at 0xA4, stay
	 * positive and pass the 0..255 checks below. Most BER_TLV variants are their paired code plus
	 * one, for example VERIFY 0x20 and VERIFY_BER_TLV 0x21.
	 */
	public static final int DEACTIVATE_FILE = 0x04;

	public static final int DEACTIVATE_RECORD = 0x06;

	public static final int ACTIVATE_RECORD = 0x08;

	public static final int ERASE_RECORD = 0x0C;

	public static final int ERASE_BINARY = 0x0E;

	public static final int ERASE_BINARY_BER_TLV = 0x0F;

	public static final int PERFORM_SCQL_OPERATION = 0x10;

	public static final int PERFORM_TRANSACTION_OPERATION = 0x12;

	public static final int PERFORM_USER_OPERATION = 0x14;

	public static final int VERIFY = 0x20;

	public static final int VERIFY_BER_TLV = 0x21;

	public static final int MANAGE_SECURITY_ENVIRONMENT = 0x22;

	public static final int CHANGE_REFERENCE_DATA = 0x24;

	public static final int CHANGE_REFERENCE_DATA_BER_TLV = 0x25;

	public static final int DISABLE_VERIFICATION_REQUIREMENT = 0x26;

	public static final int ENABLE_VERIFICATION_REQUIREMENT = 0x28;

	public static final int PERFORM_SECURITY_OPERATION = 0x2A;

	public static final int PERFORM_SECURITY_OPERATION_BER_TLV = 0x2B;

	public static final int RESET_RETRY_COUNTER = 0x2C;

	public static final int RESET_RETRY_COUNTER_BER_TLV = 0x2D;

	public static final int PERFORM_BIOMETRIC_OPERATION = 0x2E;

	public static final int PERFORM_BIOMETRIC_OPERATION_BER_TLV = 0x2F;

	public static final int COMPARE = 0x33;

	public static final int GET_ATTRIBUTE = 0x34;

	public static final int GET_ATTRIBUTE_BER_TLV = 0x35;

	public static final int APPLICATION_MANAGEMENT_REQUEST = 0x40;

	public static final int APPLICATION_MANAGEMENT_REQUEST_BER_TLV = 0x41;

	public static final int ACTIVATEFILE = 0x44;

	public static final int GENERATE_ASYMMETRIC_KEY_PAIR = 0x46;

	public static final int GENERATE_ASYMMETRIC_KEY_PAIR_BER_TLV = 0x47;

	public static final int MANAGE_CHANNEL = 0x70;

	public static final int EXTERNAL_AUTHENTICATE = 0x82;

	public static final int GET_CHALLENGE = 0x84;

	public static final int GENERAL_AUTHENTICATE = 0x86;

	public static final int GENERAL_AUTHENTICATE_BER_TLV = 0x87;

	public static final int INTERNAL_AUTHENTICATE = 0x88;

	public static final int SEARCH_BINARY = 0xA0;

	public static final int SEARCH_BINARY_BER_TLV = 0xA1;

	public static final int SEARCH_RECORD = 0xA2;

	public static final int SELECT = 0xA4;

	public static final int SELECT_DATA = 0xA5;

	public static final int READ_BINARY = 0xB0;

	public static final int READ_BINARY_BER_TLV = 0xB1;

	public static final int READ_RECORD = 0xB2;

	public static final int READ_RECORD_BER_TLV = 0xB3;

	public static final int GET_RESPONSE = 0xC0;

	public static final int ENVELOPE = 0xC2;

	public static final int ENVELOPE_BER_TLV = 0xC3;

	public static final int GET_DATA = 0xCA;

	public static final int GET_DATA_BER_TLV = 0xCB;

	public static final int GET_NEXT_DATA = 0xCC;

	public static final int GET_NEXT_DATA_BER_TLV = 0xCD;

	public static final int MANAGE_DATA = 0xCF;

	public static final int WRITE_BINARY = 0xD0;

	public static final int WRITE_BINARY_BER_TLV = 0xD1;

	public static final int WRITE_RECORD = 0xD2;

	public static final int UPDATE_BINARY = 0xD6;

	public static final int UPDATE_BINARY_BER_TLV = 0xD7;

	public static final int PUT_NEXT_DATA = 0xD8;

	public static final int PUT_NEXT_DATA_BER_TLV = 0xD9;

	public static final int PUT_DATA = 0xDA;

	public static final int PUT_DATA_BER_TLV = 0xDB;

	public static final int UPDATE_RECORD = 0xDC;

	public static final int UPDATE_RECORD_BER_TLV = 0xDD;

	public static final int UPDATE_DATA = 0xDE;

	public static final int UPDATE_DATA_BER_TLV = 0xDF;

	public static final int CREATE_FILE = 0xE0;

	public static final int APPEND_RECORD = 0xE2;

	public static final int DELETE_FILE = 0xE4;

	public static final int TERMINATE_DF = 0xE6;

	public static final int TERMINATE_EF = 0xE8;

	public static final int LOAD_APPLICATION = 0xEA;

	public static final int LOAD_APPLICATION_BER_TLV = 0xEB;

	public static final int DELETE_DATA = 0xEE;

	public static final int REMOVE_APPLICATION = 0xEC;

	public static final int REMOVE_APPLICATION_BER_TLV = 0xED;

	public static final int TERMINATE_CARD_USAGE = 0xFE;

	static {
		// Binds this class's native methods to NMedia.NATIVE_LIBRARY in the static initializer,
		// which runs before any of the class's static methods can be called.
		Native.register(APDUInstruction.class, NMedia.NATIVE_LIBRARY);
	}

	public static boolean isValid(int instruction) {
		// An out-of-range value returns false without calling the native side. For example, 256
		// gives false, while the other helpers throw for the same input.
		if ((instruction < 0) || (instruction > 255)) {
			return false;
		}
		// The cast keeps the low eight bits: 0xA4 (164) becomes the byte -92, which has the same
		// bit pattern the native function receives.
		return ApduInstructionIsValid((byte) instruction);
	}

	public static boolean isDataBERTLVEncoded(int instruction) {
		// Unlike isValid, an out-of-range instruction is an error here, not a false result.
		if ((instruction < 0) || (instruction > 255)) {
			throw new IllegalArgumentException("value must be in range [0..255]");
		}
		return ApduInstructionIsDataBerTlvEncoded((byte) instruction);
	}

	public String toString(int instruction) {
		// Passes a null format on to the two-argument overload, which wraps it and hands its
		// handle to the native formatter.
		return toString(instruction, null);
	}

	private static native int ApduInstructionToStringN(byte instruction, HNString format, HNStringByReference result);

	public String toString(int instruction, String format) {
		if ((instruction < 0) || (instruction > 255)) {
			throw new IllegalArgumentException("value must be in range [0..255]");
		}
		
		String value;
		// The wrapper owns a native copy of the format, and the outer finally disposes of it
		// whether or not the native call succeeds.
		NStringWrapper nf = new NStringWrapper(format);
		try {
			HNStringByReference result = new HNStringByReference();
			// The native call writes a newly allocated string handle into result. A failing status
			// is checked here, before that handle is read.
			NResult.check(ApduInstructionToStringN((byte) instruction, nf.getHandle(), result));
			HNString hValue = result.getValue();
			try {
				value = NTypes.toString(hValue);
			} finally {
				// Frees the native string even if converting it to a Java string throws.
				NTypes.free(hValue);
			}
		} finally {
			nf.dispose();
		}
		// value is returned only after both the result string and the format wrapper have been
		// released.
		return value;
	}

}
