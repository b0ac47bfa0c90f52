/*
 * Stand-in for the native media library's NIST Com part: an ordered list of key/value text items
 * as a WSQ file's NIST comment holds them, one "KEY VALUE" line each (blanks or tabs between the
 * two), separated by '\n'. Item 0 is always NIST_COM, whose value is the count of items including
 * itself; it is computed, never set.
 * No flags are defined: they are taken and ignored.
 */
#define _GNU_SOURCE
#include "ncore.h"

#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NIST_COM "NIST_COM"

/* The layout of NNameStringPairData. */
typedef struct {
	char *key;
	char *value;
} NistComItem;

/* items holds the items after NIST_COM: public index i is items[i - 1]. */
typedef struct {
	NObject base;
	int count;
	NistComItem *items;
} NistCom;

static void NistComItemFree(NistComItem *item)
{
	free(item->key);
	free(item->value);
}

static void NistComFree(NObject *object)
{
	NistCom *nc = (NistCom *)object;
	for (int i = 0; i < nc->count; i++) NistComItemFree(&nc->items[i]);
	free(nc->items);
	nc->items = NULL;
	nc->count = 0;
}

N_DEFINE_TYPE(NistCom, NULL)

static int NistComFind(NistCom *nc, const char *key)
{
	for (int i = 0; i < nc->count; i++) {
		if (!strcmp(nc->items[i].key, key)) return i;
	}
	return -1;
}

/* Whether key and value may be item at internal index self (-1 for a new item). */
static int NistComCheckItem(NistCom *nc, const char *key, const char *value, int self)
{
	if (!key || !value) return NError(N_E_ARGUMENT_NULL, "key or value is null");
	if (!*key || strpbrk(key, " \t\n") || strchr(value, '\n'))
		return NError(N_E_ARGUMENT, "key '%s' must be non-empty without blanks, tabs or line breaks, value without line breaks", key);
	if (!strcmp(key, NIST_COM)) return NError(N_E_ARGUMENT, NIST_COM " is kept by the record");
	int i = NistComFind(nc, key);
	if (i >= 0 && i != self) return NError(N_E_ARGUMENT, "key '%s' is already present", key);
	return N_OK;
}

/* Inserts copies of key and value at internal index. */
static int NistComPut(NistCom *nc, int index, const char *key, const char *value)
{
	int result = NistComCheckItem(nc, key, value, -1);
	if (result) return result;
	NistComItem *items = realloc(nc->items, (nc->count + 1) * sizeof(NistComItem));
	if (!items) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	nc->items = items;
	memmove(&items[index + 1], &items[index], (nc->count - index) * sizeof(NistComItem));
	items[index].key = NStrDup(key);
	items[index].value = NStrDup(value);
	nc->count++;
	return N_OK;
}

/* Checks handle and public index (first..count + extra); index 0 is refused unless first is 0. */
static int NistComAt(NObject *handle, int index, int first, int extra, NistCom **rnc)
{
	int result = NObjectCheck(handle, NistComType());
	if (result) return result;
	*rnc = (NistCom *)handle;
	if (index < 0 || index > (*rnc)->count + extra) return NError(N_E_INDEX_OUT_OF_RANGE, "index %d is out of range", index);
	if (index < first) return NError(N_E_ARGUMENT, NIST_COM " is kept by the record");
	return N_OK;
}

int NistComCreate(int flags, NObject **rhValue)
{
	if (!rhValue) return NError(N_E_ARGUMENT_NULL, "rhValue is null");
	*rhValue = NObjectCreate(NistComType(), sizeof(NistCom), NistComFree);
	return *rhValue ? N_OK : NError(N_E_OUT_OF_MEMORY, "out of memory");
}

/* Reads a NIST Com from the start of data; *rSize tells the bytes read. */
static int NistComParse(const uint8_t *data, size_t size, size_t *rSize, NObject **rhValue)
{
	const char *p = (const char *)data, *end = p + size;
	long n = 1;
	NObject *handle;
	int result = NistComCreate(0, &handle);
	for (long i = 0; !result && i < n; i++) {
		if (p >= end) {
			result = NError(N_E_IO, "no NIST Com: data ends before its %ld items", n);
			break;
		}
		const char *eol = memchr(p, '\n', end - p), *sp = p, *v;
		if (!eol) eol = end;
		/* the key ends at a blank or tab, and the value starts after the run of them */
		while (sp < eol && *sp != ' ' && *sp != '\t') sp++;
		for (v = sp; v < eol && (*v == ' ' || *v == '\t'); v++);
		char *key = strndup(p, sp - p);
		char *value = strndup(v, eol - v);
		if (i == 0) {
			char *e;
			n = strcmp(key, NIST_COM) ? 0 : strtol(value, &e, 10);
			if (n < 1 || n > INT_MAX || *e) result = NError(N_E_IO, "no NIST Com: it must begin with " NIST_COM " and its count");
		} else if (NistComPut((NistCom *)handle, i - 1, key, value)) {
			result = NError(N_E_IO, "bad NIST Com item '%s'", key);
		}
		free(key);
		free(value);
		p = eol < end ? eol + 1 : end;
	}
	if (result) {
		NObjectUnref(handle);
		return result;
	}
	if (rSize) *rSize = p - (const char *)data;
	*rhValue = handle;
	return N_OK;
}

int NistComCreateFromMemory(const void *buffer, size_t size, int flags, size_t *rSize, NObject **rhValue)
{
	if (!buffer && size) return NError(N_E_ARGUMENT_NULL, "buffer is null");
	return NMemoryResult(NistComParse(buffer, size, rSize, rhValue));
}

int NistComCreateFromMemoryN(NObject *hBuffer, int flags, size_t *rSize, NObject **rhValue)
{
	int result = NObjectCheck(hBuffer, NBufferType());
	if (result) return result;
	NBufferObject *buffer = (NBufferObject *)hBuffer;
	return NMemoryResult(NistComParse(buffer->ptr, buffer->size, rSize, rhValue));
}

/* Reads the whole file or stream (result from the reader) and parses it. */
static int NistComParseAll(int result, uint8_t *data, size_t size, NObject **rhValue)
{
	if (result) return result;
	result = NistComParse(data, size, NULL, rhValue);
	free(data);
	return result;
}

int NistComCreateFromFileN(const char *hFileName, int flags, NObject **rhValue)
{
	uint8_t *data = NULL;
	size_t size = 0;
	int result = NFileReadAll(hFileName, &data, &size);
	return NistComParseAll(result, data, size, rhValue);
}

int NistComCreateFromStream(NObject *hStream, int flags, NObject **rhValue)
{
	uint8_t *data = NULL;
	size_t size = 0;
	int result = NStreamReadAll(hStream, &data, &size);
	return NistComParseAll(result, data, size, rhValue);
}

int NistComSaveToFileN(NObject *handle, const char *fileName, int flags)
{
	int result = NObjectCheck(handle, NistComType());
	if (result) return result;
	NistCom *nc = (NistCom *)handle;
	char *text = NULL;
	size_t size = 0;
	FILE *out = open_memstream(&text, &size);
	if (!out) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	fprintf(out, NIST_COM " %d\n", nc->count + 1);
	for (int i = 0; i < nc->count; i++) fprintf(out, "%s %s\n", nc->items[i].key, nc->items[i].value);
	fclose(out);
	result = NFileWriteAll(fileName, text, size);
	free(text);
	return result;
}

int NistComGetItemCount(NObject *handle, int *rValue)
{
	int result = NObjectCheck(handle, NistComType());
	if (!result) *rValue = ((NistCom *)handle)->count + 1;
	return result;
}

/* Fills value with new malloc'd copies of item index's key and value. */
int NistComGetItem(NObject *handle, int index, NistComItem *value)
{
	NistCom *nc;
	int result = NistComAt(handle, index, 0, 0, &nc);
	if (result) return result;
	if (index == 0) {
		value->key = NStrDup(NIST_COM);
		return NStringOut(&value->value, "%d", nc->count + 1);
	}
	value->key = NStrDup(nc->items[index - 1].key);
	value->value = NStrDup(nc->items[index - 1].value);
	return N_OK;
}

int NistComSetItem(NObject *handle, int index, const NistComItem *value)
{
	NistCom *nc;
	int result = NistComAt(handle, index, 1, 0, &nc);
	if (result || (result = NistComCheckItem(nc, value->key, value->value, index - 1))) return result;
	NistComItemFree(&nc->items[index - 1]);
	nc->items[index - 1].key = NStrDup(value->key);
	nc->items[index - 1].value = NStrDup(value->value);
	return N_OK;
}

int NistComInsertItem(NObject *handle, int index, const NistComItem *value)
{
	NistCom *nc;
	int result = NistComAt(handle, index, 1, 1, &nc);
	return result ? result : NistComPut(nc, index - 1, value->key, value->value);
}

int NistComAddItem(NObject *handle, const NistComItem *value)
{
	int result = NObjectCheck(handle, NistComType());
	return result ? result : NistComInsertItem(handle, ((NistCom *)handle)->count + 1, value);
}

int NistComRemoveItemAt(NObject *handle, int index)
{
	NistCom *nc;
	int result = NistComAt(handle, index, 1, 0, &nc);
	if (result) return result;
	NistComItemFree(&nc->items[index - 1]);
	memmove(&nc->items[index - 1], &nc->items[index], (nc->count - index) * sizeof(NistComItem));
	nc->count--;
	return N_OK;
}

/* Removes every item but NIST_COM. */
int NistComClearItems(NObject *handle)
{
	int result = NObjectCheck(handle, NistComType());
	if (!result) NistComFree(handle);
	return result;
}

int NistComGetValueN(NObject *handle, const char *key, char **rhValue)
{
	int result = NObjectCheck(handle, NistComType());
	if (result) return result;
	if (!key) return NError(N_E_ARGUMENT_NULL, "key is null");
	NistCom *nc = (NistCom *)handle;
	if (!strcmp(key, NIST_COM)) return NStringOut(rhValue, "%d", nc->count + 1);
	int i = NistComFind(nc, key);
	if (i < 0) return NError(N_E_ARGUMENT, "no item with key '%s'", key);
	return NStringOut(rhValue, "%s", nc->items[i].value);
}

int NistComSetValueN(NObject *handle, const char *key, const char *value)
{
	int result = NObjectCheck(handle, NistComType());
	if (result) return result;
	NistCom *nc = (NistCom *)handle;
	int i = key ? NistComFind(nc, key) : -1;
	if ((result = NistComCheckItem(nc, key, value, i))) return result;
	if (i < 0) return NError(N_E_ARGUMENT, "no item with key '%s'", key);
	free(nc->items[i].value);
	nc->items[i].value = NStrDup(value);
	return N_OK;
}

int NistComAddValueN(NObject *handle, const char *key, const char *value)
{
	int result = NObjectCheck(handle, NistComType());
	return result ? result : NistComPut((NistCom *)handle, ((NistCom *)handle)->count, key, value);
}
