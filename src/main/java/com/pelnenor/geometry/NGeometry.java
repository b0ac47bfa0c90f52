/*
 * Registers this class's native methods with the media library, then registers Java value classes
 * with NTypeMap, each paired with a callback that reports its native type. The static block runs
 * once, on first use of the class. It registers one type-of callback for NGeometry and
 * NInterpolationMode, then nine structure mappings. Each mapping pairs a value class with the
 * NStructure subclass that lays it out in memory. Each public method asks one native for a type
 * handle, checks the returned status, and wraps the handle as an NType.
 */
package com.pelnenor.geometry;

import com.pelnenor.geometry.jna.NPointDData;
import com.pelnenor.geometry.jna.NPointData;
import com.pelnenor.geometry.jna.NPointFData;
import com.pelnenor.geometry.jna.NRectDData;
import com.pelnenor.geometry.jna.NRectData;
import com.pelnenor.geometry.jna.NRectFData;
import com.pelnenor.geometry.jna.NSizeDData;
import com.pelnenor.geometry.jna.NSizeData;
import com.pelnenor.geometry.jna.NSizeFData;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;

public final class NGeometry {

	static {
		// This must come first. JNA direct mapping binds the native methods declared below to
		// NMedia.NATIVE_LIBRARY, and every callback registered after this line forwards to one of
		// them.
		Native.register(NGeometry.class, NMedia.NATIVE_LIBRARY);
		// Uses add, not addStructure, to key both NGeometry and NInterpolationMode to the
		// NGeometryTypeOf callback. The callback only forwards the out-parameter and returns the
		// native status.
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NGeometryTypeOf(rhValue);
			}
		}, NGeometry.class, NInterpolationMode.class);
		// Each addStructure call pairs a Java value class with the structure class whose fields
		// match its element type, plus a callback for the matching native. The three point
		// mappings go from int to float to double.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NPointTypeOf(rhValue);
			}
		}, java.awt.Point.class, NPointData.class);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NPointFTypeOf(rhValue);
			}
		}, java.awt.geom.Point2D.Float.class, NPointFData.class);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NPointDTypeOf(rhValue);
			}
		}, java.awt.geom.Point2D.Double.class, NPointDData.class);

		// Size mappings: Dimension uses ints, and the two project Dimension2D classes use float
		// and double.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NSizeTypeOf(rhValue);
			}
		}, java.awt.Dimension.class, NSizeData.class);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NSizeFTypeOf(rhValue);
			}
		}, com.pelnenor.awt.geom.Dimension2DFloat.class, NSizeFData.class);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NSizeDTypeOf(rhValue);
			}
		}, com.pelnenor.awt.geom.Dimension2DDouble.class, NSizeDData.class);
		
		// Rectangle mappings follow the same int, float, double order as points and sizes.
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NRectTypeOf(rhValue);
			}
		}, java.awt.Rectangle.class, NRectData.class);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NRectFTypeOf(rhValue);
			}
		}, java.awt.geom.Rectangle2D.Float.class, NRectFData.class);
		NTypeMap.addStructure(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NRectDTypeOf(rhValue);
			}
		}, java.awt.geom.Rectangle2D.Double.class, NRectDData.class);
	}

	/**
	 * Each native fills rhValue with a type handle and returns an int status. The public methods
	 * below pass that status to NResult.check before reading the handle.
	 */
	private static native int NPointTypeOf(HNObjectByReference rhValue);
	private static native int NPointFTypeOf(HNObjectByReference rhValue);
	private static native int NPointDTypeOf(HNObjectByReference rhValue);

	private static native int NSizeTypeOf(HNObjectByReference rhValue);
	private static native int NSizeFTypeOf(HNObjectByReference rhValue);
	private static native int NSizeDTypeOf(HNObjectByReference rhValue);

	private static native int NRectTypeOf(HNObjectByReference rhValue);
	private static native int NRectFTypeOf(HNObjectByReference rhValue);
	private static native int NRectDTypeOf(HNObjectByReference rhValue);

	private static native int NGeometryTypeOf(HNObjectByReference rhValue);
	/**
	 * Calls NGeometryTypeOf with an out-parameter, checks the status, then wraps the handle with
	 * NObject.fromHandle. The nine methods that follow repeat these steps with a different native.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NGeometryTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			// Once wrapping succeeds, the local is cleared, so the finally block gives unref null
			// rather than the handle now held by value. If fromHandle throws, hValue still refers
			// to the handle and unref receives it.
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Same handle flow as nativeTypeOf, using NPointTypeOf for the int point structure.
	 */
	public static NType pointNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPointTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}
	public static NType pointFNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPointFTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}
	public static NType pointDNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NPointDTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Size types, in the same int, float, double order as the point methods.
	 */
	public static NType sizeNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSizeTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}
	public static NType sizeFNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSizeFTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}
	public static NType sizeDNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSizeDTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}

	/**
	 * Rectangle types, in the same int, float, double order.
	 */
	public static NType rectNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NRectTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}
	public static NType rectFNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NRectFTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}
	public static NType rectDNativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NRectDTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = NObject.fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			NObject.unref(hValue);
		}
	}
}
