/*
 * Stand-in for the native media library's media sources: a RIFF WAVE file, a file: URL or a
 * capture device opens as an audio source with the file's one audio format. No capture devices
 * exist here: each WAV file named in NMEDIA_DEVICES (paths separated by ':') stands for one.
 */
#define _GNU_SOURCE
#include "media.h"
#include "wave.h"

#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define N_MEDIA_TYPE_AUDIO 1
#define N_MEDIA_TYPE_VIDEO 2

N_DEFINE_TYPE(NMediaType, NULL)
N_DEFINE_TYPE(NMediaFormat, NULL)
N_DEFINE_TYPE(NAudioFormat, NMediaFormatType())
N_DEFINE_TYPE(NMediaSource, NULL)

typedef struct {
	NObject base;
	char *id; /* the file's path */
	NAudioFormatObject *format; /* the file's one audio format, always the current one */
} NMediaSourceObject;

static void NMediaSourceFree(NObject *object)
{
	NMediaSourceObject *source = (NMediaSourceObject *)object;
	free(source->id);
	NObjectUnref(&source->format->base);
}

/* Opens the WAVE file fileName as a new source. */
static int NMediaSourceOpen(const char *fileName, NMediaSourceObject **rSource)
{
	uint8_t *data;
	size_t size;
	WaveInfo info;
	int result = NFileReadAll(fileName, &data, &size);
	if (result) return result;
	result = WaveRead(data, size, &info);
	free(data);
	if (result) return result;
	NAudioFormatObject *format = NObjectCreate(NAudioFormatType(), sizeof(NAudioFormatObject), NULL);
	NMediaSourceObject *source = NObjectCreate(NMediaSourceType(), sizeof(NMediaSourceObject), NMediaSourceFree);
	char *id = NStrDup(fileName);
	if (!format || !source || !id) {
		free(format);
		free(source);
		free(id);
		return NError(N_E_OUT_OF_MEMORY, "out of memory");
	}
	format->formatTag = info.formatTag;
	format->channels = info.channels;
	format->sampleRate = info.sampleRate;
	format->bitsPerSample = info.bitsPerSample;
	source->id = id;
	source->format = format;
	*rSource = source;
	return N_OK;
}

int NMediaSourceCreateFromFileN(const char *fileName, int flags, NObject **rhValue)
{
	NMediaSourceObject *source;
	(void)flags; /* nothing to choose between here */
	if (!fileName) return NError(N_E_ARGUMENT_NULL, "fileName is null");
	if (!rhValue) return NError(N_E_ARGUMENT_NULL, "rhValue is null");
	int result = NMediaSourceOpen(fileName, &source);
	if (!result) *rhValue = &source->base;
	return result;
}

static int HexDigit(char c)
{
	return c >= '0' && c <= '9' ? c - '0' : (c | 0x20) >= 'a' && (c | 0x20) <= 'f' ? (c | 0x20) - 'a' + 10 : -1;
}

/* Opens a file: URL (file:/path, file:///path or file://localhost/path, percent-decoded); nothing else can be reached. */
int NMediaSourceCreateFromUrlN(const char *url, int flags, NObject **rhValue)
{
	if (!url) return NError(N_E_ARGUMENT_NULL, "url is null");
	const char *path = url + 5;
	if (strncasecmp(url, "file:", 5)) return NError(N_E_IO, "%s cannot be reached", url);
	if (!strncmp(path, "//", 2)) {
		path += 2;
		if (!strncasecmp(path, "localhost/", 10)) path += 9;
		if (*path != '/') return NError(N_E_IO, "%s cannot be reached", url);
	}
	char *fileName = NStrDup(path), *out = fileName;
	if (!fileName) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	for (const char *p = path; *p; p++) {
		int high, low;
		if (*p == '%' && (high = HexDigit(p[1])) >= 0 && (low = HexDigit(p[2])) >= 0) {
			*out++ = (char)(high << 4 | low);
			p += 2;
		} else {
			*out++ = *p;
		}
	}
	*out = '\0';
	int result = NMediaSourceCreateFromFileN(fileName, flags, rhValue);
	free(fileName);
	return result;
}

/* The device stand-in: one audio source per readable WAV file in NMEDIA_DEVICES. */
int NMediaSourceEnumDevices(int mediaType, int flags, NObject ***rarhDevices, int *rDeviceCount)
{
	(void)flags; /* nothing to choose between here */
	if (!rarhDevices || !rDeviceCount) return NError(N_E_ARGUMENT_NULL, "rarhDevices or rDeviceCount is null");
	if (mediaType & ~(N_MEDIA_TYPE_AUDIO | N_MEDIA_TYPE_VIDEO))
		return NError(N_E_ARGUMENT_OUT_OF_RANGE, "unknown media type %d", mediaType);
	const char *paths = getenv("NMEDIA_DEVICES");
	char *list = NStrDup((mediaType & N_MEDIA_TYPE_AUDIO) && paths ? paths : "");
	NObject **devices = list ? calloc(strlen(list) / 2 + 1, sizeof(NObject *)) : NULL; /* at most one per two characters */
	int count = 0;
	if (!list || !devices) {
		free(list);
		free(devices);
		return NError(N_E_OUT_OF_MEMORY, "out of memory");
	}
	char *rest = list;
	for (char *path; (path = strsep(&rest, ":"));) {
		NMediaSourceObject *source;
		if (*path && !NMediaSourceOpen(path, &source)) devices[count++] = &source->base;
	}
	free(list);
	*rarhDevices = devices;
	*rDeviceCount = count;
	return N_OK;
}

static int NMediaSourceGet(NObject *hSource, void *rValue, NMediaSourceObject **rSource)
{
	int result = NObjectCheck(hSource, NMediaSourceType());
	if (result) return result;
	if (!rValue) return NError(N_E_ARGUMENT_NULL, "rValue is null");
	*rSource = (NMediaSourceObject *)hSource;
	return N_OK;
}

static int NMediaTypeCheck(int mediaType)
{
	if (mediaType == N_MEDIA_TYPE_AUDIO || mediaType == N_MEDIA_TYPE_VIDEO) return N_OK;
	return NError(N_E_ARGUMENT, "media type %d is not one of AUDIO or VIDEO", mediaType);
}

int NMediaSourceGetFormats(NObject *hSource, int mediaType, NObject ***rarhFormats, int *rFormatCount)
{
	NMediaSourceObject *source = NULL;
	int result = NMediaSourceGet(hSource, rarhFormats, &source);
	if (!result) result = NMediaTypeCheck(mediaType);
	if (result) return result;
	if (!rFormatCount) return NError(N_E_ARGUMENT_NULL, "rFormatCount is null");
	*rarhFormats = NULL;
	*rFormatCount = 0;
	if (mediaType != N_MEDIA_TYPE_AUDIO) return N_OK; /* a WAVE file has no video */
	if (!(*rarhFormats = malloc(sizeof(NObject *)))) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	(*rarhFormats)[0] = NObjectRef(&source->format->base);
	*rFormatCount = 1;
	return N_OK;
}

int NMediaSourceGetCurrentFormat(NObject *hSource, int mediaType, NObject **rhValue)
{
	NMediaSourceObject *source = NULL;
	int result = NMediaSourceGet(hSource, rhValue, &source);
	if (!result) result = NMediaTypeCheck(mediaType);
	if (result) return result;
	return NObjectOut(mediaType == N_MEDIA_TYPE_AUDIO ? &source->format->base : NULL, rhValue);
}

/* Sets the current format to the source's format that equals format: its one audio format, already current. */
int NMediaSourceSetCurrentFormat(NObject *hSource, int mediaType, NObject *hFormat)
{
	int result = NObjectCheck(hSource, NMediaSourceType());
	if (!result) result = NMediaTypeCheck(mediaType);
	if (!result) result = NObjectCheck(hFormat, NMediaFormatType());
	if (result) return result;
	NMediaSourceObject *source = (NMediaSourceObject *)hSource;
	NAudioFormatObject *format = (NAudioFormatObject *)hFormat, *own = source->format;
	if (mediaType != N_MEDIA_TYPE_AUDIO || !NObjectIsOfType(hFormat, NAudioFormatType())
		|| format->formatTag != own->formatTag || format->channels != own->channels
		|| format->sampleRate != own->sampleRate || format->bitsPerSample != own->bitsPerSample)
		return NError(N_E_ARGUMENT, "format is not one of the source's formats");
	return N_OK;
}

int NMediaSourceGetIdN(NObject *hSource, char **rhValue)
{
	NMediaSourceObject *source = NULL;
	int result = NMediaSourceGet(hSource, rhValue, &source);
	return result ? result : NStringOut(rhValue, "%s", source->id);
}

int NMediaSourceGetDisplayNameN(NObject *hSource, char **rhValue)
{
	NMediaSourceObject *source = NULL;
	int result = NMediaSourceGet(hSource, rhValue, &source);
	if (result) return result;
	const char *name = strrchr(source->id, '/');
	return NStringOut(rhValue, "%s", name ? name + 1 : source->id);
}

int NMediaSourceGetMediaType(NObject *hSource, int *rValue)
{
	NMediaSourceObject *source = NULL;
	int result = NMediaSourceGet(hSource, rValue, &source);
	if (!result) *rValue = N_MEDIA_TYPE_AUDIO;
	return result;
}

/* ---- Audio formats ---- */

static int NAudioFormatGet(NObject *hFormat, int *rValue, NAudioFormatObject **rFormat)
{
	int result = NObjectCheck(hFormat, NAudioFormatType());
	if (result) return result;
	if (!rValue) return NError(N_E_ARGUMENT_NULL, "rValue is null");
	*rFormat = (NAudioFormatObject *)hFormat;
	return N_OK;
}

#define N_AUDIO_FORMAT_GETTER(Name, value) \
	int NAudioFormat##Name(NObject *hFormat, int *rValue) \
	{ \
		NAudioFormatObject *format = NULL; \
		int result = NAudioFormatGet(hFormat, rValue, &format); \
		if (!result) *rValue = (value); \
		return result; \
	}

N_AUDIO_FORMAT_GETTER(GetSampleRate, format->sampleRate)
N_AUDIO_FORMAT_GETTER(GetChannelCount, format->channels)
N_AUDIO_FORMAT_GETTER(GetBitsPerChannel, format->bitsPerSample)
N_AUDIO_FORMAT_GETTER(IsFloat, format->formatTag == WAVE_FORMAT_IEEE_FLOAT)
