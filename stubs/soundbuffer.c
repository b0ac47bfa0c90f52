/*
 * Stand-in for the native media library's sound buffers (NSoundBuffer, NSoundFormat): samples of
 * interleaved channels in a sound format, with a sample rate, length, capacity and per-channel
 * min/max values; wrapping, converting between formats and channel counts, and editing.
 * Files, memory, streams and audio formats are in soundfile.c.
 */
#include "media.h"

#include <math.h>
#include <stdlib.h>
#include <string.h>

#define MAX_CHANNELS 15

typedef struct {
	NObject base;
	int format, sampleRate, length, capacity;
	NBufferObject *memory; /* holds the samples; shared with wrappers */
	uint8_t *samples;
	uint8_t minValue[MAX_CHANNELS * 8], maxValue[MAX_CHANNELS * 8]; /* one sample each */
} NSoundBufferObject;

N_DEFINE_TYPE(NSoundFormat, NULL)
N_DEFINE_TYPE(NSoundBuffer, NULL)

static void NSoundBufferFree(NObject *object)
{
	NObjectUnref(&((NSoundBufferObject *)object)->memory->base);
}

/* ---- Sound formats and values ---- */

static int CheckFormat(int format)
{
	int log2Bits = format >> 20 & 0xF, channelFormat = CHANNEL_FORMAT(format);
	if ((format & 0xFF000FFF) || !CHANNELS(format) || log2Bits < 3 || log2Bits > 6 || channelFormat > 2
		|| (channelFormat == 2 && log2Bits < 5))
		return NError(N_E_ARGUMENT, "0x%08X is not a valid sound format", format);
	return N_OK;
}

/* The NArray element type of a channel value: the channel format's Java type. */
static int ElementType(int format)
{
	static const int types[] = { 0, N_ELEMENT_BYTE, N_ELEMENT_SHORT, 0, N_ELEMENT_INT, 0, 0, 0, N_ELEMENT_LONG };
	int bytes = BYTES(format);
	return CHANNEL_FORMAT(format) == 2 ? (bytes == 4 ? N_ELEMENT_FLOAT : N_ELEMENT_DOUBLE) : types[bytes];
}

static void Limits(int format, long double *rMin, long double *rMax)
{
	int bits = BYTES(format) * 8;
	switch (CHANNEL_FORMAT(format)) {
	case 0: *rMin = 0; *rMax = ldexpl(1, bits) - 1; break;
	case 1: *rMin = -ldexpl(1, bits - 1); *rMax = ldexpl(1, bits - 1) - 1; break;
	default: *rMin = -1; *rMax = 1;
	}
}

#define READ(code, T) case code: { T v; memcpy(&v, p, sizeof(v)); return v; }
static long double ReadValue(int format, const uint8_t *p)
{
	switch (CHANNEL_FORMAT(format) << 4 | BYTES(format)) {
	READ(0x01, uint8_t) READ(0x02, uint16_t) READ(0x04, uint32_t) READ(0x08, uint64_t)
	READ(0x11, int8_t) READ(0x12, int16_t) READ(0x14, int32_t) READ(0x18, int64_t)
	READ(0x24, float) READ(0x28, double)
	}
	return 0;
}

#define WRITE(code, T) case code: { T v = (T)value; memcpy(p, &v, sizeof(v)); break; }
static void WriteValue(int format, uint8_t *p, long double value)
{
	if (CHANNEL_FORMAT(format) != 2) {
		long double min, max;
		Limits(format, &min, &max);
		value = fminl(fmaxl(roundl(value), min), max);
	}
	switch (CHANNEL_FORMAT(format) << 4 | BYTES(format)) {
	WRITE(0x01, uint8_t) WRITE(0x02, uint16_t) WRITE(0x04, uint32_t) WRITE(0x08, uint64_t)
	WRITE(0x11, int8_t) WRITE(0x12, int16_t) WRITE(0x14, int32_t) WRITE(0x18, int64_t)
	WRITE(0x24, float) WRITE(0x28, double)
	}
}

/* Writes the channel format's range, one value per channel, as a sample. */
static void DefaultBounds(int format, uint8_t *rMin, uint8_t *rMax)
{
	long double min, max;
	Limits(format, &min, &max);
	for (int c = 0; c < CHANNELS(format); c++) {
		WriteValue(format, rMin + c * BYTES(format), min);
		WriteValue(format, rMax + c * BYTES(format), max);
	}
}

/* Reads an NArray of one value per channel into a sample; a null array gives null. */
static int ArrayToSample(NObject *hArray, int format, uint8_t *value, const uint8_t **rValue)
{
	*rValue = NULL;
	if (!hArray) return N_OK;
	int result = NObjectCheck(hArray, NArrayType());
	if (result) return result;
	NArrayObject *array = (NArrayObject *)hArray;
	if (array->elementType != ElementType(format) || array->count != CHANNELS(format))
		return NError(N_E_ARGUMENT, "value must be %d values of element type %d", CHANNELS(format), ElementType(format));
	memcpy(value, array->data, SAMPLE_SIZE(format));
	*rValue = value;
	return N_OK;
}

static int SampleToArray(int format, const uint8_t *value, NObject **rhValue)
{
	if (!rhValue) return NError(N_E_ARGUMENT_NULL, "rhValue is null");
	NArrayObject *array = NArrayCreateOf(ElementType(format), CHANNELS(format), value);
	if (!array) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	*rhValue = &array->base;
	return N_OK;
}

/* ---- Conversion ---- */

/* Checks count samples of format at ptr against size; a count below 0 is out of range. */
static int CheckData(int format, int count, const void *ptr, size_t size)
{
	int result = CheckFormat(format);
	if (result) return result;
	if (count < 0) return NError(N_E_ARGUMENT_OUT_OF_RANGE, "sample count %d is negative", count);
	if (!ptr && count) return NError(N_E_ARGUMENT_NULL, "samples are null");
	if (size < (size_t)count * SAMPLE_SIZE(format)) return NError(N_E_ARGUMENT, "%zu bytes hold fewer than %d samples", size, count);
	return N_OK;
}

static int CheckRange(int index, int count, int total)
{
	if (index < 0 || count < 0 || (long long)index + count > total)
		return NError(N_E_INDEX_OUT_OF_RANGE, "samples %d..+%d are outside 0..%d", index, count, total);
	return N_OK;
}

/*
 * Copies count samples from src (srcCount samples) at srcIndex to dst (dstCount samples) at
 * dstIndex, scaling each channel from the source's min/max to the destination's (null: the
 * defaults); one channel is copied to many, many are averaged to one.
 */
static int CopySamples(int srcFormat, int srcRate, const uint8_t *srcMin, const uint8_t *srcMax, int srcCount, const uint8_t *src, size_t srcSize, int srcIndex,
	int dstFormat, int dstRate, const uint8_t *dstMin, const uint8_t *dstMax, int dstCount, uint8_t *dst, size_t dstSize, int dstIndex, int count)
{
	int result = CheckData(srcFormat, srcCount, src, srcSize);
	if (!result) result = CheckData(dstFormat, dstCount, dst, dstSize);
	if (!result) result = CheckRange(srcIndex, count, srcCount);
	if (!result) result = CheckRange(dstIndex, count, dstCount);
	if (result) return result;
	int srcChannels = CHANNELS(srcFormat), dstChannels = CHANNELS(dstFormat);
	if (srcRate != dstRate) return NError(N_E_NOT_SUPPORTED, "converting sample rate %d to %d is not supported", srcRate, dstRate);
	if (srcChannels != dstChannels && srcChannels != 1 && dstChannels != 1)
		return NError(N_E_NOT_SUPPORTED, "converting %d channels to %d is not supported", srcChannels, dstChannels);
	size_t srcSampleSize = SAMPLE_SIZE(srcFormat), dstSampleSize = SAMPLE_SIZE(dstFormat);
	uint8_t defaultMin[MAX_CHANNELS * 8], defaultMax[MAX_CHANNELS * 8];
	src += srcIndex * srcSampleSize;
	dst += dstIndex * dstSampleSize;
	if (srcFormat == dstFormat) {
		DefaultBounds(srcFormat, defaultMin, defaultMax);
		if (!memcmp(srcMin ? srcMin : defaultMin, dstMin ? dstMin : defaultMin, srcSampleSize)
			&& !memcmp(srcMax ? srcMax : defaultMax, dstMax ? dstMax : defaultMax, srcSampleSize)) {
			memmove(dst, src, count * srcSampleSize);
			return N_OK;
		}
	}
	long double sMin[MAX_CHANNELS], sRange[MAX_CHANNELS], dMin[MAX_CHANNELS], dRange[MAX_CHANNELS], t[MAX_CHANNELS];
	for (int side = 0; side < 2; side++) {
		int format = side ? dstFormat : srcFormat;
		const uint8_t *min = side ? dstMin : srcMin, *max = side ? dstMax : srcMax;
		long double *rMin = side ? dMin : sMin, *rRange = side ? dRange : sRange, lo, hi;
		Limits(format, &lo, &hi);
		for (int c = 0; c < CHANNELS(format); c++) {
			rMin[c] = min ? ReadValue(format, min + c * BYTES(format)) : lo;
			rRange[c] = (max ? ReadValue(format, max + c * BYTES(format)) : hi) - rMin[c];
		}
	}
	for (int i = 0; i < count; i++, src += srcSampleSize, dst += dstSampleSize) {
		long double sum = 0;
		for (int c = 0; c < srcChannels; c++) {
			t[c] = sRange[c] ? (ReadValue(srcFormat, src + c * BYTES(srcFormat)) - sMin[c]) / sRange[c] : 0;
			sum += t[c];
		}
		for (int c = 0; c < dstChannels; c++) {
			long double v = srcChannels == dstChannels ? t[c] : srcChannels == 1 ? t[0] : sum / srcChannels;
			WriteValue(dstFormat, dst + c * BYTES(dstFormat), dMin[c] + v * dRange[c]);
		}
	}
	return N_OK;
}

/* Copies samples of a buffer to data (or data to a buffer when toBuffer) */
static int CopyBuffer(NSoundBufferObject *buffer, int index, int toBuffer, int format, int rate, const uint8_t *min, const uint8_t *max, int dataCount,
	uint8_t *data, size_t dataSize, int dataIndex, int count)
{
	size_t size = buffer->length * SAMPLE_SIZE(buffer->format);
	if (toBuffer)
		return CopySamples(format, rate, min, max, dataCount, data, dataSize, dataIndex,
			buffer->format, buffer->sampleRate, buffer->minValue, buffer->maxValue, buffer->length, buffer->samples, size, index, count);
	return CopySamples(buffer->format, buffer->sampleRate, buffer->minValue, buffer->maxValue, buffer->length, buffer->samples, size, index,
		format, rate, min, max, dataCount, data, dataSize, dataIndex, count);
}

/* ---- Creating ---- */

static int CheckBuffer(NObject *hSoundBuffer)
{
	return NObjectCheck(hSoundBuffer, NSoundBufferType());
}

/* A new buffer over memory (referenced) at samples, or over new zeroed memory when memory is null. */
static int NewBuffer(int format, int sampleRate, int count, NBufferObject *memory, uint8_t *samples, NSoundBufferObject **rBuffer)
{
	int result = CheckFormat(format);
	if (result) return result;
	if (sampleRate <= 0) return NError(N_E_ARGUMENT_OUT_OF_RANGE, "sample rate %d is not positive", sampleRate);
	if (count < 0) return NError(N_E_ARGUMENT_OUT_OF_RANGE, "sample count %d is negative", count);
	NSoundBufferObject *buffer = NObjectCreate(NSoundBufferType(), sizeof(NSoundBufferObject), NSoundBufferFree);
	if (!memory) {
		size_t size = count * SAMPLE_SIZE(format);
		samples = calloc(1, size ? size : 1);
		memory = samples ? NBufferCreateTake(samples, size) : NULL;
		if (!memory) free(samples);
	} else {
		NObjectRef(&memory->base);
	}
	if (!buffer || !memory) {
		free(buffer);
		if (memory) NObjectUnref(&memory->base);
		return NError(N_E_OUT_OF_MEMORY, "out of memory");
	}
	buffer->format = format;
	buffer->sampleRate = sampleRate;
	buffer->length = buffer->capacity = count;
	buffer->memory = memory;
	buffer->samples = samples;
	DefaultBounds(format, buffer->minValue, buffer->maxValue);
	*rBuffer = buffer;
	return N_OK;
}

static int Out(NSoundBufferObject *buffer, int result, NObject **rhValue)
{
	if (!result && !rhValue) result = NError(N_E_ARGUMENT_NULL, "rhValue is null");
	if (result) {
		NObjectUnref(&buffer->base);
		return result;
	}
	*rhValue = &buffer->base;
	return N_OK;
}

int NSoundBufferCreate(int soundFormat, int sampleRate, int sampleCount, int flags, NObject **rhValue)
{
	NSoundBufferObject *buffer;
	int result = NewBuffer(soundFormat, sampleRate, sampleCount, NULL, NULL, &buffer);
	return result ? result : Out(buffer, N_OK, rhValue);
}

int NSoundBufferCreateFromDataPart(int soundFormat, int sampleRate, int srcSampleCount, const uint8_t *samples, size_t samplesSize, int sampleIndex, int sampleCount,
	int flags, NObject **rhValue)
{
	NSoundBufferObject *buffer;
	int result = CheckData(soundFormat, srcSampleCount, samples, samplesSize);
	if (!result) result = CheckRange(sampleIndex, sampleCount, srcSampleCount);
	if (!result) result = NewBuffer(soundFormat, sampleRate, sampleCount, NULL, NULL, &buffer);
	if (result) return result;
	memcpy(buffer->samples, samples + sampleIndex * SAMPLE_SIZE(soundFormat), sampleCount * SAMPLE_SIZE(soundFormat));
	return Out(buffer, N_OK, rhValue);
}

int NSoundBufferCreateFromData(int soundFormat, int sampleRate, int sampleCount, const uint8_t *samples, size_t samplesSize, int flags, NObject **rhValue)
{
	return NSoundBufferCreateFromDataPart(soundFormat, sampleRate, sampleCount, samples, samplesSize, 0, sampleCount, flags, rhValue);
}

int NSoundBufferCreateWrapperForPartN(int soundFormat, int sampleRate, int srcSampleCount, NObject *hSamples, int sampleIndex, int sampleCount, int flags,
	NObject **rhValue)
{
	NSoundBufferObject *buffer;
	int result = NObjectCheck(hSamples, NBufferType());
	NBufferObject *memory = (NBufferObject *)hSamples;
	if (!result) result = CheckData(soundFormat, srcSampleCount, memory->ptr, memory->size);
	if (!result) result = CheckRange(sampleIndex, sampleCount, srcSampleCount);
	if (!result) result = NewBuffer(soundFormat, sampleRate, sampleCount, memory, memory->ptr + sampleIndex * SAMPLE_SIZE(soundFormat), &buffer);
	return result ? result : Out(buffer, N_OK, rhValue);
}

int NSoundBufferCreateWrapperN(int soundFormat, int sampleRate, int sampleCount, NObject *hSamples, int flags, NObject **rhValue)
{
	return NSoundBufferCreateWrapperForPartN(soundFormat, sampleRate, sampleCount, hSamples, 0, sampleCount, flags, rhValue);
}

int NSoundBufferCreateWrapperForSoundBufferPart(NObject *hSrcSoundBuffer, int sampleIndex, int sampleCount, int flags, NObject **rhValue)
{
	NSoundBufferObject *src = (NSoundBufferObject *)hSrcSoundBuffer, *buffer;
	int result = CheckBuffer(hSrcSoundBuffer);
	if (!result) result = CheckRange(sampleIndex, sampleCount, src->length);
	if (!result) result = NewBuffer(src->format, src->sampleRate, sampleCount, src->memory, src->samples + sampleIndex * SAMPLE_SIZE(src->format), &buffer);
	if (result) return result;
	memcpy(buffer->minValue, src->minValue, sizeof(src->minValue));
	memcpy(buffer->maxValue, src->maxValue, sizeof(src->maxValue));
	return Out(buffer, N_OK, rhValue);
}

/* A new buffer of a part of src, converted to format, or with src's format and min/max when crop. */
static int FromPart(int format, NObject *hSrc, int sampleIndex, int sampleCount, int crop, NObject **rhValue)
{
	NSoundBufferObject *src = (NSoundBufferObject *)hSrc, *buffer;
	int result = CheckBuffer(hSrc);
	if (!result) result = CheckRange(sampleIndex, sampleCount, src->length);
	if (!result) result = NewBuffer(crop ? src->format : format, src->sampleRate, sampleCount, NULL, NULL, &buffer);
	if (result) return result;
	if (crop) {
		memcpy(buffer->minValue, src->minValue, sizeof(src->minValue));
		memcpy(buffer->maxValue, src->maxValue, sizeof(src->maxValue));
	}
	return Out(buffer, CopyBuffer(src, sampleIndex, 0, buffer->format, buffer->sampleRate, buffer->minValue, buffer->maxValue, sampleCount, buffer->samples,
		sampleCount * SAMPLE_SIZE(buffer->format), 0, sampleCount), rhValue);
}

int NSoundBufferCreateFromSoundBufferPart(int soundFormat, NObject *hSrcSoundBuffer, int sampleIndex, int sampleCount, int flags, NObject **rhValue)
{
	return FromPart(soundFormat, hSrcSoundBuffer, sampleIndex, sampleCount, 0, rhValue);
}

int NSoundBufferCreateFromSoundBuffer(int soundFormat, NObject *hSrcSoundBuffer, int flags, NObject **rhValue)
{
	int result = CheckBuffer(hSrcSoundBuffer);
	return result ? result : FromPart(soundFormat, hSrcSoundBuffer, 0, ((NSoundBufferObject *)hSrcSoundBuffer)->length, 0, rhValue);
}

int NSoundBufferCrop(NObject *hSoundBuffer, int sampleIndex, int sampleCount, NObject **rhValue)
{
	return FromPart(0, hSoundBuffer, sampleIndex, sampleCount, 1, rhValue);
}

/* ---- Copying ---- */

int NSoundBufferCopyDataEx(int srcSoundFormat, int srcSampleRate, NObject *hSrcMinValue, NObject *hSrcMaxValue, int srcSampleCount, const uint8_t *srcSamples,
	size_t srcSamplesSize, int srcSampleIndex, int dstSoundFormat, int dstSampleRate, NObject *hDstMinValue, NObject *hDstMaxValue, int dstSampleCount, uint8_t *dstSamples,
	size_t dstSamplesSize, int dstSampleIndex, int sampleCount, int flags)
{
	uint8_t values[4][MAX_CHANNELS * 8];
	const uint8_t *srcMin, *srcMax, *dstMin, *dstMax;
	int result = CheckFormat(srcSoundFormat);
	if (!result) result = CheckFormat(dstSoundFormat);
	if (!result) result = ArrayToSample(hSrcMinValue, srcSoundFormat, values[0], &srcMin);
	if (!result) result = ArrayToSample(hSrcMaxValue, srcSoundFormat, values[1], &srcMax);
	if (!result) result = ArrayToSample(hDstMinValue, dstSoundFormat, values[2], &dstMin);
	if (!result) result = ArrayToSample(hDstMaxValue, dstSoundFormat, values[3], &dstMax);
	return result ? result : CopySamples(srcSoundFormat, srcSampleRate, srcMin, srcMax, srcSampleCount, srcSamples, srcSamplesSize, srcSampleIndex,
		dstSoundFormat, dstSampleRate, dstMin, dstMax, dstSampleCount, dstSamples, dstSamplesSize, dstSampleIndex, sampleCount);
}

int NSoundBufferCopyData(int srcSoundFormat, int srcSampleRate, int srcSampleCount, const uint8_t *srcSamples, size_t srcSamplesSize, int srcSampleIndex,
	int dstSoundFormat, int dstSampleRate, int dstSampleCount, uint8_t *dstSamples, size_t dstSamplesSize, int dstSampleIndex, int sampleCount, int flags)
{
	return CopySamples(srcSoundFormat, srcSampleRate, NULL, NULL, srcSampleCount, srcSamples, srcSamplesSize, srcSampleIndex,
		dstSoundFormat, dstSampleRate, NULL, NULL, dstSampleCount, dstSamples, dstSamplesSize, dstSampleIndex, sampleCount);
}

int NSoundBufferCopy(NObject *hSrcSoundBuffer, int sampleIndex, NObject *hDstSoundBuffer, int dstSampleIndex, int sampleCount)
{
	NSoundBufferObject *dst = (NSoundBufferObject *)hDstSoundBuffer;
	int result = CheckBuffer(hSrcSoundBuffer);
	if (!result) result = CheckBuffer(hDstSoundBuffer);
	return result ? result : CopyBuffer((NSoundBufferObject *)hSrcSoundBuffer, sampleIndex, 0, dst->format, dst->sampleRate, dst->minValue, dst->maxValue,
		dst->length, dst->samples, dst->length * SAMPLE_SIZE(dst->format), dstSampleIndex, sampleCount);
}

int NSoundBufferCopyTo(NObject *hSoundBuffer, NObject *hDstSoundBuffer, int dstSampleIndex)
{
	int result = CheckBuffer(hSoundBuffer);
	return result ? result : NSoundBufferCopy(hSoundBuffer, 0, hDstSoundBuffer, dstSampleIndex, ((NSoundBufferObject *)hSoundBuffer)->length);
}

int NSoundBufferCopyFromDataPartEx(NObject *hSoundBuffer, int srcSoundFormat, int srcSampleRate, NObject *hSrcMinValue, NObject *hSrcMaxValue, int srcSampleCount,
	uint8_t *srcSamples, size_t srcSamplesSize, int srcSampleIndex, int sampleIndex, int sampleCount, int flags)
{
	uint8_t values[2][MAX_CHANNELS * 8];
	const uint8_t *srcMin, *srcMax;
	int result = CheckBuffer(hSoundBuffer);
	if (!result) result = CheckFormat(srcSoundFormat);
	if (!result) result = ArrayToSample(hSrcMinValue, srcSoundFormat, values[0], &srcMin);
	if (!result) result = ArrayToSample(hSrcMaxValue, srcSoundFormat, values[1], &srcMax);
	return result ? result : CopyBuffer((NSoundBufferObject *)hSoundBuffer, sampleIndex, 1, srcSoundFormat, srcSampleRate, srcMin, srcMax, srcSampleCount,
		srcSamples, srcSamplesSize, srcSampleIndex, sampleCount);
}

int NSoundBufferCopyFromDataPart(NObject *hSoundBuffer, int srcSoundFormat, int srcSampleRate, int srcSampleCount, uint8_t *srcSamples, size_t srcSamplesSize,
	int srcSampleIndex, int sampleIndex, int sampleCount, int flags)
{
	return NSoundBufferCopyFromDataPartEx(hSoundBuffer, srcSoundFormat, srcSampleRate, NULL, NULL, srcSampleCount, srcSamples, srcSamplesSize,
		srcSampleIndex, sampleIndex, sampleCount, flags);
}

int NSoundBufferCopyFromData(NObject *hSoundBuffer, int srcSoundFormat, int srcSampleRate, int srcSampleCount, uint8_t *srcSamples, size_t srcSamplesSize,
	int sampleIndex, int flags)
{
	return NSoundBufferCopyFromDataPartEx(hSoundBuffer, srcSoundFormat, srcSampleRate, NULL, NULL, srcSampleCount, srcSamples, srcSamplesSize,
		0, sampleIndex, srcSampleCount, flags);
}

int NSoundBufferCopyToDataPartEx(NObject *hSoundBuffer, int sampleIndex, int dstSoundFormat, int dstSampleRate, NObject *hDstMinValue, NObject *hDstMaxValue,
	int dstSampleCount, uint8_t *dstSamples, size_t dstSamplesSize, int dstSampleIndex, int sampleCount, int flags)
{
	uint8_t values[2][MAX_CHANNELS * 8];
	const uint8_t *dstMin, *dstMax;
	int result = CheckBuffer(hSoundBuffer);
	if (!result) result = CheckFormat(dstSoundFormat);
	if (!result) result = ArrayToSample(hDstMinValue, dstSoundFormat, values[0], &dstMin);
	if (!result) result = ArrayToSample(hDstMaxValue, dstSoundFormat, values[1], &dstMax);
	return result ? result : CopyBuffer((NSoundBufferObject *)hSoundBuffer, sampleIndex, 0, dstSoundFormat, dstSampleRate, dstMin, dstMax, dstSampleCount,
		dstSamples, dstSamplesSize, dstSampleIndex, sampleCount);
}

int NSoundBufferCopyToDataPart(NObject *hSoundBuffer, int sampleIndex, int dstSoundFormat, int dstSampleRate, int dstSampleCount, uint8_t *dstSamples,
	size_t dstSamplesSize, int dstSampleIndex, int sampleCount, int flags)
{
	return NSoundBufferCopyToDataPartEx(hSoundBuffer, sampleIndex, dstSoundFormat, dstSampleRate, NULL, NULL, dstSampleCount, dstSamples, dstSamplesSize,
		dstSampleIndex, sampleCount, flags);
}

int NSoundBufferCopyToData(NObject *hSoundBuffer, int dstSoundFormat, int dstSampleRate, int dstSampleCount, uint8_t *dstSamples, size_t dstSamplesSize,
	int dstSampleIndex, int flags)
{
	int result = CheckBuffer(hSoundBuffer);
	return result ? result : NSoundBufferCopyToDataPartEx(hSoundBuffer, 0, dstSoundFormat, dstSampleRate, NULL, NULL, dstSampleCount, dstSamples,
		dstSamplesSize, dstSampleIndex, ((NSoundBufferObject *)hSoundBuffer)->length, flags);
}

/* ---- Editing ---- */

int NSoundBufferSetCapacity(NObject *hSoundBuffer, int value)
{
	NSoundBufferObject *buffer = (NSoundBufferObject *)hSoundBuffer;
	int result = CheckBuffer(hSoundBuffer);
	if (result) return result;
	if (value < 0) return NError(N_E_ARGUMENT_OUT_OF_RANGE, "capacity %d is negative", value);
	if (value == buffer->capacity) return N_OK;
	size_t sampleSize = SAMPLE_SIZE(buffer->format), size = value * sampleSize;
	uint8_t *samples = calloc(1, size ? size : 1);
	NBufferObject *memory = samples ? NBufferCreateTake(samples, size) : NULL;
	if (!memory) {
		free(samples);
		return NError(N_E_OUT_OF_MEMORY, "out of memory");
	}
	if (buffer->length > value) buffer->length = value;
	memcpy(samples, buffer->samples, buffer->length * sampleSize);
	NObjectUnref(&buffer->memory->base);
	buffer->memory = memory;
	buffer->samples = samples;
	buffer->capacity = value;
	return N_OK;
}

/* Lengthens by count samples, growing the capacity as needed; new samples are zeroed. */
static int Grow(NSoundBufferObject *buffer, int count)
{
	int length = buffer->length, result = N_OK;
	if (count < 0 || (long long)length + count > INT32_MAX) return NError(N_E_ARGUMENT_OUT_OF_RANGE, "sample count %d is out of range", count);
	if (length + count > buffer->capacity)
		result = NSoundBufferSetCapacity(&buffer->base, length + count > 2 * buffer->capacity ? length + count : 2 * buffer->capacity);
	if (result) return result;
	memset(buffer->samples + length * SAMPLE_SIZE(buffer->format), 0, count * SAMPLE_SIZE(buffer->format));
	buffer->length += count;
	return N_OK;
}

int NSoundBufferSetLength(NObject *hSoundBuffer, int value)
{
	NSoundBufferObject *buffer = (NSoundBufferObject *)hSoundBuffer;
	int result = CheckBuffer(hSoundBuffer);
	if (result) return result;
	if (value < 0) return NError(N_E_ARGUMENT_OUT_OF_RANGE, "length %d is negative", value);
	if (value <= buffer->length) {
		buffer->length = value;
		return N_OK;
	}
	return Grow(buffer, value - buffer->length);
}

int NSoundBufferClear(NObject *hSoundBuffer)
{
	return NSoundBufferSetLength(hSoundBuffer, 0);
}

int NSoundBufferAppendDataEx(NObject *hSoundBuffer, int soundFormat, int sampleRate, NObject *hMinValue, NObject *hMaxValue, int sampleCount, uint8_t *samples,
	size_t samplesSize, int flags)
{
	NSoundBufferObject *buffer = (NSoundBufferObject *)hSoundBuffer;
	int result = CheckBuffer(hSoundBuffer), length = result ? 0 : buffer->length;
	if (!result) result = Grow(buffer, sampleCount);
	if (result) return result;
	result = NSoundBufferCopyFromDataPartEx(hSoundBuffer, soundFormat, sampleRate, hMinValue, hMaxValue, sampleCount, samples, samplesSize, 0, length, sampleCount, flags);
	if (result) buffer->length = length;
	return result;
}

int NSoundBufferAppendData(NObject *hSoundBuffer, int soundFormat, int sampleRate, int sampleCount, uint8_t *samples, size_t samplesSize, int flags)
{
	return NSoundBufferAppendDataEx(hSoundBuffer, soundFormat, sampleRate, NULL, NULL, sampleCount, samples, samplesSize, flags);
}

int NSoundBufferAppend(NObject *hSoundBuffer, NObject *hSrcSoundBuffer)
{
	NSoundBufferObject *buffer = (NSoundBufferObject *)hSoundBuffer, *src = (NSoundBufferObject *)hSrcSoundBuffer;
	int result = CheckBuffer(hSoundBuffer), length = result ? 0 : buffer->length;
	if (!result) result = CheckBuffer(hSrcSoundBuffer);
	int count = result ? 0 : src->length;
	if (!result) result = Grow(buffer, count);
	if (result) return result;
	/* src is read after growing, so a buffer appended to itself gives its own samples */
	result = NSoundBufferCopy(hSrcSoundBuffer, 0, hSoundBuffer, length, count);
	if (result) buffer->length = length;
	return result;
}

/* ---- Properties ---- */

int NSoundBufferGetSoundFormat(NObject *hSoundBuffer, int *rValue)
{
	int result = CheckBuffer(hSoundBuffer);
	if (!result) *rValue = ((NSoundBufferObject *)hSoundBuffer)->format;
	return result;
}

int NSoundBufferGetSampleRate(NObject *hSoundBuffer, int *rValue)
{
	int result = CheckBuffer(hSoundBuffer);
	if (!result) *rValue = ((NSoundBufferObject *)hSoundBuffer)->sampleRate;
	return result;
}

int NSoundBufferGetLength(NObject *hSoundBuffer, int *rValue)
{
	int result = CheckBuffer(hSoundBuffer);
	if (!result) *rValue = ((NSoundBufferObject *)hSoundBuffer)->length;
	return result;
}

int NSoundBufferGetCapacity(NObject *hSoundBuffer, int *rValue)
{
	int result = CheckBuffer(hSoundBuffer);
	if (!result) *rValue = ((NSoundBufferObject *)hSoundBuffer)->capacity;
	return result;
}

int NSoundBufferGetSamplesSize(NObject *hSoundBuffer, size_t *rValue)
{
	NSoundBufferObject *buffer = (NSoundBufferObject *)hSoundBuffer;
	int result = CheckBuffer(hSoundBuffer);
	if (!result) *rValue = buffer->length * SAMPLE_SIZE(buffer->format);
	return result;
}

/* An NBuffer over the samples, sharing their memory and keeping it alive. */
int NSoundBufferGetSamplesN(NObject *hSoundBuffer, NObject **rhValue)
{
	NSoundBufferObject *buffer = (NSoundBufferObject *)hSoundBuffer;
	int result = CheckBuffer(hSoundBuffer);
	if (result) return result;
	if (!rhValue) return NError(N_E_ARGUMENT_NULL, "rhValue is null");
	NBufferObject *samples = NBufferCreateWrapper(buffer->samples, buffer->length * SAMPLE_SIZE(buffer->format), &buffer->memory->base);
	if (!samples) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	*rhValue = &samples->base;
	return N_OK;
}

/* The sample at index, or (which 1, 2) the min or max value, of a checked buffer. */
static int ValueAt(NObject *hSoundBuffer, int which, int index, uint8_t **rValue)
{
	NSoundBufferObject *buffer = (NSoundBufferObject *)hSoundBuffer;
	int result = CheckBuffer(hSoundBuffer);
	if (!result && !which) result = CheckRange(index, 1, buffer->length);
	if (!result) *rValue = which == 1 ? buffer->minValue : which == 2 ? buffer->maxValue : buffer->samples + index * SAMPLE_SIZE(buffer->format);
	return result;
}

static int GetValue(NObject *hSoundBuffer, int which, int index, NObject **rhValue)
{
	uint8_t *value;
	int result = ValueAt(hSoundBuffer, which, index, &value);
	return result ? result : SampleToArray(((NSoundBufferObject *)hSoundBuffer)->format, value, rhValue);
}

/* A null value sets the min or max value back to the channel format's range. */
static int SetValue(NObject *hSoundBuffer, int which, int index, NObject *hValue)
{
	uint8_t *value, bounds[2][MAX_CHANNELS * 8];
	const uint8_t *newValue;
	int result = ValueAt(hSoundBuffer, which, index, &value), format = result ? 0 : ((NSoundBufferObject *)hSoundBuffer)->format;
	if (!result && !hValue && !which) result = NError(N_E_ARGUMENT_NULL, "value is null");
	if (!result) result = ArrayToSample(hValue, format, bounds[0], &newValue);
	if (result) return result;
	if (!newValue) {
		DefaultBounds(format, bounds[0], bounds[1]);
		newValue = bounds[which - 1];
	}
	memcpy(value, newValue, SAMPLE_SIZE(format));
	return N_OK;
}

int NSoundBufferGetSample(NObject *hSoundBuffer, int sampleIndex, NObject **rhValue)
{
	return GetValue(hSoundBuffer, 0, sampleIndex, rhValue);
}

int NSoundBufferSetSample(NObject *hSoundBuffer, int sampleIndex, NObject *hValue)
{
	return SetValue(hSoundBuffer, 0, sampleIndex, hValue);
}

int NSoundBufferGetMinValue(NObject *hSoundBuffer, NObject **rhValue)
{
	return GetValue(hSoundBuffer, 1, 0, rhValue);
}

int NSoundBufferSetMinValue(NObject *hSoundBuffer, NObject *hValue)
{
	return SetValue(hSoundBuffer, 1, 0, hValue);
}

int NSoundBufferGetMaxValue(NObject *hSoundBuffer, NObject **rhValue)
{
	return GetValue(hSoundBuffer, 2, 0, rhValue);
}

int NSoundBufferSetMaxValue(NObject *hSoundBuffer, NObject *hValue)
{
	return SetValue(hSoundBuffer, 2, 0, hValue);
}
