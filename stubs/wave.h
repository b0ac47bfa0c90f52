/*
 * Stand-in for the native media library: the one RIFF WAVE (PCM and IEEE float) reader and
 * writer that media sources and sound buffers share.
 */
#ifndef WAVE_H
#define WAVE_H

#include "ncore.h"

#define WAVE_FORMAT_PCM 1
#define WAVE_FORMAT_IEEE_FLOAT 3

typedef struct {
	int formatTag;       /* WAVE_FORMAT_PCM or WAVE_FORMAT_IEEE_FLOAT (WAVE_FORMAT_EXTENSIBLE resolved to these) */
	int channels;
	int sampleRate;
	int bitsPerSample;
	const uint8_t *data; /* the samples, inside the parsed memory */
	size_t dataSize;     /* bytes of samples */
	size_t size;         /* bytes of the whole RIFF form with its pad byte, as far as the memory holds them */
} WaveInfo;

/* Parses a RIFF WAVE in memory: N_OK, or N_E_IO with a message when it is none, or is neither PCM nor IEEE float. */
int WaveRead(const uint8_t *memory, size_t size, WaveInfo *info);
/* Writes a RIFF WAVE (PCM or IEEE float) of the samples into a new malloc'd block. */
int WaveWrite(int formatTag, int channels, int sampleRate, int bitsPerSample, const void *data, size_t dataSize, uint8_t **rMemory, size_t *rSize);

#endif
