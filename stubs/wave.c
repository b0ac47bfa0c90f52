/*
 * Stand-in for the native media library's RIFF WAVE support: one reader and one writer of
 * PCM and IEEE float WAVE files in memory, for media sources and sound buffers.
 */
#include "wave.h"

#include <stdlib.h>
#include <string.h>

#define WAVE_FORMAT_EXTENSIBLE 0xFFFE
#define WAVE_HEADER_SIZE 44

static uint32_t Get16(const uint8_t *p)
{
	return p[0] | (uint32_t)p[1] << 8;
}

static uint32_t Get32(const uint8_t *p)
{
	return Get16(p) | Get16(p + 2) << 16;
}

static void Put16(uint8_t *p, uint32_t value)
{
	p[0] = (uint8_t)value;
	p[1] = (uint8_t)(value >> 8);
}

static void Put32(uint8_t *p, uint32_t value)
{
	Put16(p, value);
	Put16(p + 2, value >> 16);
}

static int WaveFormatValid(int formatTag, int channels, int sampleRate, int bits)
{
	if (channels <= 0 || channels > 0xFFFF || sampleRate <= 0) return 0;
	if (formatTag == WAVE_FORMAT_PCM) return bits == 8 || bits == 16 || bits == 24 || bits == 32;
	return formatTag == WAVE_FORMAT_IEEE_FLOAT && (bits == 32 || bits == 64);
}

int WaveRead(const uint8_t *memory, size_t size, WaveInfo *info)
{
	if (!info) return NError(N_E_ARGUMENT_NULL, "info is null");
	if (!memory && size) return NError(N_E_ARGUMENT_NULL, "memory is null");
	if (size < 12 || memcmp(memory, "RIFF", 4) || memcmp(memory + 8, "WAVE", 4))
		return NError(N_E_IO, "not a RIFF WAVE file");
	size_t formSize = Get32(memory + 4), end = formSize + 8 + (formSize & 1);
	if (end > size) end = size; /* a truncated or streamed file: read what is there */
	int haveFormat = 0;
	memset(info, 0, sizeof(*info));
	for (size_t pos = 12; pos + 8 <= end;) {
		const uint8_t *chunk = memory + pos;
		size_t chunkSize = Get32(chunk + 4), avail = end - pos - 8;
		if (!memcmp(chunk, "fmt ", 4)) {
			if (chunkSize < 16 || chunkSize > avail) return NError(N_E_IO, "bad WAVE fmt chunk");
			info->formatTag = Get16(chunk + 8);
			info->channels = Get16(chunk + 10);
			info->sampleRate = (int)Get32(chunk + 12);
			info->bitsPerSample = Get16(chunk + 22);
			if (info->formatTag == WAVE_FORMAT_EXTENSIBLE) {
				if (chunkSize < 40) return NError(N_E_IO, "bad WAVE extensible fmt chunk");
				info->formatTag = Get16(chunk + 32); /* the sub-format GUID's first bytes */
			}
			if (!WaveFormatValid(info->formatTag, info->channels, info->sampleRate, info->bitsPerSample))
				return NError(N_E_IO, "unsupported WAVE format %d (%d channels, %d Hz, %d bits)",
					info->formatTag, info->channels, info->sampleRate, info->bitsPerSample);
			haveFormat = 1;
		} else if (!memcmp(chunk, "data", 4)) {
			if (!haveFormat) return NError(N_E_IO, "WAVE data chunk before fmt chunk");
			info->data = chunk + 8;
			info->dataSize = chunkSize < avail ? chunkSize : avail;
			info->dataSize -= info->dataSize % ((size_t)info->channels * (info->bitsPerSample / 8));
			info->size = end;
			return N_OK;
		}
		if (chunkSize > avail) break;
		pos += 8 + chunkSize + (chunkSize & 1);
	}
	return NError(N_E_IO, haveFormat ? "WAVE file has no data chunk" : "WAVE file has no fmt chunk");
}

int WaveWrite(int formatTag, int channels, int sampleRate, int bitsPerSample, const void *data, size_t dataSize, uint8_t **rMemory, size_t *rSize)
{
	if (!rMemory || !rSize) return NError(N_E_ARGUMENT_NULL, "rMemory or rSize is null");
	if (!data && dataSize) return NError(N_E_ARGUMENT_NULL, "data is null");
	if (!WaveFormatValid(formatTag, channels, sampleRate, bitsPerSample))
		return NError(N_E_ARGUMENT, "unsupported WAVE format %d (%d channels, %d Hz, %d bits)",
			formatTag, channels, sampleRate, bitsPerSample);
	size_t pad = dataSize & 1, size = WAVE_HEADER_SIZE + dataSize + pad;
	if (size - 8 > 0xFFFFFFFFu) return NError(N_E_OVERFLOW, "too many samples for a WAVE file");
	uint8_t *p = malloc(size);
	if (!p) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	uint32_t blockAlign = (uint32_t)channels * (bitsPerSample / 8);
	memcpy(p, "RIFF", 4);
	Put32(p + 4, (uint32_t)(size - 8));
	memcpy(p + 8, "WAVEfmt ", 8);
	Put32(p + 16, 16);
	Put16(p + 20, formatTag);
	Put16(p + 22, channels);
	Put32(p + 24, sampleRate);
	Put32(p + 28, sampleRate * blockAlign);
	Put16(p + 32, blockAlign);
	Put16(p + 34, bitsPerSample);
	memcpy(p + 36, "data", 4);
	Put32(p + 40, (uint32_t)dataSize);
	if (dataSize) memcpy(p + WAVE_HEADER_SIZE, data, dataSize);
	if (pad) p[size - 1] = 0;
	*rMemory = p;
	*rSize = size;
	return N_OK;
}
