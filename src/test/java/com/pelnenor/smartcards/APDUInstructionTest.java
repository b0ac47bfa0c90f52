/*
 * Tests APDUInstruction: the check for defined instruction codes, the flag for BER-TLV data, and
 * the naming of codes in text and hex.
 */
package com.pelnenor.smartcards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class APDUInstructionTest {

	@Test
	void instructionsAreCheckedAndNamed() {
		assertTrue(APDUInstruction.isValid(APDUInstruction.SELECT));
		assertTrue(APDUInstruction.isValid(APDUInstruction.TERMINATE_CARD_USAGE));
		// 0x1C is not a defined code, and 0x1A4 lies outside the byte range; both give false.
		assertFalse(APDUInstruction.isValid(0x1C));
		assertFalse(APDUInstruction.isValid(0x1A4));

		assertTrue(APDUInstruction.isDataBERTLVEncoded(APDUInstruction.READ_BINARY_BER_TLV));
		assertFalse(APDUInstruction.isDataBERTLVEncoded(APDUInstruction.READ_BINARY));
		// Unlike isValid, this method throws for codes outside 0 to 255 instead of returning
		// false.
		assertThrows(IllegalArgumentException.class, () -> APDUInstruction.isDataBERTLVEncoded(256));
		assertThrows(IllegalArgumentException.class, () -> APDUInstruction.isDataBERTLVEncoded(-1));

		APDUInstruction instruction = new APDUInstruction();
		// A defined code prints its name, and an unknown code prints "0x" and its hex. "x4" gives
		// four lower-case hex digits, and "N" is refused.
		assertEquals("SELECT", instruction.toString(0xA4));
		assertEquals("GET_DATA_BER_TLV", instruction.toString(0xCB));
		assertEquals("0x1C", instruction.toString(0x1C));
		assertEquals("00a4", instruction.toString(0xA4, "x4"));
		assertThrows(IllegalArgumentException.class, () -> instruction.toString(0xA4, "N"));
	}
}
