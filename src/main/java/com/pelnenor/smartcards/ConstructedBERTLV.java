/*
 * Models a BER-TLV node that holds child data objects and exposes them as a nested collection
 * whose native hooks forward to the ConstructedBerTlv* functions. The static block registers those
 * functions and maps the native type to this class, so handles of that type are wrapped as
 * ConstructedBERTLV with no subtypes. Each instance builds its collection once in the constructor
 * with itself as owner, and getDataObjects hands out that same collection. Tag lookups call the
 * native find functions on the owner's handle. Range removal, bulk reads, removal by value, change
 * callbacks and the object transform all throw UnsupportedOperationException.
 */
package com.pelnenor.smartcards;

import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMedia;
import com.pelnenor.util.NObjectCollection;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Class that represents constructed BER-TLV.
 */
public final class ConstructedBERTLV extends BERTLV {

    /**
     * Each overridden hook passes the handle and arguments it receives straight to the matching
     * native function and returns its result code; the tag-based methods at the end use the
     * owner's handle instead.
     */
    public static final class DataObjectCollection extends NObjectCollection<BERTLV> {

        DataObjectCollection(ConstructedBERTLV owner) {
            // BERTLV.class is the element type used when wrapping child handles, so elements come
            // back typed as BERTLV even when a registered subtype is created.
            super(BERTLV.class, owner);
        }

        @Override
        protected int clearNative(HNObject handle) {
            return ConstructedBerTlvClearDataObjects(handle);
        }

        @Override
        protected int getCapacityNative(HNObject handle, IntByReference rValue) {
            return ConstructedBerTlvGetDataObjectCapacity(handle, rValue);
        }

        @Override
        protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
            return ConstructedBerTlvGetDataObjectEx(handle, index, rhValue);
        }

        @Override
        protected int removeNative(HNObject handle, int index) {
            return ConstructedBerTlvRemoveDataObjectAt(handle, index);
        }

        @Override
        protected int removeRangeNative(HNObject handle, int index, int count) {
            // Range removal has no native counterpart here, so any path that reaches this hook
            // fails with an exception instead of returning a result code.
            throw new UnsupportedOperationException();
        }

        @Override
        protected int setCapacityNative(HNObject handle, int value) {
            return ConstructedBerTlvSetDataObjectCapacity(handle, value);
        }

        @Override
        protected int sizeNative(HNObject handle, IntByReference rValue) {
            return ConstructedBerTlvGetDataObjectCount(handle, rValue);
        }

        @Override
        protected int getAllNative(HNObject handle, NObjectArray<BERTLV> values, int valuesLength) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected int setNative(HNObject handle, int index, HNObject hValue) {
            return ConstructedBerTlvSetDataObject(handle, index, hValue);
        }

        @Override
        protected int addWithOutIndexNative(HNObject handle, HNObject hValue, IntByReference rIndex) {
            // Appends the child and reports through rIndex the position it was given.
            return ConstructedBerTlvAddDataObjectEx2(handle, hValue, rIndex);
        }

        @Override
        protected int addNative(HNObject handle, int index, HNObject hValue) {
            // Inserts at the given position, unlike addWithOutIndexNative, which appends.
            return ConstructedBerTlvInsertDataObject(handle, index, hValue);
        }

        @Override
        protected int removeWithOutIndexNative(HNObject handle, HNObject hValue, IntByReference rIndex) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected NTypes.TargetTransform getObjectToCollection() {
            throw new UnsupportedOperationException();
        }

        /**
         * Determines the index of a specified object with the specified tag.
         *
         * @param tag The object to locate in the collection.
         * @return The index of item if found in the collection; otherwise, -1.
         */
        public int indexOf(int tag) {
            IntByReference rValue = new IntByReference();
            // A tag that matches no child gives -1; contains depends on exactly that value.
            NResult.check(ConstructedBerTlvFindDataObjectIndex(owner.getHandle(), tag, rValue));
            return rValue.getValue();
        }

        /**
         * Determines whether the {@code DataObjectCollection} contains an object with the specified tag.
         *
         * @param tag tag of the object to locate in the {@code DataObjectCollection}.
         * @return {@code true} if the {@code DataObjectCollection} contains an object with the specified tag; otherwise,
         * {@code false}.
         */
        public boolean contains(int tag) {
            // For example, if the native lookup gives 2, this returns true; if it gives -1, it
            // returns false.
            return indexOf(tag) != -1;
        }

        /**
         * Gets the object with the specified tag.
         *
         * @param tag The object to locate in the collection.
         * @return The object with the specified tag.
         */
        public BERTLV getByTag(int tag) {
            HNObjectByReference rhDataObject = new HNObjectByReference();
            // The native lookup returns a new handle that must be wrapped or released.
            NResult.check(ConstructedBerTlvFindDataObjectEx(owner.getHandle(), tag, rhDataObject));
            HNObject hDataObject = rhDataObject.getValue();
            try {
                // The handle is cleared once wrapping succeeds, so the finally block does not
                // unref it; if fromHandle throws, the handle is still released.
                BERTLV dataObject = NObject.fromHandle(hDataObject, true, true, BERTLV.class);
                hDataObject = null;
                return dataObject;
            } finally {
                NObject.unref(hDataObject);
            }
        }
    }
    /**
     * Assigned once in the constructor and never replaced, so every getDataObjects call returns
     * the same collection.
     */
    private DataObjectCollection dataObjects;

    private static native int ConstructedBerTlvTypeOf(HNObjectByReference rhValue);

    private static native int ConstructedBerTlvGetDataObjectCount(HNObject hHandle, IntByReference rValue);

    private static native int ConstructedBerTlvGetDataObjectEx(HNObject hHandle, int index, HNObjectByReference rhDataObject);

    private static native int ConstructedBerTlvGetDataObjectCapacity(HNObject hHandle, IntByReference rValue);

    private static native int ConstructedBerTlvSetDataObjectCapacity(HNObject hHandle, int value);

    private static native int ConstructedBerTlvSetDataObject(HNObject hHandle, int index, HNObject hDataObject);

    private static native int ConstructedBerTlvAddDataObjectEx2(HNObject hHandle, HNObject hDataObject, IntByReference rIndex);

    private static native int ConstructedBerTlvInsertDataObject(HNObject hHandle, int index, HNObject hDataObject);

    private static native int ConstructedBerTlvRemoveDataObjectAt(HNObject hHandle, int index);

    private static native int ConstructedBerTlvClearDataObjects(HNObject hHandle);

    private static native int ConstructedBerTlvFindDataObjectIndex(HNObject hHandle, int tag, IntByReference rValue);

    private static native int ConstructedBerTlvFindDataObjectEx(HNObject hHandle, int tag, HNObjectByReference rhDataObject);

    static {
        Native.register(ConstructedBERTLV.class, NMedia.NATIVE_LIBRARY);
        // Registers a type-of callback and a factory that wraps a handle with claimHandle set to
        // false; the empty class array declares no further subtypes to check.
        NTypeMap.add(new NCore.NativeTypeOf() {
        public int typeOf(HNObjectByReference rhValue) {
            return ConstructedBerTlvTypeOf(rhValue);
        }
    }, ConstructedBERTLV.class, new FromHandle() {

        public NObject fromHandle(HNObject handle) {
            return new ConstructedBERTLV(handle, false);
        }
    }, new Class[0]);
    }

    /**
     * Gets the native type of this object.
     * @return The native type of this object.
     */
    public static NType nativeTypeOf() {
        HNObjectByReference rhValue = new HNObjectByReference();
        NResult.check(ConstructedBerTlvTypeOf(rhValue));
        HNObject hValue = rhValue.getValue();
        try {
            // Uses the same hand-off as getByTag: hValue is nulled once wrapped, so finally only
            // unrefs it if fromHandle threw.
            NType value = fromHandle(hValue, true, true, NType.class);
            hValue = null;
            return value;
        } finally {
            NObject.unref(hValue);
        }
    }

    private ConstructedBERTLV(HNObject handle, boolean claimHandle) {
        super(handle, claimHandle);
        // The collection is built after the superclass constructor has taken the handle, because
        // its tag lookups read owner.getHandle().
        dataObjects = new DataObjectCollection(this);
    }

    /**
     * Gets the collection of data objects of this BER-TLV.
     *
     * @return The collection of data objects of this BER-TLV.
     */
    public DataObjectCollection getDataObjects() {
        // Callers get the live collection, not a copy, so changes made through it act on this
        // object's children.
        return dataObjects;
    }
}
