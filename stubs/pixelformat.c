/*
 * Stand-in for the native media library's pixel formats, which can't be had: the native types of
 * NPixelFormat, NPixelType, NChannelFormat and NExtraChannel, and the work on a format int
 * (bits 0-7 pixel type, 8-11 extra channel, 12-15 channel count with the extra channel, 16-19
 * channel format, 20-23 log2 of the bits per channel, 24-27 index size (n for 2^(n-1) bits),
 * bit 28 separated): composing, checking, deriving, sizing and naming formats.
 */
#include "ncore.h"

#include <stdio.h>
#include <string.h>

N_DEFINE_TYPE(NPixelFormat, NULL)
N_DEFINE_TYPE(NPixelType, NULL)
N_DEFINE_TYPE(NChannelFormat, NULL)
N_DEFINE_TYPE(NExtraChannel, NULL)

#define PF_TYPE(v) ((v) & 0xFF)
#define PF_EXTRA(v) (((v) >> 8) & 0xF)
#define PF_COUNT(v) (((v) >> 12) & 0xF)
#define PF_FORMAT(v) (((v) >> 16) & 0xF)
#define PF_LOG2(v) (((v) >> 20) & 0xF)
#define PF_INDEX(v) (((v) >> 24) & 0xF)
#define PF_SEPARATED 0x10000000
#define PF_INDEX_MASK 0x0F000000

#define PT_GRAYSCALE 1
#define PT_RGB 3
#define CF_UNSIGNED 0
#define CF_FLOATING_POINT 2

int NPixelFormatIsValid(int value)
{
	int type = PF_TYPE(value), extra = PF_EXTRA(value), format = PF_FORMAT(value);
	int log2 = PF_LOG2(value), index = PF_INDEX(value), count = PF_COUNT(value);
	if (value & 0xE0000000) return 0;
	if (type != PT_GRAYSCALE && type != PT_RGB) return 0;
	if (extra > 2 || count != (type == PT_RGB ? 3 : 1) + (extra != 0)) return 0;
	if (format > CF_FLOATING_POINT || log2 > 6) return 0;
	/* floating point: only 32 or 64 bits; below 8 bits: only unsigned grayscale, no extra channel */
	if (format == CF_FLOATING_POINT && log2 < 5) return 0;
	if (log2 < 3 && (format != CF_UNSIGNED || type != PT_GRAYSCALE || extra)) return 0;
	/* indexed: only RGB 8U with or without alpha, 1 to 8 bits an index, never separated */
	if (index && (index > 4 || type != PT_RGB || format != CF_UNSIGNED || log2 != 3 || extra > 1
			|| (value & PF_SEPARATED))) return 0;
	/* separated: only more than one channel of whole bytes */
	if ((value & PF_SEPARATED) && (count < 2 || log2 < 3)) return 0;
	return 1;
}

static int NPixelFormatCheck(int value)
{
	return NPixelFormatIsValid(value) ? N_OK : NError(N_E_ARGUMENT, "0x%08X is not a pixel format", value);
}

/* Log2 of a power of two from 1 to 2^maxLog2, or -1. */
static int NLog2(int value, int maxLog2)
{
	for (int i = 0; i <= maxLog2; i++) {
		if (value == 1 << i) return i;
	}
	return -1;
}

/* Hands out candidate when it is a format, else refuses: the format has no such variant. */
static int NPixelFormatVariantOut(int value, int candidate, const char *variant, int *rValue)
{
	int result = NPixelFormatCheck(value);
	if (result) return result;
	if (!rValue) return NError(N_E_ARGUMENT_NULL, "rValue is null");
	if (!NPixelFormatIsValid(candidate)) return NError(N_E_NOT_SUPPORTED, "0x%08X has no %s variant", value, variant);
	*rValue = candidate;
	return N_OK;
}

int NPixelFormatCreate(int pixelType, int extraChannel, int channelCount, int channelFormat, int bitsPerChannel,
	int bitsPerIndex, uint8_t isSeparated, int *rValue)
{
	int log2 = NLog2(bitsPerChannel, 6), index = bitsPerIndex ? NLog2(bitsPerIndex, 7) + 1 : 0;
	if (!rValue) return NError(N_E_ARGUMENT_NULL, "rValue is null");
	/* parts that overflow their fields would make another format */
	if ((unsigned)pixelType > 0xFF || (unsigned)(extraChannel | channelCount | channelFormat) > 0xF || log2 < 0 || (bitsPerIndex && !index))
		return NError(N_E_ARGUMENT, "no pixel format has these parts");
	int value = pixelType | extraChannel << 8 | channelCount << 12 | channelFormat << 16 | log2 << 20 | index << 24
		| (isSeparated ? PF_SEPARATED : 0);
	if (!NPixelFormatIsValid(value)) return NError(N_E_ARGUMENT, "no pixel format has these parts (0x%08X)", value);
	*rValue = value;
	return N_OK;
}

int NPixelFormatGetIndexed(int value, int bitsPerIndex, int *rValue)
{
	int log2 = NLog2(bitsPerIndex, 3);
	if (log2 < 0) return NError(N_E_ARGUMENT_OUT_OF_RANGE, "bitsPerIndex %d is not 1, 2, 4 or 8", bitsPerIndex);
	return NPixelFormatVariantOut(value, (value & ~PF_INDEX_MASK) | (log2 + 1) << 24, "indexed", rValue);
}

int NPixelFormatGetNonIndexed(int value, int *rValue)
{
	return NPixelFormatVariantOut(value, value & ~PF_INDEX_MASK, "non-indexed", rValue);
}

int NPixelFormatGetSeparated(int value, int *rValue)
{
	return NPixelFormatVariantOut(value, value | PF_SEPARATED, "separated", rValue);
}

int NPixelFormatGetNonSeparated(int value, int *rValue)
{
	return NPixelFormatVariantOut(value, value & ~PF_SEPARATED, "non-separated", rValue);
}

int NPixelFormatGetWithExtraChannel(int value, int extraChannel, int *rValue)
{
	if (extraChannel < 0 || extraChannel > 2) return NError(N_E_ARGUMENT_OUT_OF_RANGE, "extraChannel %d is unknown", extraChannel);
	/* the channel count without the old extra channel, plus the new one */
	int count = PF_COUNT(value) - (PF_EXTRA(value) != 0) + (extraChannel != 0);
	return NPixelFormatVariantOut(value, (value & ~0xFF00) | extraChannel << 8 | count << 12, "extra channel", rValue);
}

int NPixelFormatGetPixelType(int value)
{
	return NPixelFormatIsValid(value) ? PF_TYPE(value) : 0;
}

/* An indexed format's pixel is its index; 0 for an int that is no format. */
int NPixelFormatGetBitsPerPixel(int value)
{
	if (!NPixelFormatIsValid(value)) return 0;
	return PF_INDEX(value) ? 1 << (PF_INDEX(value) - 1) : PF_COUNT(value) << PF_LOG2(value);
}

/* The whole bytes that a pixel takes up (1 for a pixel of less than a byte). */
size_t NPixelFormatGetBytesPerPixel(int value)
{
	return ((size_t)NPixelFormatGetBitsPerPixel(value) + 7) / 8;
}

/* Rounds length pixels up to whole bytes, then to a multiple of alignment (0 and 1 add nothing). */
int NPixelFormatCalcRowSize(int bitsPerPixel, int length, size_t alignment, size_t *rValue)
{
	if (bitsPerPixel <= 0) return NError(N_E_ARGUMENT_OUT_OF_RANGE, "bitsPerPixel %d is not positive", bitsPerPixel);
	if (length < 0) return NError(N_E_ARGUMENT_OUT_OF_RANGE, "length %d is negative", length);
	if (!rValue) return NError(N_E_ARGUMENT_NULL, "rValue is null");
	uint64_t bytes = ((uint64_t)bitsPerPixel * (uint64_t)length + 7) / 8;
	size_t rest = alignment > 1 ? bytes % alignment : 0;
	*rValue = bytes + (rest ? alignment - rest : 0);
	return N_OK;
}

int NPixelFormatGetRowSize(int value, int length, size_t alignment, size_t *rValue)
{
	int result = NPixelFormatCheck(value);
	return result ? result : NPixelFormatCalcRowSize(NPixelFormatGetBitsPerPixel(value), length, alignment, rValue);
}

/* length entries of the non-indexed format; an indexed format's palette holds at most 2^bits. */
int NPixelFormatGetPaletteSize(int value, int length, size_t *rValue)
{
	int result = NPixelFormatCheck(value);
	if (result) return result;
	int index = PF_INDEX(value);
	if (length < 0 || (index && length > 1 << (1 << (index - 1))))
		return NError(N_E_ARGUMENT_OUT_OF_RANGE, "length %d is out of range", length);
	if (!rValue) return NError(N_E_ARGUMENT_NULL, "rValue is null");
	*rValue = (size_t)length * NPixelFormatGetBytesPerPixel(value & ~PF_INDEX_MASK);
	return N_OK;
}

/*
 * A null or empty format gives the name (RGB_A_8U, RGB_8U_INDEXED_4, GRAYSCALE_16S_SEPARATED;
 * UNDEFINED for 0 and the hex value for another int that is no format); "X" gives the hex value.
 */
int NPixelFormatToStringN(int value, const char *format, char **rhValue)
{
	static const char *const extras[] = { "", "_A", "_PA" };
	char index[16] = "";
	if (format && *format) {
		if (strcmp(format, "X")) return NError(N_E_ARGUMENT, "unknown format \"%s\"", format);
		return NStringOut(rhValue, "%08X", value);
	}
	if (!value) return NStringOut(rhValue, "UNDEFINED");
	if (!NPixelFormatIsValid(value)) return NStringOut(rhValue, "0x%08X", value);
	if (PF_INDEX(value)) snprintf(index, sizeof(index), "_INDEXED_%d", NPixelFormatGetBitsPerPixel(value));
	return NStringOut(rhValue, "%s%s_%d%c%s%s", PF_TYPE(value) == PT_RGB ? "RGB" : "GRAYSCALE", extras[PF_EXTRA(value)],
		1 << PF_LOG2(value), "USF"[PF_FORMAT(value)], index, value & PF_SEPARATED ? "_SEPARATED" : "");
}
