/*
 * Stand-in for the native media library's image infos: the NImageInfo base type and the WSQ and
 * WebP infos, which keep a codec's options; plus the creators a host's image codec would use.
 */
#include "ncore.h"

N_DEFINE_TYPE(NImageInfo, NULL)
N_DEFINE_TYPE(WsqInfo, NImageInfoType())
N_DEFINE_TYPE(WebPInfo, NImageInfoType())

int NistComCreate(int flags, NObject **rhValue);

/* WSQInfo's IMPLEMENTATION_NEUROTECHNOLOGY_* constant of the machine this is built for. */
#if defined(__ANDROID__) && defined(__aarch64__)
#define WSQ_IMPLEMENTATION 10162
#elif defined(__ANDROID__) && defined(__arm__)
#define WSQ_IMPLEMENTATION 10161
#elif defined(__linux__) && defined(__aarch64__)
#define WSQ_IMPLEMENTATION 10165
#elif defined(__linux__) && defined(__x86_64__)
#define WSQ_IMPLEMENTATION 10159
#elif defined(__linux__) && defined(__i386__)
#define WSQ_IMPLEMENTATION 10160
#elif defined(__linux__) && defined(__arm__)
#define WSQ_IMPLEMENTATION 10166
#else
#error "no WSQ implementation number for this machine"
#endif

typedef struct {
	NObject base;
	float bitRate;
	uint16_t implementationNumber;
	NObject *nistCom; /* NULL when it has none */
} WsqInfo;

/* WebP's preset is libwebp's WebPPreset: default, picture, photo, drawing, icon, text (0..5). */
typedef struct {
	NObject base;
	int lossless;
	float quality;
	int method;
	int preset;
} WebPInfo;

static void WsqInfoFree(NObject *object)
{
	NObjectUnref(((WsqInfo *)object)->nistCom);
}

int WsqInfoCreate(NObject **rhValue)
{
	if (!rhValue) return NError(N_E_ARGUMENT_NULL, "rhValue is null");
	WsqInfo *info = NObjectCreate(WsqInfoType(), sizeof(WsqInfo), WsqInfoFree);
	if (!info) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	info->bitRate = 0.75f;
	info->implementationNumber = WSQ_IMPLEMENTATION;
	*rhValue = &info->base;
	return N_OK;
}

int WebPInfoCreate(NObject **rhValue)
{
	if (!rhValue) return NError(N_E_ARGUMENT_NULL, "rhValue is null");
	WebPInfo *info = NObjectCreate(WebPInfoType(), sizeof(WebPInfo), NULL);
	if (!info) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	info->quality = 75;
	info->method = 4;
	*rhValue = &info->base;
	return N_OK;
}

/* A getter and a setter that refuses a value for which valid is false. */
#define N_GETTER(name, T, CType, expr) \
	int name(NObject *handle, CType *rValue) { \
		int result = NObjectCheck(handle, T##Type()); \
		if (!result) *rValue = ((T *)handle)->expr; \
		return result; \
	}
#define N_SETTER(name, T, CType, field, valid, range) \
	int name(NObject *handle, CType value) { \
		int result = NObjectCheck(handle, T##Type()); \
		if (result) return result; \
		if (!(valid)) return NError(N_E_ARGUMENT_OUT_OF_RANGE, #field " %g is out of range (%s)", (double)value, range); \
		((T *)handle)->field = value; \
		return N_OK; \
	}

N_GETTER(WsqInfoGetBitRate, WsqInfo, float, bitRate)
N_SETTER(WsqInfoSetBitRate, WsqInfo, float, bitRate, value > 0, "above 0")
N_GETTER(WsqInfoGetImplementationNumber, WsqInfo, uint16_t, implementationNumber)
N_GETTER(WsqInfoHasNistCom, WsqInfo, int, nistCom != NULL)

/* Attaching makes an empty NIST Com, which GetNistCom hands out for editing; detaching drops it. */
int WsqInfoSetHasNistCom(NObject *handle, uint8_t value)
{
	int result = NObjectCheck(handle, WsqInfoType());
	if (result) return result;
	WsqInfo *info = (WsqInfo *)handle;
	if (value && !info->nistCom) return NistComCreate(0, &info->nistCom);
	if (!value) {
		NObjectUnref(info->nistCom);
		info->nistCom = NULL;
	}
	return N_OK;
}

/* A new reference to the attached NIST Com, or null. */
int WsqInfoGetNistCom(NObject *handle, NObject **rhValue)
{
	int result = NObjectCheck(handle, WsqInfoType());
	return result ? result : NObjectOut(((WsqInfo *)handle)->nistCom, rhValue);
}

N_GETTER(WebPInfoIsLossless, WebPInfo, int, lossless)
N_SETTER(WebPInfoSetLossless, WebPInfo, uint8_t, lossless, 1, "")
N_GETTER(WebPInfoGetQuality, WebPInfo, float, quality)
N_SETTER(WebPInfoSetQuality, WebPInfo, float, quality, value >= 0 && value <= 100, "0..100")
N_GETTER(WebPInfoGetMethod, WebPInfo, int, method)
N_SETTER(WebPInfoSetMethod, WebPInfo, int, method, value >= 0 && value <= 6, "0..6")
N_GETTER(WebPInfoGetPreset, WebPInfo, int, preset)
N_SETTER(WebPInfoSetPreset, WebPInfo, int, preset, value >= 0 && value <= 5, "0..5")
