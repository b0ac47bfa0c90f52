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

NType *NMediaFormatType(void);
NType *NAudioFormatType(void);

#endif
