/*
 * Stand-in for the native smart-card library's APDU part: the ISO/IEC 7816-4 instruction bytes
 * that APDUInstruction names, whether an instruction's data is BER-TLV encoded (the odd variant)
 * and an instruction's name or hex.
 */
#include "ncore.h"

#include <stdlib.h>

N_DEFINE_TYPE(ApduInstruction, NULL)

/* The instructions that APDUInstruction names, by its constants' names. */
static const struct {
	uint8_t ins;
	const char *name;
} apduNames[] = {
	{ 0x04, "DEACTIVATE_FILE" }, { 0x06, "DEACTIVATE_RECORD" }, { 0x08, "ACTIVATE_RECORD" },
	{ 0x0C, "ERASE_RECORD" }, { 0x0E, "ERASE_BINARY" }, { 0x0F, "ERASE_BINARY_BER_TLV" },
	{ 0x10, "PERFORM_SCQL_OPERATION" }, { 0x12, "PERFORM_TRANSACTION_OPERATION" },
	{ 0x14, "PERFORM_USER_OPERATION" }, { 0x20, "VERIFY" }, { 0x21, "VERIFY_BER_TLV" },
	{ 0x22, "MANAGE_SECURITY_ENVIRONMENT" }, { 0x24, "CHANGE_REFERENCE_DATA" },
	{ 0x25, "CHANGE_REFERENCE_DATA_BER_TLV" }, { 0x26, "DISABLE_VERIFICATION_REQUIREMENT" },
	{ 0x28, "ENABLE_VERIFICATION_REQUIREMENT" }, { 0x2A, "PERFORM_SECURITY_OPERATION" },
	{ 0x2B, "PERFORM_SECURITY_OPERATION_BER_TLV" }, { 0x2C, "RESET_RETRY_COUNTER" },
	{ 0x2D, "RESET_RETRY_COUNTER_BER_TLV" }, { 0x2E, "PERFORM_BIOMETRIC_OPERATION" },
	{ 0x2F, "PERFORM_BIOMETRIC_OPERATION_BER_TLV" }, { 0x33, "COMPARE" }, { 0x34, "GET_ATTRIBUTE" },
	{ 0x35, "GET_ATTRIBUTE_BER_TLV" }, { 0x40, "APPLICATION_MANAGEMENT_REQUEST" },
	{ 0x41, "APPLICATION_MANAGEMENT_REQUEST_BER_TLV" }, { 0x44, "ACTIVATEFILE" },
	{ 0x46, "GENERATE_ASYMMETRIC_KEY_PAIR" }, { 0x47, "GENERATE_ASYMMETRIC_KEY_PAIR_BER_TLV" },
	{ 0x70, "MANAGE_CHANNEL" }, { 0x82, "EXTERNAL_AUTHENTICATE" }, { 0x84, "GET_CHALLENGE" },
	{ 0x86, "GENERAL_AUTHENTICATE" }, { 0x87, "GENERAL_AUTHENTICATE_BER_TLV" },
	{ 0x88, "INTERNAL_AUTHENTICATE" }, { 0xA0, "SEARCH_BINARY" }, { 0xA1, "SEARCH_BINARY_BER_TLV" },
	{ 0xA2, "SEARCH_RECORD" }, { 0xA4, "SELECT" }, { 0xA5, "SELECT_DATA" }, { 0xB0, "READ_BINARY" },
	{ 0xB1, "READ_BINARY_BER_TLV" }, { 0xB2, "READ_RECORD" }, { 0xB3, "READ_RECORD_BER_TLV" },
	{ 0xC0, "GET_RESPONSE" }, { 0xC2, "ENVELOPE" }, { 0xC3, "ENVELOPE_BER_TLV" }, { 0xCA, "GET_DATA" },
	{ 0xCB, "GET_DATA_BER_TLV" }, { 0xCC, "GET_NEXT_DATA" }, { 0xCD, "GET_NEXT_DATA_BER_TLV" },
	{ 0xCF, "MANAGE_DATA" }, { 0xD0, "WRITE_BINARY" }, { 0xD1, "WRITE_BINARY_BER_TLV" },
	{ 0xD2, "WRITE_RECORD" }, { 0xD6, "UPDATE_BINARY" }, { 0xD7, "UPDATE_BINARY_BER_TLV" },
	{ 0xD8, "PUT_NEXT_DATA" }, { 0xD9, "PUT_NEXT_DATA_BER_TLV" }, { 0xDA, "PUT_DATA" },
	{ 0xDB, "PUT_DATA_BER_TLV" }, { 0xDC, "UPDATE_RECORD" }, { 0xDD, "UPDATE_RECORD_BER_TLV" },
	{ 0xDE, "UPDATE_DATA" }, { 0xDF, "UPDATE_DATA_BER_TLV" }, { 0xE0, "CREATE_FILE" },
	{ 0xE2, "APPEND_RECORD" }, { 0xE4, "DELETE_FILE" }, { 0xE6, "TERMINATE_DF" }, { 0xE8, "TERMINATE_EF" },
	{ 0xEA, "LOAD_APPLICATION" }, { 0xEB, "LOAD_APPLICATION_BER_TLV" }, { 0xEC, "REMOVE_APPLICATION" },
	{ 0xED, "REMOVE_APPLICATION_BER_TLV" }, { 0xEE, "DELETE_DATA" }, { 0xFE, "TERMINATE_CARD_USAGE" },
};

static const char *ApduName(uint8_t ins)
{
	for (size_t i = 0; i < sizeof(apduNames) / sizeof(apduNames[0]); i++) {
		if (apduNames[i].ins == ins) return apduNames[i].name;
	}
	return NULL;
}

/*
 * Formats value for the smart-card ToStringN functions: a null or empty format gives name, or
 * "0x" and hex of digits digits when name is null; "X" or "x" and an optional width give hex only.
 */
int SCardValueToString(const char *name, unsigned value, int digits, const char *format, char **rhValue)
{
	if (!format || !*format) {
		return name ? NStringOut(rhValue, "%s", name) : NStringOut(rhValue, "0x%0*X", digits, value);
	}
	char *end;
	long width = (format[0] == 'X' || format[0] == 'x') ? (format[1] ? strtol(format + 1, &end, 10) : 0) : -1;
	if (width < 0 || width > 16 || (format[1] && *end)) return NError(N_E_ARGUMENT, "unsupported format '%s'", format);
	return NStringOut(rhValue, format[0] == 'X' ? "%0*X" : "%0*x", (int)width, value);
}

int ApduInstructionIsValid(int8_t instruction)
{
	return ApduName((uint8_t)instruction) != NULL;
}

int ApduInstructionIsDataBerTlvEncoded(int8_t instruction)
{
	return instruction & 1;
}

int ApduInstructionToStringN(int8_t instruction, const char *format, char **rhResult)
{
	return SCardValueToString(ApduName((uint8_t)instruction), (uint8_t)instruction, 2, format, rhResult);
}
