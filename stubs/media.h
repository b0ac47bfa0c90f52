/*
 * Stand-in for the native media library: the media format types that other stand-in parts read.
 */
#ifndef MEDIA_H
#define MEDIA_H

#include "ncore.h"

/* An audio format: formatTag is WAVE_FORMAT_PCM or WAVE_FORMAT_IEEE_FLOAT (wave.h). */
typedef struct {
	NObject base;
	int formatTag;
	int channels;
	int sampleRate;
	int bitsPerSample;
} NAudioFormatObject;

/* A sound format's parts: channel count, channel format (0 unsigned, 1 signed, 2 floating point),
 * bytes per channel value and bytes per sample. */
#define CHANNELS(f) ((f) >> 12 & 0xF)
#define CHANNEL_FORMAT(f) ((f) >> 16 & 0xF)
#define BYTES(f) ((1 << ((f) >> 20 & 0xF)) / 8)
#define SAMPLE_SIZE(f) ((size_t)CHANNELS(f) * BYTES(f))

NType *NMediaFormatType(void);
NType *NAudioFormatType(void);

#endif
