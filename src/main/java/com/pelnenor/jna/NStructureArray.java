package com.pelnenor.jna;

/**
 * A native array of structures S holding values of T.
 */
public final class NStructureArray<T, S extends NStructure<T>> {
}
