/*
 * Stand-in for the native media library's Simple-TLV part (ISO/IEC 7816-4): objects of a one-byte
 * tag and a value of up to 65535 bytes, created by tag or parsed from memory, one or many. The
 * length field is one byte (0..254), or 0xFF and two bytes big-endian; an object parsed from a
 * three-byte length of a short value keeps that form, as when told UseThreeByteLengthAlways. Every
 * tag 0..255 is taken, as SimpleTLV.java says; the length read back is the value's. simpleTlvType
 * means nothing to the Java callers (they pass 0), so it selects nothing here.
 */
#include "ncore.h"

#include <stdlib.h>
#include <string.h>

#define SIMPLE_TLV_MAX_LENGTH 0xFFFF

typedef struct {
	NObject base;
	uint8_t tag;
	int useThreeByteLengthAlways;
	uint8_t *value;
	size_t length;
} SimpleTlv;

N_DEFINE_TYPE(SimpleTlv, NULL)

static void SimpleTlvFree(NObject *object)
{
	free(((SimpleTlv *)object)->value);
}

/* Replaces the value with a copy of data. */
static int SimpleTlvSetData(SimpleTlv *tlv, const uint8_t *data, size_t size)
{
	if (size > SIMPLE_TLV_MAX_LENGTH)
		return NError(N_E_ARGUMENT_OUT_OF_RANGE, "a Simple-TLV value holds at most 65535 bytes, not %zu", size);
	uint8_t *copy = size ? malloc(size) : NULL;
	if (size && !copy) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	if (size) memcpy(copy, data, size);
	free(tlv->value);
	tlv->value = copy;
	tlv->length = size;
	return N_OK;
}

static SimpleTlv *SimpleTlvNew(uint8_t tag)
{
	SimpleTlv *tlv = NObjectCreate(SimpleTlvType(), sizeof(SimpleTlv), SimpleTlvFree);
	if (tlv) tlv->tag = tag;
	return tlv;
}

/* Parses one object at data; N_E_END_OF_STREAM when it does not fit in size bytes. */
static int SimpleTlvParse(const uint8_t *data, size_t size, SimpleTlv **rTlv, size_t *rRead)
{
	size_t header = 2, length;
	if (size < 2) return NError(N_E_END_OF_STREAM, "data ends inside a Simple-TLV's tag and length");
	length = data[1];
	if (length == 0xFF) {
		header = 4;
		if (size < 4) return NError(N_E_END_OF_STREAM, "data ends inside a Simple-TLV's three-byte length");
		length = (size_t)data[2] << 8 | data[3];
	}
	if (size - header < length)
		return NError(N_E_END_OF_STREAM, "data ends inside a Simple-TLV value of %zu bytes", length);
	SimpleTlv *tlv = SimpleTlvNew(data[0]);
	if (!tlv) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	int result = SimpleTlvSetData(tlv, data + header, length);
	if (result) {
		NObjectUnref(&tlv->base);
		return result;
	}
	tlv->useThreeByteLengthAlways = header == 4 && length < 0xFF;
	*rTlv = tlv;
	*rRead = header + length;
	return N_OK;
}

/* Checks the memory and out arguments of the parsing functions, and clears *rSize. */
static int SimpleTlvCheckInput(const void *pMemory, size_t size, size_t *rSize, void *rOutput)
{
	if (!pMemory && size) return NError(N_E_ARGUMENT_NULL, "pMemory is null");
	if (!rSize) return NError(N_E_ARGUMENT_NULL, "rSize is null");
	if (!rOutput) return NError(N_E_ARGUMENT_NULL, "output is null");
	*rSize = 0;
	return N_OK;
}

/* Gets the memory of an NBuffer, from its start. */
static int SimpleTlvBufferInput(NObject *hBuffer, const void **rpMemory, size_t *rSize)
{
	int result = NObjectCheck(hBuffer, NBufferType());
	if (result) return result;
	*rpMemory = ((NBufferObject *)hBuffer)->ptr;
	*rSize = ((NBufferObject *)hBuffer)->size;
	return N_OK;
}

int SimpleTlvCreateEx(int8_t tag, int simpleTlvType, NObject **rhOutput)
{
	if (!rhOutput) return NError(N_E_ARGUMENT_NULL, "rhOutput is null");
	SimpleTlv *tlv = SimpleTlvNew((uint8_t)tag);
	if (!tlv) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	*rhOutput = &tlv->base;
	return N_OK;
}

int SimpleTlvCreateFromMemoryEx(const void *pMemory, size_t size, int simpleTlvType, size_t *rSize, NObject **rhOutput)
{
	SimpleTlv *tlv;
	int result = SimpleTlvCheckInput(pMemory, size, rSize, rhOutput);
	if (!result) result = SimpleTlvParse(pMemory, size, &tlv, rSize);
	if (!result) *rhOutput = &tlv->base;
	return NMemoryResult(result);
}

int SimpleTlvCreateFromMemoryN(NObject *hBuffer, int simpleTlvType, size_t *rSize, NObject **rhOutput)
{
	const void *pMemory;
	size_t size;
	int result = SimpleTlvBufferInput(hBuffer, &pMemory, &size);
	return result ? result : SimpleTlvCreateFromMemoryEx(pMemory, size, simpleTlvType, rSize, rhOutput);
}

/* Reads every object that fits in size bytes; *rSize tells how far, the rest is left unread. */
int SimpleTlvLoadManyFromMemoryEx(const void *pMemory, size_t size, int simpleTlvType, size_t *rSize, NObject ***rarhSimpleTlvs, int *rCount)
{
	int result = SimpleTlvCheckInput(pMemory, size, rSize, rarhSimpleTlvs);
	if (result) return result;
	if (!rCount) return NError(N_E_ARGUMENT_NULL, "rCount is null");
	const uint8_t *data = pMemory;
	NObject **tlvs = NULL;
	int count = 0;
	size_t offset = 0, read;
	SimpleTlv *tlv;
	while ((result = SimpleTlvParse(data + offset, size - offset, &tlv, &read)) == N_OK) {
		NObject **larger = realloc(tlvs, (count + 1) * sizeof(NObject *));
		if (!larger) {
			NObjectUnref(&tlv->base);
			result = NError(N_E_OUT_OF_MEMORY, "out of memory");
			break;
		}
		tlvs = larger;
		tlvs[count++] = &tlv->base;
		offset += read;
	}
	if (result != N_E_END_OF_STREAM) {
		while (count) NObjectUnref(tlvs[--count]);
		free(tlvs);
		return result;
	}
	*rarhSimpleTlvs = tlvs;
	*rCount = count;
	*rSize = offset;
	return N_OK;
}

int SimpleTlvLoadManyFromMemoryN(NObject *hBuffer, int simpleTlvType, size_t *rSize, NObject ***rarhSimpleTlvs, int *rCount)
{
	const void *pMemory;
	size_t size;
	int result = SimpleTlvBufferInput(hBuffer, &pMemory, &size);
	return result ? result : SimpleTlvLoadManyFromMemoryEx(pMemory, size, simpleTlvType, rSize, rarhSimpleTlvs, rCount);
}

int SimpleTlvGetTag(NObject *hSimpleTlv, uint8_t *rValue)
{
	int result = NObjectCheck(hSimpleTlv, SimpleTlvType());
	if (!result) *rValue = ((SimpleTlv *)hSimpleTlv)->tag;
	return result;
}

int SimpleTlvGetLength(NObject *hSimpleTlv, size_t *rValue)
{
	int result = NObjectCheck(hSimpleTlv, SimpleTlvType());
	if (!result) *rValue = ((SimpleTlv *)hSimpleTlv)->length;
	return result;
}

int SimpleTlvGetUseThreeByteLengthAlways(NObject *hSimpleTlv, int *rValue)
{
	int result = NObjectCheck(hSimpleTlv, SimpleTlvType());
	if (!result) *rValue = ((SimpleTlv *)hSimpleTlv)->useThreeByteLengthAlways;
	return result;
}

int SimpleTlvSetUseThreeByteLengthAlways(NObject *hSimpleTlv, uint8_t value)
{
	int result = NObjectCheck(hSimpleTlv, SimpleTlvType());
	if (!result) ((SimpleTlv *)hSimpleTlv)->useThreeByteLengthAlways = value != 0;
	return result;
}

/* Gives out a new NBuffer holding a copy of the value. */
int SimpleTlvGetValueN(NObject *hSimpleTlv, NObject **rhValue)
{
	int result = NObjectCheck(hSimpleTlv, SimpleTlvType());
	if (result) return result;
	if (!rhValue) return NError(N_E_ARGUMENT_NULL, "rhValue is null");
	SimpleTlv *tlv = (SimpleTlv *)hSimpleTlv;
	NBufferObject *buffer = NBufferCreateCopy(tlv->value, tlv->length);
	if (!buffer) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	*rhValue = &buffer->base;
	return N_OK;
}

int SimpleTlvSetValueN(NObject *hSimpleTlv, NObject *hBuffer)
{
	int result = NObjectCheck(hSimpleTlv, SimpleTlvType());
	if (!result) result = NObjectCheck(hBuffer, NBufferType());
	if (result) return result;
	NBufferObject *buffer = (NBufferObject *)hBuffer;
	return SimpleTlvSetData((SimpleTlv *)hSimpleTlv, buffer->ptr, buffer->size);
}
