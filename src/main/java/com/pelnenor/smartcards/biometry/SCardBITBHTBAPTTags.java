/*
 * Holds int tag numbers 0x81 to 0x91 for the SCardBITBHTBAPTTags data objects; all fit the 0..255
 * range SimpleTLV's tag constructor accepts.
 */
package com.pelnenor.smartcards.biometry;

public final class SCardBITBHTBAPTTags {

	public static final int	FEATURE_COUNT_OR_LENGTH = 0x81;
	public static final int	FEATURE_ORDER = 0x82;
	public static final int	EXTENDED_FEATURE_HANDLING_INDICATOR = 0x83;
	public static final int	ALIGNMENT = 0x84;
	public static final int	MINIMUM_VERIFICATION_DATA_QUALITY = 0x85;
	/**
	 * Same name and value as the SCardBITCDTags constant.
	 */
	public static final int	BIOMETRIC_AUTHENTICATION_TYPE_AND_FMR_GRADE = 0x90;
	public static final int	MAXIMUM_RESPONSE_TIME = 0x91;

	// ===========================================================
	// Private constructors
	// ===========================================================

	private SCardBITBHTBAPTTags() {
	}
}
