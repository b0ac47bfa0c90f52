/*
 * Checks that NSmartCardsBiometry packs an authentication type and an FMR grade into one byte and
 * gets both back for every pair of enum values. It also checks that bytes outside the valid set
 * are refused by the check and by both getters.
 */
package com.pelnenor.smartcards.biometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NSmartCardsBiometryTest {

	@Test
	void packedByteGivesBackTypeAndGrade() {
		// The packed form of SYSTEM_ON_CARD with FMR_GRADE_5 is fixed at 0x25.
		assertEquals(0x25, NSmartCardsBiometry.makeAuthenticationTypeAndFmrGrade(SCardAuthenticationType.SYSTEM_ON_CARD, SCardFMRGrade.FMR_GRADE_5));
		// Every pair must round-trip, which also means no two pairs share a byte.
		for (SCardAuthenticationType type : SCardAuthenticationType.values()) {
			for (SCardFMRGrade grade : SCardFMRGrade.values()) {
				byte packed = NSmartCardsBiometry.makeAuthenticationTypeAndFmrGrade(type, grade);
				assertEquals(type, NSmartCardsBiometry.getAuthenticationType(packed));
				assertEquals(grade, NSmartCardsBiometry.getFMRGrade(packed));
			}
		}
	}

	@Test
	void validityChecks() {
		for (SCardAuthenticationType type : SCardAuthenticationType.values()) {
			assertTrue(NSmartCardsBiometry.authenticationTypeIsValid(type));
		}
		for (SCardFMRGrade grade : SCardFMRGrade.values()) {
			assertTrue(NSmartCardsBiometry.fmrGradeIsValid(grade));
		}
		assertTrue(NSmartCardsBiometry.authenticationTypeAndFmrGradeByteIsValid((byte) 0x16));
		// Each of these bytes fails the check, and both getters then throw instead of returning a
		// value.
		for (byte invalid : new byte[] {0x07, 0x30, (byte) 0xF0}) {
			assertFalse(NSmartCardsBiometry.authenticationTypeAndFmrGradeByteIsValid(invalid));
			assertThrows(IllegalArgumentException.class, () -> NSmartCardsBiometry.getAuthenticationType(invalid));
			assertThrows(IllegalArgumentException.class, () -> NSmartCardsBiometry.getFMRGrade(invalid));
		}
	}
}
