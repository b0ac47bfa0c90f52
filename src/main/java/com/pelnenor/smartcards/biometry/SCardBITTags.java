/*
 * Holds int tag numbers for the SCardBITTags group, all within a single byte.
 */
package com.pelnenor.smartcards.biometry;

public final class SCardBITTags {

	public static final int	ALGORITHM_REFERENCE = 0x80;
	public static final int	REFERENCE_DATA_QUALIFIER = 0x83;
	public static final int	STANDARD_DATA_OBJECTS = 0xA0;
	public static final int	TAG_ALLOCATION_AUTHORITY_DATA_OBJECTS = 0xA1;
	/**
	 * Shares 0xA1 with the constant above, so both cannot serve as separate case labels in one
	 * switch.
	 */
	public static final int	BIOMETRIC_HEADER_TEMPLATE = 0xA1;
	public static final int	CONFIGURATION_DATA = 0xB1;

	// ===========================================================
	// Private constructors
	// ===========================================================

	private SCardBITTags() {
	}
}
