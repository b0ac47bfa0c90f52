/*
 * Stand-in for the SDK's native core library (libNCore), which can't be had. It does the core's
 * work for real in plain C: reference-counted objects with types, base types and owners, UTF-8
 * strings, buffers, value arrays, file streams and the last error's message.
 */
#define _GNU_SOURCE
#include "ncore.h"

#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static __thread char lastError[512];

int NError(int code, const char *format, ...)
{
	va_list args;
	va_start(args, format);
	vsnprintf(lastError, sizeof(lastError), format, args);
	va_end(args);
	return code;
}

const char *NErrorGetLastMessage(void)
{
	return lastError;
}

void NFree(void *ptr)
{
	free(ptr);
}

char *NStrDup(const char *value)
{
	return value ? strdup(value) : NULL;
}

int NStringOut(char **rhValue, const char *format, ...)
{
	va_list args;
	if (!rhValue) return NError(N_E_ARGUMENT_NULL, "rhValue is null");
	va_start(args, format);
	int length = vasprintf(rhValue, format, args);
	va_end(args);
	if (length < 0) {
		*rhValue = NULL;
		return NError(N_E_OUT_OF_MEMORY, "out of memory");
	}
	return N_OK;
}

int NStringCreate(const char *value, size_t length, char **rhValue)
{
	if (!rhValue) return NError(N_E_ARGUMENT_NULL, "rhValue is null");
	if (!value && length) return NError(N_E_ARGUMENT_NULL, "value is null");
	char *s = malloc(length + 1);
	if (!s) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	if (length) memcpy(s, value, length);
	s[length] = '\0';
	*rhValue = s;
	return N_OK;
}

/* ---- Types and objects ---- */

static NType typeType;
static NType objectType = { { 1, &typeType, NULL, NULL }, "NObject", NULL };
static NType typeType = { { 1, &typeType, NULL, NULL }, "NType", &objectType };

NType *NTypeCreate(const char *name, NType *baseType)
{
	NType *type = calloc(1, sizeof(NType));
	type->base.refCount = 1;
	type->base.type = &typeType;
	type->name = strdup(name);
	type->baseType = baseType ? baseType : &objectType;
	return type;
}

int NTypeOfOut(NType *type, NObject **rhValue)
{
	return NObjectOut(&type->base, rhValue);
}

int NTypeTypeOf(NObject **rhValue)
{
	return NTypeOfOut(&typeType, rhValue);
}

void *NObjectCreate(NType *type, size_t size, NObjectFree freeProc)
{
	NObject *object = calloc(1, size);
	if (!object) return NULL;
	object->refCount = 1;
	object->type = type;
	object->free = freeProc;
	return object;
}

NObject *NObjectRef(NObject *object)
{
	if (object) __atomic_add_fetch(&object->refCount, 1, __ATOMIC_SEQ_CST);
	return object;
}

void NObjectUnref(NObject *object)
{
	if (object && __atomic_sub_fetch(&object->refCount, 1, __ATOMIC_SEQ_CST) == 0) {
		if (object->free) object->free(object);
		free(object);
	}
}

int NObjectIsOfType(NObject *object, NType *type)
{
	for (NType *t = object ? object->type : NULL; t; t = t->baseType) {
		if (t == type) return 1;
	}
	return 0;
}

int NObjectCheck(NObject *object, NType *type)
{
	if (!object) return NError(N_E_ARGUMENT_NULL, "object is null");
	if (!NObjectIsOfType(object, type)) return NError(N_E_ARGUMENT, "object is not %s", type->name);
	return N_OK;
}

void NObjectSetOwner(NObject *object, NObject *owner)
{
	object->owner = owner;
}

int NObjectOut(NObject *object, NObject **rhValue)
{
	if (!rhValue) return NError(N_E_ARGUMENT_NULL, "rhValue is null");
	*rhValue = NObjectRef(object);
	return N_OK;
}

int NObjectGetType(NObject *hObject, NObject **rhValue)
{
	int result = NObjectCheck(hObject, &objectType);
	return result ? result : NObjectOut(&hObject->type->base, rhValue);
}

int NObjectGetOwner(NObject *hObject, NObject **rhValue)
{
	int result = NObjectCheck(hObject, &objectType);
	return result ? result : NObjectOut(hObject->owner, rhValue);
}

int NTypeGetBase(NObject *hType, NObject **rhValue)
{
	int result = NObjectCheck(hType, &typeType);
	return result ? result : NObjectOut((NObject *)((NType *)hType)->baseType, rhValue);
}

int NTypeGetNameN(NObject *hType, char **rhValue)
{
	int result = NObjectCheck(hType, &typeType);
	return result ? result : NStringOut(rhValue, "%s", ((NType *)hType)->name);
}

/* ---- Buffers ---- */

N_DEFINE_TYPE(NBuffer, NULL)

static void NBufferFree(NObject *object)
{
	NBufferObject *buffer = (NBufferObject *)object;
	if (buffer->ownsMemory) free(buffer->ptr);
	NObjectUnref(buffer->memoryOwner);
}

NBufferObject *NBufferCreateTake(void *data, size_t size)
{
	NBufferObject *buffer = NObjectCreate(NBufferType(), sizeof(NBufferObject), NBufferFree);
	if (!buffer) return NULL;
	buffer->ptr = data;
	buffer->size = size;
	buffer->ownsMemory = 1;
	return buffer;
}

NBufferObject *NBufferCreateCopy(const void *data, size_t size)
{
	void *copy = malloc(size ? size : 1);
	if (!copy) return NULL;
	if (size) memcpy(copy, data, size);
	NBufferObject *buffer = NBufferCreateTake(copy, size);
	if (!buffer) free(copy);
	return buffer;
}

NBufferObject *NBufferCreateWrapper(void *ptr, size_t size, NObject *memoryOwner)
{
	NBufferObject *buffer = NObjectCreate(NBufferType(), sizeof(NBufferObject), NBufferFree);
	if (!buffer) return NULL;
	buffer->ptr = ptr;
	buffer->size = size;
	buffer->memoryOwner = NObjectRef(memoryOwner);
	return buffer;
}

int NBufferCreateFromMemory(const void *data, size_t size, NObject **rhValue)
{
	if (!rhValue) return NError(N_E_ARGUMENT_NULL, "rhValue is null");
	if (!data && size) return NError(N_E_ARGUMENT_NULL, "data is null");
	NBufferObject *buffer = NBufferCreateCopy(data, size);
	if (!buffer) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	*rhValue = &buffer->base;
	return N_OK;
}

int NBufferGetSize(NObject *hBuffer, size_t *rValue)
{
	int result = NObjectCheck(hBuffer, NBufferType());
	if (result) return result;
	*rValue = ((NBufferObject *)hBuffer)->size;
	return N_OK;
}

int NBufferGetPtr(NObject *hBuffer, void **rpValue)
{
	int result = NObjectCheck(hBuffer, NBufferType());
	if (result) return result;
	*rpValue = ((NBufferObject *)hBuffer)->ptr;
	return N_OK;
}

/* ---- Value arrays ---- */

N_DEFINE_TYPE(NArray, NULL)

static void NArrayFree(NObject *object)
{
	free(((NArrayObject *)object)->data);
}

size_t NArrayElementSize(int elementType)
{
	static const size_t sizes[] = { 0, 1, 2, 4, 8, 4, 8 };
	return elementType >= N_ELEMENT_BYTE && elementType <= N_ELEMENT_DOUBLE ? sizes[elementType] : 0;
}

NArrayObject *NArrayCreateOf(int elementType, int count, const void *data)
{
	size_t size = NArrayElementSize(elementType) * (size_t)count;
	NArrayObject *array = NObjectCreate(NArrayType(), sizeof(NArrayObject), NArrayFree);
	if (!array) return NULL;
	array->elementType = elementType;
	array->count = count;
	array->data = calloc(1, size ? size : 1);
	if (!array->data) {
		free(array);
		return NULL;
	}
	if (data && size) memcpy(array->data, data, size);
	return array;
}

int NArrayCreate(int elementType, const void *data, int count, NObject **rhValue)
{
	if (!rhValue) return NError(N_E_ARGUMENT_NULL, "rhValue is null");
	if (!NArrayElementSize(elementType)) return NError(N_E_ARGUMENT, "unknown element type %d", elementType);
	if (count < 0) return NError(N_E_ARGUMENT_OUT_OF_RANGE, "count is negative");
	if (!data && count) return NError(N_E_ARGUMENT_NULL, "data is null");
	NArrayObject *array = NArrayCreateOf(elementType, count, data);
	if (!array) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	*rhValue = &array->base;
	return N_OK;
}

int NArrayGetInfo(NObject *hArray, int *rElementType, int *rCount, void **rpData)
{
	int result = NObjectCheck(hArray, NArrayType());
	if (result) return result;
	NArrayObject *array = (NArrayObject *)hArray;
	*rElementType = array->elementType;
	*rCount = array->count;
	*rpData = array->data;
	return N_OK;
}

/* ---- Files and streams ---- */

static int NFileError(const char *fileName)
{
	return NError(errno == ENOENT ? N_E_FILE_NOT_FOUND : N_E_IO, "%s: %s", fileName, strerror(errno));
}

static int NReadAll(FILE *file, uint8_t **rData, size_t *rSize)
{
	size_t size = 0, capacity = 4096;
	uint8_t *data = malloc(capacity);
	while (data) {
		size += fread(data + size, 1, capacity - size, file);
		if (size < capacity) break;
		uint8_t *larger = realloc(data, capacity *= 2);
		if (!larger) free(data);
		data = larger;
	}
	if (!data) return NError(N_E_OUT_OF_MEMORY, "out of memory");
	if (ferror(file)) {
		free(data);
		return NError(N_E_IO, "read failed");
	}
	*rData = data;
	*rSize = size;
	return N_OK;
}

int NFileReadAll(const char *fileName, uint8_t **rData, size_t *rSize)
{
	if (!fileName) return NError(N_E_ARGUMENT_NULL, "fileName is null");
	FILE *file = fopen(fileName, "rb");
	if (!file) return NFileError(fileName);
	int result = NReadAll(file, rData, rSize);
	fclose(file);
	return result;
}

int NFileWriteAll(const char *fileName, const void *data, size_t size)
{
	if (!fileName) return NError(N_E_ARGUMENT_NULL, "fileName is null");
	FILE *file = fopen(fileName, "wb");
	if (!file) return NFileError(fileName);
	size_t written = fwrite(data, 1, size, file);
	if (fclose(file) != 0 || written != size) return NFileError(fileName);
	return N_OK;
}

typedef struct {
	NObject base;
	FILE *file;
	int forWriting;
} NStreamObject;

N_DEFINE_TYPE(NStream, NULL)

static void NStreamFree(NObject *object)
{
	fclose(((NStreamObject *)object)->file);
}

/* The host's file stream, which other parts of the SDK would hand in: opened to read or to write. */
int NFileStreamCreate(const char *fileName, int forWriting, NObject **rhValue)
{
	if (!fileName) return NError(N_E_ARGUMENT_NULL, "fileName is null");
	if (!rhValue) return NError(N_E_ARGUMENT_NULL, "rhValue is null");
	FILE *file = fopen(fileName, forWriting ? "wb" : "rb");
	if (!file) return NFileError(fileName);
	NStreamObject *stream = NObjectCreate(NStreamType(), sizeof(NStreamObject), NStreamFree);
	stream->file = file;
	stream->forWriting = forWriting;
	*rhValue = &stream->base;
	return N_OK;
}

static int NStreamCheck(NObject *stream, int forWriting)
{
	int result = NObjectCheck(stream, NStreamType());
	if (result) return result;
	if (((NStreamObject *)stream)->forWriting != forWriting)
		return NError(N_E_INVALID_OPERATION, forWriting ? "stream is not writable" : "stream is not readable");
	return N_OK;
}

int NStreamWrite(NObject *stream, const void *buffer, size_t size)
{
	int result = NStreamCheck(stream, 1);
	if (result) return result;
	FILE *file = ((NStreamObject *)stream)->file;
	if (fwrite(buffer, 1, size, file) != size || fflush(file) != 0) return NError(N_E_IO, "write failed");
	return N_OK;
}

int NStreamReadAll(NObject *stream, uint8_t **rData, size_t *rSize)
{
	int result = NStreamCheck(stream, 0);
	return result ? result : NReadAll(((NStreamObject *)stream)->file, rData, rSize);
}
