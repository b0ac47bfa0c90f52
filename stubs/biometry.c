/*
 * Stand-in for the native media library's smart-card biometry part: the native types of
 * NSmartCardsBiometry and its SCard enums, and the byte that packs an authentication type
 * (SCardAuthenticationType, 0..2) with an FMR grade (SCardFMRGrade, 0..6, 0 for no indication).
 * The Java side gives no layout, so this one is chosen: the authentication type in bits 4-7 and
 * the FMR grade in bits 0-3 (SYSTEM_ON_CARD with FMR_GRADE_5 is 0x25). A byte is valid when both
 * fields are; an invalid type, grade or byte is refused with N_E_ARGUMENT.
 */
#include "ncore.h"

N_DEFINE_TYPE(NSmartCardsBiometry, NULL)
N_DEFINE_TYPE(SCardAuthenticationType, NULL)
N_DEFINE_TYPE(SCardFmrGrade, NULL)
N_DEFINE_TYPE(SCardBiometricType, NULL)
N_DEFINE_TYPE(SCardBiometricSubtype, NULL)
N_DEFINE_TYPE(SCardChallengeQualifier, NULL)

#define AUTHENTICATION_TYPE_SHIFT 4
#define FMR_GRADE_MASK 0x0F

int NSmartCardBiometryAuthenticationTypeIsValid(int authenticationType)
{
	return authenticationType >= 0 && authenticationType <= 2;
}

int NSmartCardBiometryFmrGradeIsValid(int fmrGrade)
{
	return fmrGrade >= 0 && fmrGrade <= 6;
}

int NSmartCardBiometryAuthenticationTypeAndFmrGradeByteIsValid(int8_t authenticationTypeAndFmrGradeByte)
{
	uint8_t value = (uint8_t)authenticationTypeAndFmrGradeByte;
	return NSmartCardBiometryAuthenticationTypeIsValid(value >> AUTHENTICATION_TYPE_SHIFT)
		&& NSmartCardBiometryFmrGradeIsValid(value & FMR_GRADE_MASK);
}

int NSmartCardBiometryMakeAuthenticationTypeAndFmrGradeByte(int authenticationType, int fmrGrade, uint8_t *rAuthenticationTypeAndFmrGradeByte)
{
	if (!rAuthenticationTypeAndFmrGradeByte) return NError(N_E_ARGUMENT_NULL, "rAuthenticationTypeAndFmrGradeByte is null");
	if (!NSmartCardBiometryAuthenticationTypeIsValid(authenticationType))
		return NError(N_E_ARGUMENT, "invalid authentication type %d", authenticationType);
	if (!NSmartCardBiometryFmrGradeIsValid(fmrGrade)) return NError(N_E_ARGUMENT, "invalid FMR grade %d", fmrGrade);
	*rAuthenticationTypeAndFmrGradeByte = (uint8_t)(authenticationType << AUTHENTICATION_TYPE_SHIFT | fmrGrade);
	return N_OK;
}

/* Unpacks a valid byte into its authentication type and FMR grade. */
static int NSmartCardBiometryUnpack(int8_t authenticationTypeAndFmrGradeByte, int *rAuthenticationType, int *rFmrGrade)
{
	uint8_t value = (uint8_t)authenticationTypeAndFmrGradeByte;
	if (!NSmartCardBiometryAuthenticationTypeAndFmrGradeByteIsValid(authenticationTypeAndFmrGradeByte))
		return NError(N_E_ARGUMENT, "invalid authentication type and FMR grade byte 0x%02X", value);
	if (!rAuthenticationType || !rFmrGrade) return NError(N_E_ARGUMENT_NULL, "result is null");
	*rAuthenticationType = value >> AUTHENTICATION_TYPE_SHIFT;
	*rFmrGrade = value & FMR_GRADE_MASK;
	return N_OK;
}

int NSmartCardBiometryGetAuthenticationType(int8_t authenticationTypeAndFmrGradeByte, int *rAuthenticationType)
{
	int fmrGrade;
	return NSmartCardBiometryUnpack(authenticationTypeAndFmrGradeByte, rAuthenticationType, &fmrGrade);
}

int NSmartCardBiometryGetFmrGrade(int8_t authenticationTypeAndFmrGradeByte, int *rFmrGrade)
{
	int authenticationType;
	return NSmartCardBiometryUnpack(authenticationTypeAndFmrGradeByte, &authenticationType, rFmrGrade);
}
