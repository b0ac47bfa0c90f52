/*
 * Stand-in for the native smart-card library's BER part (ITU-T X.690 basic encoding): BER tags
 * held as an int of their bytes big-endian (0x5F2E), their class, encoding, number, validity,
 * reading and writing, and BER-TLV objects, primitive ones holding a value and constructed ones
 * holding data objects, parsed from memory with definite lengths.
 */
#include "ncore.h"

#include <stdlib.h>
#include <string.h>

#define FLAG_FF_IS_VALID 1
#define MAX_MIN_LENGTH_SIZE 5

int SCardValueToString(const char *name, unsigned value, int digits, const char *format, char **rhValue);

N_DEFINE_TYPE(BerTag, NULL)
N_DEFINE_TYPE(BerTagClass, NULL)
N_DEFINE_TYPE(BerTagEncoding, NULL)
N_DEFINE_TYPE(BerTlv, NULL)
N_DEFINE_TYPE(PrimitiveBerTlv, BerTlvType())
N_DEFINE_TYPE(ConstructedBerTlv, BerTlvType())

/* ---- Tags ---- */

size_t BerTagGetLength(int value)
{
	size_t length = 1;
	while (length < 4 && ((uint32_t)value >> (8 * length))) length++;
	return length;
}

static uint8_t BerTagFirstByte(int value)
{
	return (uint32_t)value >> (8 * (BerTagGetLength(value) - 1));
}

int BerTagGetClass(int value)
{
	return BerTagFirstByte(value) >> 6;
}

int BerTagGetEncoding(int value)
{
	return (BerTagFirstByte(value) >> 5) & 1;
}

int BerTagGetNumber(int value)
{
	size_t length = BerTagGetLength(value);
	if (length == 1) return value & 0x1F;
	int number = 0;
	for (size_t i = length - 1; i-- > 0;) number = (number << 7) | (((uint32_t)value >> (8 * i)) & 0x7F);
	return number;
}

/* One byte with a number below 31, or 0x1F and base-128 bytes, each but the last with bit 8 set. */
int BerTagIsValid(int value, uint8_t ffIsValidForTheFirstByte)
{
	size_t length = BerTagGetLength(value);
	uint8_t first = BerTagFirstByte(value);
	if (first == 0xFF && !ffIsValidForTheFirstByte) return 0;
	if ((first & 0x1F) != 0x1F) return length == 1;
	if (length == 1 || !(((uint32_t)value >> (8 * (length - 2))) & 0x7F)) return 0;
	for (size_t i = 0; i < length - 1; i++) {
		if ((((uint32_t)value >> (8 * i)) & 0x80) != (i ? 0x80 : 0)) return 0;
	}
	return 1;
}

static int BerTagCheck(int value, int flags)
{
	return BerTagIsValid(value, flags & FLAG_FF_IS_VALID) ? N_OK : NError(N_E_ARGUMENT, "invalid BER tag 0x%X", (unsigned)value);
}

int BerTagCreate(int bertagClass, int encoding, int number, int *rValue)
{
	if (bertagClass < 0 || bertagClass > 3) return NError(N_E_ARGUMENT_OUT_OF_RANGE, "tag class %d is out of range", bertagClass);
	if (encoding < 0 || encoding > 1) return NError(N_E_ARGUMENT_OUT_OF_RANGE, "tag encoding %d is out of range", encoding);
	if (number < 0 || number >= 1 << 21) return NError(N_E_ARGUMENT_OUT_OF_RANGE, "tag number %d is out of range", number);
	if (!rValue) return NError(N_E_ARGUMENT_NULL, "rValue is null");
	unsigned first = bertagClass << 6 | encoding << 5;
	if (number < 31) {
		*rValue = first | number;
		return N_OK;
	}
	unsigned value = number & 0x7F, shift = 8;
	for (number >>= 7; number; number >>= 7, shift += 8) value |= (0x80u | (number & 0x7F)) << shift;
	*rValue = (int)((first | 0x1F) << shift | value);
	return N_OK;
}

/* Reads a tag's bytes from p (size bytes); *rSize gets the bytes read. */
static int BerTagReadRaw(const uint8_t *p, size_t size, size_t *rSize, int *rTag)
{
	size_t length = 1;
	if (!size) return NError(N_E_ARGUMENT, "no BER tag: the data ends");
	if ((p[0] & 0x1F) == 0x1F) {
		do {
			if (length >= size) return NError(N_E_ARGUMENT, "truncated BER tag");
		} while (p[length++] & 0x80);
	}
	if (length > 4) return NError(N_E_NOT_SUPPORTED, "a BER tag longer than 4 bytes is not supported");
	uint32_t tag = 0;
	for (size_t i = 0; i < length; i++) tag = tag << 8 | p[i];
	*rTag = (int)tag;
	*rSize = length;
	return N_OK;
}

int BerTagReadEx(const uint8_t *pBuffer, size_t size, size_t *rSize, int *rTag)
{
	if (!rSize || !rTag) return NError(N_E_ARGUMENT_NULL, "rSize or rTag is null");
	*rSize = 0;
	if (!pBuffer && size) return NError(N_E_ARGUMENT_NULL, "pBuffer is null");
	return BerTagReadRaw(pBuffer, size, rSize, rTag);
}

int BerTagReadN(NObject *hBuffer, size_t *rSize, int *rTag)
{
	int result = NObjectCheck(hBuffer, NBufferType());
	NBufferObject *buffer = (NBufferObject *)hBuffer;
	return result ? result : BerTagReadEx(buffer->ptr, buffer->size, rSize, rTag);
}

int BerTagWrite(int value, uint8_t *pBuffer, size_t size, size_t *rSize)
{
	if (!rSize) return NError(N_E_ARGUMENT_NULL, "rSize is null");
	*rSize = 0;
	int result = BerTagCheck(value, FLAG_FF_IS_VALID);
	if (result) return result;
	size_t length = BerTagGetLength(value);
	if (!pBuffer) return NError(N_E_ARGUMENT_NULL, "pBuffer is null");
	if (size < length) return NError(N_E_ARGUMENT, "the buffer holds %zu bytes, the tag needs %zu", size, length);
	for (size_t i = 0; i < length; i++) pBuffer[i] = (uint32_t)value >> (8 * (length - 1 - i));
	*rSize = length;
	return N_OK;
}

int BerTagWriteN(int value, NObject *hBuffer, size_t *rSize)
{
	int result = NObjectCheck(hBuffer, NBufferType());
	NBufferObject *buffer = (NBufferObject *)hBuffer;
	return result ? result : BerTagWrite(value, buffer->ptr, buffer->size, rSize);
}

int BerTagSaveToMemoryN(int value, NObject **rhBuffer)
{
	uint8_t bytes[4];
	size_t length;
	if (!rhBuffer) return NError(N_E_ARGUMENT_NULL, "rhBuffer is null");
	int result = BerTagWrite(value, bytes, sizeof(bytes), &length);
	if (result) return result;
	NBufferObject *buffer = NBufferCreateCopy(bytes, length);
	if (!buffer) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	*rhBuffer = &buffer->base;
	return N_OK;
}

/* Names of the universal tag numbers 0..30, as BERTag's constants (the first of equal ones). */
static const char *const universalNames[31] = {
	"END_OF_CONTENTS", "BOOLEAN", "INTEGER", "BIT_STRING", "OCTET_STRING", "NULL", "OBJECT_IDENTIFIER",
	"OBJECT_DESCRIPTOR", "EXTERNAL", "REAL", "ENUMERATED", "EMBEDDED_PDV", "UTF8_STRING",
	"RELATIVE_OBJECT_IDENTIFIER", NULL, NULL, "SEQUENCE", "SET", "NUMERIC_STRING", "PRINTABLE_STRING",
	"TELETEX_STRING", "VIDEOTEX_STRING", "IA5_STRING", "UTC_TIME", "GENERALIZED_TIME", "GRAPHIC_STRING",
	"VISIBLE_STRING", "GENERAL_STRING", "UNIVERSAL_STRING", "CHARACTER_STRING", "BMP_STRING",
};

int BerTagToStringN(int value, const char *format, char **rhStr)
{
	int number = BerTagGetNumber(value);
	const char *name = BerTagGetClass(value) == 0 && number < 31 ? universalNames[number] : NULL;
	return SCardValueToString(name, (unsigned)value, 2 * (int)BerTagGetLength(value), format, rhStr);
}

/* ---- BER-TLVs ---- */

typedef struct {
	NObject base;
	int tag;
	int minLengthSize; /* bytes the length field takes at least */
	uint8_t *value; /* primitive */
	size_t valueSize;
	NObject **items; /* constructed: its data objects, each referenced */
	int count, capacity;
} BerTlvObject;

/* Lets a data object go: it has no owner any more, and one reference less. */
static void BerTlvRelease(NObject *item)
{
	NObjectSetOwner(item, NULL);
	NObjectUnref(item);
}

static void BerTlvFree(NObject *object)
{
	BerTlvObject *tlv = (BerTlvObject *)object;
	for (int i = 0; i < tlv->count; i++) BerTlvRelease(tlv->items[i]);
	free(tlv->items);
	free(tlv->value);
}

static BerTlvObject *BerTlvNew(int tag)
{
	BerTlvObject *tlv = NObjectCreate(BerTagGetEncoding(tag) ? ConstructedBerTlvType() : PrimitiveBerTlvType(),
		sizeof(BerTlvObject), BerTlvFree);
	if (tlv) tlv->tag = tag;
	return tlv;
}

static size_t BerLengthFieldSize(size_t length, int minLengthSize)
{
	size_t size = 1;
	if (length >= 0x80) {
		for (size_t l = length; l; l >>= 8) size++;
	}
	return size < (size_t)minLengthSize ? (size_t)minLengthSize : size;
}

/* A primitive one's value size, or the sum of a constructed one's data objects' encodings. */
static size_t BerTlvLength(BerTlvObject *tlv)
{
	size_t length = tlv->valueSize;
	for (int i = 0; i < tlv->count; i++) {
		BerTlvObject *item = (BerTlvObject *)tlv->items[i];
		size_t itemLength = BerTlvLength(item);
		length += BerTagGetLength(item->tag) + BerLengthFieldSize(itemLength, item->minLengthSize) + itemLength;
	}
	return length;
}

int BerTlvCreateEx(int tag, int flags, NObject **rhValue)
{
	if (!rhValue) return NError(N_E_ARGUMENT_NULL, "rhValue is null");
	int result = BerTagCheck(tag, flags);
	if (result) return result;
	BerTlvObject *tlv = BerTlvNew(tag);
	if (!tlv) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	*rhValue = &tlv->base;
	return N_OK;
}

static int BerTlvInsert(BerTlvObject *tlv, int index, NObject *item);

/* Parses one TLV from p (size bytes), its data objects too; *rSize gets the bytes read. */
static int BerTlvParse(const uint8_t *p, size_t size, int flags, size_t *rSize, BerTlvObject **rTlv)
{
	size_t used, length = 0;
	int tag, result = BerTagReadRaw(p, size, &used, &tag);
	if (result) return result;
	if ((result = BerTagCheck(tag, flags))) return result;
	if (used >= size) return NError(N_E_ARGUMENT, "truncated BER-TLV: no length");
	size_t lengthSize = 1, n = p[used] & 0x7F;
	if (p[used] == 0x80) return NError(N_E_NOT_SUPPORTED, "indefinite BER length is not supported");
	if (p[used] & 0x80) {
		if (n > sizeof(size_t)) return NError(N_E_NOT_SUPPORTED, "a BER length of %zu bytes is not supported", n);
		if (used + 1 + n > size) return NError(N_E_ARGUMENT, "truncated BER-TLV length");
		for (size_t i = 1; i <= n; i++) length = length << 8 | p[used + i];
		lengthSize += n;
	} else {
		length = n;
	}
	used += lengthSize;
	if (length > size - used) return NError(N_E_ARGUMENT, "truncated BER-TLV: %zu value bytes of %zu", size - used, length);
	BerTlvObject *tlv = BerTlvNew(tag);
	if (!tlv) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	if (lengthSize > BerLengthFieldSize(length, 0)) tlv->minLengthSize = (int)lengthSize;
	if (!BerTagGetEncoding(tag)) {
		if ((tlv->value = malloc(length ? length : 1))) memcpy(tlv->value, p + used, length);
		else result = NError(N_E_OUT_OF_MEMORY, "out of memory");
		tlv->valueSize = length;
	} else {
		for (size_t at = 0, itemSize; !result && at < length; at += itemSize) {
			BerTlvObject *item;
			if (!(result = BerTlvParse(p + used + at, length - at, flags, &itemSize, &item))) {
				result = BerTlvInsert(tlv, tlv->count, &item->base);
				NObjectUnref(&item->base);
			}
		}
	}
	if (result) {
		NObjectUnref(&tlv->base);
		return result;
	}
	*rSize = used + length;
	*rTlv = tlv;
	return N_OK;
}

int BerTlvCreateFromMemoryEx(const uint8_t *pBuffer, size_t size, int flags, size_t *rSize, NObject **rhBerTlv)
{
	if (!rSize || !rhBerTlv) return NError(N_E_ARGUMENT_NULL, "rSize or rhBerTlv is null");
	*rSize = 0;
	if (!pBuffer && size) return NError(N_E_ARGUMENT_NULL, "pBuffer is null");
	return BerTlvParse(pBuffer, size, flags, rSize, (BerTlvObject **)rhBerTlv);
}

int BerTlvCreateFromMemoryN(NObject *hBuffer, int flags, size_t *rSize, NObject **rhBerTlv)
{
	int result = NObjectCheck(hBuffer, NBufferType());
	NBufferObject *buffer = (NBufferObject *)hBuffer;
	return result ? result : BerTlvCreateFromMemoryEx(buffer->ptr, buffer->size, flags, rSize, rhBerTlv);
}

/* Parses TLVs until the memory ends into a malloc'd array of new handles. */
int BerTlvLoadManyFromMemoryEx(const uint8_t *pBuffer, size_t size, int flags, size_t *rSize, NObject ***rpArhBerTlvs, int *rCount)
{
	if (!rSize || !rpArhBerTlvs || !rCount) return NError(N_E_ARGUMENT_NULL, "rSize, rpArhBerTlvs or rCount is null");
	*rSize = 0;
	if (!pBuffer && size) return NError(N_E_ARGUMENT_NULL, "pBuffer is null");
	NObject **handles = NULL;
	int count = 0, result = N_OK;
	for (size_t used = 0, itemSize; used < size; used += itemSize) {
		NObject **larger = realloc(handles, (count + 1) * sizeof(NObject *));
		if (!larger) {
			result = NError(N_E_OUT_OF_MEMORY, "out of memory");
			break;
		}
		handles = larger;
		if ((result = BerTlvParse(pBuffer + used, size - used, flags, &itemSize, (BerTlvObject **)&handles[count]))) break;
		count++;
	}
	if (result) {
		while (count > 0) NObjectUnref(handles[--count]);
		free(handles);
		return result;
	}
	*rSize = size;
	*rpArhBerTlvs = handles;
	*rCount = count;
	return N_OK;
}

int BerTlvLoadManyFromMemoryN(NObject *hBuffer, int flags, size_t *rSize, NObject ***rpArhBerTlvs, int *rCount)
{
	int result = NObjectCheck(hBuffer, NBufferType());
	NBufferObject *buffer = (NBufferObject *)hBuffer;
	return result ? result : BerTlvLoadManyFromMemoryEx(buffer->ptr, buffer->size, flags, rSize, rpArhBerTlvs, rCount);
}

int BerTlvGetTag(NObject *hHandle, int *rValue)
{
	int result = NObjectCheck(hHandle, BerTlvType());
	if (!result) *rValue = ((BerTlvObject *)hHandle)->tag;
	return result;
}

int BerTlvGetLength(NObject *hHandle, size_t *rValue)
{
	int result = NObjectCheck(hHandle, BerTlvType());
	if (!result) *rValue = BerTlvLength((BerTlvObject *)hHandle);
	return result;
}

int BerTlvGetMinLengthSize(NObject *hHandle, int *rValue)
{
	int result = NObjectCheck(hHandle, BerTlvType());
	if (!result) *rValue = ((BerTlvObject *)hHandle)->minLengthSize;
	return result;
}

int BerTlvSetMinLengthSize(NObject *hHandle, int value)
{
	int result = NObjectCheck(hHandle, BerTlvType());
	if (result) return result;
	if (value < 0 || value > MAX_MIN_LENGTH_SIZE) return NError(N_E_ARGUMENT_OUT_OF_RANGE, "minimum length size %d is not in 0..%d", value, MAX_MIN_LENGTH_SIZE);
	((BerTlvObject *)hHandle)->minLengthSize = value;
	return N_OK;
}

/* ---- A constructed BER-TLV's data objects ---- */

/* Checks a constructed BER-TLV and an index below its count + extra. */
static int ConstructedCheck(NObject *hHandle, int index, int extra)
{
	int result = NObjectCheck(hHandle, ConstructedBerTlvType());
	if (result) return result;
	if (index < 0 || index >= ((BerTlvObject *)hHandle)->count + extra)
		return NError(N_E_INDEX_OUT_OF_RANGE, "index %d is out of range", index);
	return N_OK;
}

/* Checks that item may become a data object of tlv: a BER-TLV without owner, not tlv or above it. */
static int ItemCheck(BerTlvObject *tlv, NObject *item)
{
	int result = NObjectCheck(item, BerTlvType());
	if (result) return result;
	if (item->owner) return NError(N_E_INVALID_OPERATION, "the data object already belongs to a BER-TLV");
	for (NObject *o = &tlv->base; o; o = o->owner) {
		if (o == item) return NError(N_E_INVALID_OPERATION, "a BER-TLV can't hold itself");
	}
	return N_OK;
}

static int BerTlvSetCapacity(BerTlvObject *tlv, int capacity)
{
	NObject **items = realloc(tlv->items, (capacity ? capacity : 1) * sizeof(NObject *));
	if (!items) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	tlv->items = items;
	tlv->capacity = capacity;
	return N_OK;
}

/* Inserts a checked item at index, referencing it and becoming its owner. */
static int BerTlvInsert(BerTlvObject *tlv, int index, NObject *item)
{
	if (tlv->count == tlv->capacity) {
		int result = BerTlvSetCapacity(tlv, tlv->capacity ? 2 * tlv->capacity : 4);
		if (result) return result;
	}
	memmove(tlv->items + index + 1, tlv->items + index, (tlv->count - index) * sizeof(NObject *));
	tlv->items[index] = NObjectRef(item);
	NObjectSetOwner(item, &tlv->base);
	tlv->count++;
	return N_OK;
}

int ConstructedBerTlvGetDataObjectCount(NObject *hHandle, int *rValue)
{
	int result = NObjectCheck(hHandle, ConstructedBerTlvType());
	if (!result) *rValue = ((BerTlvObject *)hHandle)->count;
	return result;
}

int ConstructedBerTlvGetDataObjectEx(NObject *hHandle, int index, NObject **rhDataObject)
{
	int result = ConstructedCheck(hHandle, index, 0);
	return result ? result : NObjectOut(((BerTlvObject *)hHandle)->items[index], rhDataObject);
}

int ConstructedBerTlvGetDataObjectCapacity(NObject *hHandle, int *rValue)
{
	int result = NObjectCheck(hHandle, ConstructedBerTlvType());
	if (!result) *rValue = ((BerTlvObject *)hHandle)->capacity;
	return result;
}

int ConstructedBerTlvSetDataObjectCapacity(NObject *hHandle, int value)
{
	int result = NObjectCheck(hHandle, ConstructedBerTlvType());
	if (result) return result;
	BerTlvObject *tlv = (BerTlvObject *)hHandle;
	if (value < tlv->count) return NError(N_E_ARGUMENT_OUT_OF_RANGE, "capacity %d is below the count %d", value, tlv->count);
	return BerTlvSetCapacity(tlv, value);
}

int ConstructedBerTlvSetDataObject(NObject *hHandle, int index, NObject *hDataObject)
{
	int result = ConstructedCheck(hHandle, index, 0);
	BerTlvObject *tlv = (BerTlvObject *)hHandle;
	if (result || (result = ItemCheck(tlv, hDataObject))) return result;
	BerTlvRelease(tlv->items[index]);
	tlv->items[index] = NObjectRef(hDataObject);
	NObjectSetOwner(hDataObject, hHandle);
	return N_OK;
}

int ConstructedBerTlvInsertDataObject(NObject *hHandle, int index, NObject *hDataObject)
{
	int result = ConstructedCheck(hHandle, index, 1);
	if (result || (result = ItemCheck((BerTlvObject *)hHandle, hDataObject))) return result;
	return BerTlvInsert((BerTlvObject *)hHandle, index, hDataObject);
}

int ConstructedBerTlvAddDataObjectEx2(NObject *hHandle, NObject *hDataObject, int *rIndex)
{
	int result = NObjectCheck(hHandle, ConstructedBerTlvType());
	BerTlvObject *tlv = (BerTlvObject *)hHandle;
	if (result || (result = ItemCheck(tlv, hDataObject)) || (result = BerTlvInsert(tlv, tlv->count, hDataObject))) return result;
	if (rIndex) *rIndex = tlv->count - 1;
	return N_OK;
}

int ConstructedBerTlvRemoveDataObjectAt(NObject *hHandle, int index)
{
	int result = ConstructedCheck(hHandle, index, 0);
	if (result) return result;
	BerTlvObject *tlv = (BerTlvObject *)hHandle;
	BerTlvRelease(tlv->items[index]);
	memmove(tlv->items + index, tlv->items + index + 1, (--tlv->count - index) * sizeof(NObject *));
	return N_OK;
}

int ConstructedBerTlvClearDataObjects(NObject *hHandle)
{
	int result = NObjectCheck(hHandle, ConstructedBerTlvType());
	if (result) return result;
	BerTlvObject *tlv = (BerTlvObject *)hHandle;
	while (tlv->count) BerTlvRelease(tlv->items[--tlv->count]);
	return N_OK;
}

int ConstructedBerTlvFindDataObjectIndex(NObject *hHandle, int tag, int *rValue)
{
	int result = NObjectCheck(hHandle, ConstructedBerTlvType());
	if (result) return result;
	BerTlvObject *tlv = (BerTlvObject *)hHandle;
	*rValue = -1;
	for (int i = 0; i < tlv->count && *rValue < 0; i++) {
		if (((BerTlvObject *)tlv->items[i])->tag == tag) *rValue = i;
	}
	return N_OK;
}

int ConstructedBerTlvFindDataObjectEx(NObject *hHandle, int tag, NObject **rhDataObject)
{
	int index, result = ConstructedBerTlvFindDataObjectIndex(hHandle, tag, &index);
	if (result) return result;
	if (index < 0) return NError(N_E_ARGUMENT, "no data object with tag 0x%X", (unsigned)tag);
	return NObjectOut(((BerTlvObject *)hHandle)->items[index], rhDataObject);
}
