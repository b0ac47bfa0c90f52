/*
 * Stand-in for the native media library's sound buffer files and audio formats: reads sound
 * buffers from RIFF WAVE files, memory and streams and writes them back through the one WAVE
 * reader and writer (wave.c), and makes sound buffers from audio samples of an NAudioFormat.
 */
#include "media.h"
#include "wave.h"

#include <stdlib.h>
#include <string.h>

/* Sound buffer natives of soundbuffer.c that this file builds on. */
int NSoundBufferCreateFromData(int soundFormat, int sampleRate, int sampleCount, const uint8_t *samples, size_t samplesSize, int flags, NObject **rhValue);
int NSoundBufferGetSoundFormat(NObject *hSoundBuffer, int *rValue);
int NSoundBufferGetSampleRate(NObject *hSoundBuffer, int *rValue);
int NSoundBufferGetLength(NObject *hSoundBuffer, int *rValue);
int NSoundBufferCopyToData(NObject *hSoundBuffer, int dstSoundFormat, int dstSampleRate, int dstSampleCount, uint8_t *dstSamples, size_t dstSamplesSize,
	int dstSampleIndex, int flags);

static const int subtypes[] = { WAVE_FORMAT_PCM, WAVE_FORMAT_IEEE_FLOAT };

/* The sound format of WAVE samples: PCM 8-bit unsigned, 16 and 32-bit signed; IEEE float 32 and 64-bit. */
static int SoundFormat(int formatTag, int channels, int bits, int *rFormat)
{
	int log2Bits = bits == 8 ? 3 : bits == 16 ? 4 : bits == 32 ? 5 : bits == 64 ? 6 : 0;
	if (!log2Bits || channels < 1 || channels > 15 || (formatTag == WAVE_FORMAT_PCM ? bits == 64 : formatTag != WAVE_FORMAT_IEEE_FLOAT || bits < 32))
		return NError(N_E_NOT_SUPPORTED, "audio format %d of %d channels of %d bits is not supported", formatTag, channels, bits);
	*rFormat = log2Bits << 20 | (formatTag == WAVE_FORMAT_IEEE_FLOAT ? 2 : bits == 8 ? 0 : 1) << 16 | channels << 12;
	return N_OK;
}

/* A new sound buffer of size bytes of samples in an audio format. */
static int FromSamples(int formatTag, int channels, int sampleRate, int bits, const uint8_t *data, size_t size, NObject **rhValue)
{
	int format, result = SoundFormat(formatTag, channels, bits, &format);
	size_t sampleSize = (size_t)channels * (bits / 8);
	if (!result && size % sampleSize) result = NError(N_E_ARGUMENT, "%zu bytes are not whole samples of %zu bytes", size, sampleSize);
	return result ? result : NSoundBufferCreateFromData(format, sampleRate, (int)(size / sampleSize), data, size, 0, rhValue);
}

static int Read(const uint8_t *memory, size_t size, size_t *rSize, NObject **rhValue)
{
	WaveInfo info;
	int result = WaveRead(memory, size, &info);
	if (!result) result = FromSamples(info.formatTag, info.channels, info.sampleRate, info.bitsPerSample, info.data, info.dataSize, rhValue);
	if (!result && rSize) *rSize = info.size;
	return result;
}

/* A WAVE of the buffer in new malloc'd memory: integer formats as PCM (8-bit unsigned, 16 or 32-bit signed), floating point as IEEE float. */
static int Write(NObject *hSoundBuffer, uint8_t **rMemory, size_t *rSize)
{
	int format, rate, length, waveFormat;
	int result = NSoundBufferGetSoundFormat(hSoundBuffer, &format);
	if (!result) result = NSoundBufferGetSampleRate(hSoundBuffer, &rate);
	if (!result) result = NSoundBufferGetLength(hSoundBuffer, &length);
	if (result) return result;
	int formatTag = CHANNEL_FORMAT(format) == 2 ? WAVE_FORMAT_IEEE_FLOAT : WAVE_FORMAT_PCM, channels = CHANNELS(format);
	int bits = formatTag == WAVE_FORMAT_PCM && BYTES(format) > 4 ? 32 : 8 * BYTES(format);
	size_t size = (size_t)length * channels * (bits / 8);
	uint8_t *data = malloc(size ? size : 1);
	if (!data) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	result = SoundFormat(formatTag, channels, bits, &waveFormat);
	if (!result) result = NSoundBufferCopyToData(hSoundBuffer, waveFormat, rate, length, data, size, 0, 0);
	if (!result) result = WaveWrite(formatTag, channels, rate, bits, data, size, rMemory, rSize);
	free(data);
	return result;
}

int NSoundBufferCreateFromMemory(const uint8_t *buffer, size_t bufferSize, int flags, size_t *rSize, NObject **rhValue)
{
	return NMemoryResult(Read(buffer, bufferSize, rSize, rhValue));
}

int NSoundBufferCreateFromMemoryN(NObject *hBuffer, int flags, size_t *rSize, NObject **rhValue)
{
	int result = NObjectCheck(hBuffer, NBufferType());
	return result ? result : NMemoryResult(Read(((NBufferObject *)hBuffer)->ptr, ((NBufferObject *)hBuffer)->size, rSize, rhValue));
}

/* Reads the whole file or stream (result from the reader) as a WAVE, as nistcom.c does its records. */
static int ReadAll(int result, uint8_t *data, size_t size, NObject **rhValue)
{
	if (result) return result;
	result = Read(data, size, NULL, rhValue);
	free(data);
	return result;
}

int NSoundBufferCreateFromFileN(const char *fileName, int flags, NObject **rhValue)
{
	uint8_t *data = NULL;
	size_t size = 0;
	int result = NFileReadAll(fileName, &data, &size);
	return ReadAll(result, data, size, rhValue);
}

int NSoundBufferCreateFromStream(NObject *hStream, int flags, NObject **rhValue)
{
	uint8_t *data = NULL;
	size_t size = 0;
	int result = NStreamReadAll(hStream, &data, &size);
	return ReadAll(result, data, size, rhValue);
}

int NSoundBufferSaveToFileN(NObject *hSoundBuffer, const char *fileName, NObject *hReserved, int flags)
{
	uint8_t *data;
	size_t size;
	int result = fileName ? Write(hSoundBuffer, &data, &size) : NError(N_E_ARGUMENT_NULL, "fileName is null");
	if (result) return result;
	result = NFileWriteAll(fileName, data, size);
	free(data);
	return result;
}

int NSoundBufferSaveToMemoryN(NObject *hSoundBuffer, NObject *hReserved, int flags, NObject **rhValue)
{
	uint8_t *data;
	size_t size;
	int result = rhValue ? Write(hSoundBuffer, &data, &size) : NError(N_E_ARGUMENT_NULL, "rhValue is null");
	if (result) return result;
	NBufferObject *buffer = NBufferCreateTake(data, size);
	if (!buffer) {
		free(data);
		return NError(N_E_OUT_OF_MEMORY, "out of memory");
	}
	*rhValue = &buffer->base;
	return N_OK;
}

int NSoundBufferSaveToStream(NObject *hSoundBuffer, NObject *hStream, NObject *hReserved, int flags)
{
	uint8_t *data;
	size_t size;
	int result = NObjectCheck(hStream, NStreamType());
	if (!result) result = Write(hSoundBuffer, &data, &size);
	if (result) return result;
	result = NStreamWrite(hStream, data, size);
	free(data);
	return result;
}

/* ---- Audio formats ---- */

int NSoundBufferGetSupportedAudioSubtypes(int **rarValues, int *rValueCount)
{
	if (!rarValues || !rValueCount) return NError(N_E_ARGUMENT_NULL, "rarValues or rValueCount is null");
	if (!(*rarValues = malloc(sizeof(subtypes)))) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	memcpy(*rarValues, subtypes, sizeof(subtypes));
	*rValueCount = sizeof(subtypes) / sizeof(subtypes[0]);
	return N_OK;
}

int NSoundBufferIsAudioSubtypeSupported(int value, int *rResult)
{
	if (!rResult) return NError(N_E_ARGUMENT_NULL, "rResult is null");
	*rResult = 0;
	for (size_t i = 0; i < sizeof(subtypes) / sizeof(subtypes[0]); i++) *rResult |= subtypes[i] == value;
	return N_OK;
}

int NSoundBufferIsAudioFormatSupported(NObject *hFormat, int *rResult)
{
	NAudioFormatObject *format = (NAudioFormatObject *)hFormat;
	int soundFormat, result = NObjectCheck(hFormat, NAudioFormatType());
	if (!result && !rResult) result = NError(N_E_ARGUMENT_NULL, "rResult is null");
	if (!result) *rResult = SoundFormat(format->formatTag, format->channels, format->bitsPerSample, &soundFormat) == N_OK;
	return result;
}

int NSoundBufferCreateFromAudioSample(NObject *hFormat, const uint8_t *sample, size_t sampleSize, NObject **rhSoundBuffer)
{
	NAudioFormatObject *format = (NAudioFormatObject *)hFormat;
	int result = NObjectCheck(hFormat, NAudioFormatType());
	return result ? result : FromSamples(format->formatTag, format->channels, format->sampleRate, format->bitsPerSample, sample, sampleSize, rhSoundBuffer);
}

int NSoundBufferCreateFromAudioSampleN(NObject *hFormat, NObject *hSample, NObject **rhSoundBuffer)
{
	int result = NObjectCheck(hSample, NBufferType());
	return result ? result : NSoundBufferCreateFromAudioSample(hFormat, ((NBufferObject *)hSample)->ptr, ((NBufferObject *)hSample)->size, rhSoundBuffer);
}
