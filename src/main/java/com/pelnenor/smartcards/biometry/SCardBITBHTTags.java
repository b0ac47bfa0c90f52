/*
 * Holds int tag numbers for the SCardBITBHTTags data objects, ranging from 0x80 to 0xB1 and listed
 * out of numeric order. All fit SimpleTLV's 0..255 tag range.
 */
package com.pelnenor.smartcards.biometry;

public final class SCardBITBHTTags {

	public static final int	PATRON_HEADER_VERSION = 0x80;
	/**
	 * 0x90 is also the authentication-type-and-FMR-grade tag in the other tag classes, so a tag
	 * number alone does not tell which constant was meant; compare a SimpleTLV tag as getTag() &
	 * 0xFF.
	 */
	public static final int	BIT_INDEX = 0x90;
	public static final int	BDT_BIOMETRIC_TYPE = 0x81;
	public static final int	BDT_BIOMETRIC_SUBTYPE = 0x82;
	public static final int	BDT_CREATION_DATE = 0x83;
	public static final int	BDT_CREATOR = 0x84;
	public static final int	BDT_VALIDITY_PERIOD = 0x85;
	public static final int	BDT_PRODUCT_IDENTIFIER = 0x86;
	public static final int	BDT_FORMAT_OWNER = 0x87;
	public static final int	BDT_FORMAT_TYPE = 0x88;
	public static final int	BIOMETRIC_ALGORITHM_PARAMETERS_DATA = 0x91;
	/**
	 * 0xB1 reappears as SCardBITTags.CONFIGURATION_DATA.
	 */
	public static final int	BIOMETRIC_ALGORITHM_PARAMETERS_TEMPLATE = 0xB1;
	public static final int BDT_CHALLENGE_RESPONSE = 0x93;
	public static final int BDT_INDEX = 0x94;
	public static final int BDT_PROCESSED_LEVEL = 0x95;
	public static final int BDT_PURPOSE = 0x96;
	public static final int BDT_QUALITY = 0x97;
	public static final int BIT_CREATION_DATE = 0x98;
	public static final int BIT_PATRON_FORMAT_OWNER = 0x99;
	public static final int BIT_PATRON_FORMAT_TYPE = 0x9A;
	public static final int BIT_VALIDIDTY_PERIOD = 0x9B;
	public static final int CBEFF_VERSION = 0x9C;
	public static final int STANDARD_BHT = 0xA1;
	public static final int PROPRIETARY_BHT = 0xA2;

	// ===========================================================
	// Private constructors
	// ===========================================================

	private SCardBITBHTTags() {
	}
}
