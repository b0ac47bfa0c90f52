/*
 * Stand-in for the SDK's native core library (libNCore): the object, type, string, buffer,
 * value array, stream and error API that the other stand-in files build on. The real native
 * libraries can't be had; this header and ncore.c do the same work in plain C.
 */
#ifndef NCORE_H
#define NCORE_H

#include <pthread.h>
#include <stddef.h>
#include <stdint.h>

/* Results: 0 is success, a negative code a failure; mapped to Java exceptions in NResult. */
#define N_OK 0
#define N_E_OUT_OF_MEMORY (-2)
#define N_E_OVERFLOW (-3)
#define N_E_ARGUMENT (-10)
#define N_E_ARGUMENT_NULL (-11)
#define N_E_ARGUMENT_OUT_OF_RANGE (-12)
#define N_E_INDEX_OUT_OF_RANGE (-13)
#define N_E_NOT_SUPPORTED (-20)
#define N_E_INVALID_OPERATION (-21)
#define N_E_IO (-30)
#define N_E_END_OF_STREAM (-31)
#define N_E_FILE_NOT_FOUND (-32)

typedef struct NObject_ NObject;
typedef struct NType_ NType;
typedef void (*NObjectFree)(NObject *object);

/* Every native object starts with this header. */
struct NObject_ {
	int refCount;
	NType *type;
	NObject *owner; /* weak: the owner is not referenced by its child */
	NObjectFree free; /* releases what the object holds (not the object itself) */
};

struct NType_ {
	NObject base;
	char *name;
	NType *baseType;
};

/* Sets the last error's message (printf-style) and returns code. */
int NError(int code, const char *format, ...);
/* Bad data read from memory is an argument error, where read from a file or stream it is an I/O one. */
static inline int NMemoryResult(int result)
{
	return result == N_E_IO || result == N_E_END_OF_STREAM ? N_E_ARGUMENT : result;
}

/* Types: one object a name; a null base means the root type NObject. */
NType *NTypeCreate(const char *name, NType *baseType);
/* Gives out a new reference to type through rhValue. */
int NTypeOfOut(NType *type, NObject **rhValue);
/* Defines NameType(), made once whichever thread asks first, and the exported NameTypeOf(rhValue). */
#define N_DEFINE_TYPE(Name, baseTypeExpr) \
	static NType *Name##TypeValue; \
	static void Name##TypeInit(void) { Name##TypeValue = NTypeCreate(#Name, baseTypeExpr); } \
	NType *Name##Type(void) { static pthread_once_t once = PTHREAD_ONCE_INIT; pthread_once(&once, Name##TypeInit); return Name##TypeValue; } \
	int Name##TypeOf(NObject **rhValue) { return NTypeOfOut(Name##Type(), rhValue); }

/* Objects: created with one reference, zeroed; freeProc may be NULL. */
void *NObjectCreate(NType *type, size_t size, NObjectFree freeProc);
NObject *NObjectRef(NObject *object);
void NObjectUnref(NObject *object);
/* Whether object's type is type or has it as a base. */
int NObjectIsOfType(NObject *object, NType *type);
/* N_OK, or an argument error when object is null or not of type. */
int NObjectCheck(NObject *object, NType *type);
void NObjectSetOwner(NObject *object, NObject *owner);
/* Hands out *rhValue = new reference to object (or null). */
int NObjectOut(NObject *object, NObject **rhValue);

/* Strings (HNString): malloc'd UTF-8, freed with NFree. */
char *NStrDup(const char *value);
/* Formats a new string into *rhValue (printf-style). */
int NStringOut(char **rhValue, const char *format, ...);
void NFree(void *ptr);

/* Buffers (NBuffer): own a copy, or wrap memory kept alive by memoryOwner (may be NULL). */
typedef struct {
	NObject base;
	uint8_t *ptr;
	size_t size;
	int ownsMemory;
	NObject *memoryOwner;
} NBufferObject;
NType *NBufferType(void);
NBufferObject *NBufferCreateCopy(const void *data, size_t size);
NBufferObject *NBufferCreateTake(void *data, size_t size); /* takes malloc'd data */
NBufferObject *NBufferCreateWrapper(void *ptr, size_t size, NObject *memoryOwner);

/* Value arrays (NArray): count values of one element type. */
#define N_ELEMENT_BYTE 1
#define N_ELEMENT_SHORT 2
#define N_ELEMENT_INT 3
#define N_ELEMENT_LONG 4
#define N_ELEMENT_FLOAT 5
#define N_ELEMENT_DOUBLE 6
typedef struct {
	NObject base;
	int elementType;
	int count;
	void *data;
} NArrayObject;
NType *NArrayType(void);
size_t NArrayElementSize(int elementType);
NArrayObject *NArrayCreateOf(int elementType, int count, const void *data); /* data may be NULL: zeroed */

/* Streams (NStream): a file opened for reading or writing. */
NType *NStreamType(void);
int NStreamWrite(NObject *stream, const void *buffer, size_t size);
/* Reads the rest of the stream into a new malloc'd block. */
int NStreamReadAll(NObject *stream, uint8_t **rData, size_t *rSize);

/* Whole files: N_E_FILE_NOT_FOUND or N_E_IO on failure. */
int NFileReadAll(const char *fileName, uint8_t **rData, size_t *rSize);
int NFileWriteAll(const char *fileName, const void *data, size_t size);

#endif
