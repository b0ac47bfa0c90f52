/*
 * Holds int tag numbers 0x80 to 0xA4 for the SCardBITCDTags data objects; 0x84 and 0x88 to 0x8E
 * are not defined here.
 */
package com.pelnenor.smartcards.biometry;

public final class SCardBITCDTags {

	public static final int MAXIMUM_VERIFICATION_DATA_SIZE = 0x80;
	public static final int MAXIMUM_REFERENCE_DATA_SIZE = 0x81;
	public static final int NUMBER_OF_BIOMETRIC_TEMPLATES = 0x82;
	public static final int REENROLLMENT_POSSIBILITY = 0x83;
	public static final int MINIMUM_VERIFICATION_DATA_QUALITY = 0x85;
	public static final int INITIAL_RETRY_COUNTER = 0x86;
	public static final int INTERNAL_QUALITY_RESTRICTIONS = 0x87;
	public static final int PROPRIETARY_DATA = 0x8F;
	/**
	 * Same value as SCardBITBHTBAPTTags' constant of this name and as SCardBITBHTTags.BIT_INDEX.
	 */
	public static final int	BIOMETRIC_AUTHENTICATION_TYPE_AND_FMR_GRADE = 0x90;
	public static final int ALGORITHM_IDENTIFIER = 0xA4;

	// ===========================================================
	// Private constructors
	// ===========================================================

	private SCardBITCDTags() {
	}
}
