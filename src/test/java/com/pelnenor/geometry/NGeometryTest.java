/*
 * Tests the JNA structure classes for points, sizes and rectangles in int, float and double forms,
 * plus the graphics points. Each one writes a Java value into native memory, has its layout
 * checked word by word, and reads the value back. The test also checks that each nativeTypeOf
 * accessor of NGeometry and NInterpolationMode yields a type named for itself, disposing every
 * type it gets. Last, it checks that fromHandle refuses to wrap a type handle as a buffer, and
 * that disposing a type clears its handle.
 */
package com.pelnenor.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelnenor.awt.geom.Dimension2DDouble;
import com.pelnenor.awt.geom.Dimension2DFloat;
import com.pelnenor.geometry.jna.NNPoint3FData;
import com.pelnenor.geometry.jna.NNPointFData;
import com.pelnenor.geometry.jna.NPointDData;
import com.pelnenor.geometry.jna.NPointData;
import com.pelnenor.geometry.jna.NPointFData;
import com.pelnenor.geometry.jna.NRectDData;
import com.pelnenor.geometry.jna.NRectData;
import com.pelnenor.geometry.jna.NRectFData;
import com.pelnenor.geometry.jna.NSizeDData;
import com.pelnenor.geometry.jna.NSizeData;
import com.pelnenor.geometry.jna.NSizeFData;
import com.pelnenor.graphics.NPoint3F;
import com.pelnenor.graphics.NPointF;
import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.NStructure;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NType;
import com.sun.jna.Pointer;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class NGeometryTest {

	/** Sets value, checks the native memory at the given offsets and reads the value back. */
	private static <T> T roundTrip(NStructure<T> data, T value, int[] ints, float[] floats, double[] doubles) {
		// setObject must come first, since the pointer is read only after the value has been
		// written into the structure's memory.
		data.setObject(value);
		Pointer p = data.getPointer();
		// Ints and floats are read at 4-byte steps and doubles at 8-byte steps. For example, an
		// NRectData of (1, 2, 30, 40) must hold 1 at offset 0, 2 at 4, 30 at 8 and 40 at 12. A
		// null array skips that kind, because the loop tests for null before reading its length.
		for (int i = 0; ints != null && i < ints.length; i++) {
			assertEquals(ints[i], p.getInt(4 * i));
		}
		for (int i = 0; floats != null && i < floats.length; i++) {
			assertEquals(floats[i], p.getFloat(4 * i));
		}
		for (int i = 0; doubles != null && i < doubles.length; i++) {
			assertEquals(doubles[i], p.getDouble(8 * i));
		}
		// The read-back value is returned so the caller can compare it with the value written,
		// which proves both directions of the mapping.
		return data.getObject();
	}

	@Test
	void dataClassesWriteTheirLayoutAndReadItBack() {
		// Each call passes the expected memory words in the array of the matching primitive kind
		// and null for the other two.
		assertEquals(new Point(3, -4), roundTrip(new NPointData(), new Point(3, -4), new int[] {3, -4}, null, null));
		assertEquals(new Point2D.Float(1.5f, -2f), roundTrip(new NPointFData(), new Point2D.Float(1.5f, -2f), null, new float[] {1.5f, -2f}, null));
		assertEquals(new Point2D.Double(0.25, 9), roundTrip(new NPointDData(), new Point2D.Double(0.25, 9), null, null, new double[] {0.25, 9}));
		assertEquals(new Dimension(640, 480), roundTrip(new NSizeData(), new Dimension(640, 480), new int[] {640, 480}, null, null));
		// The float and double sizes are compared through their width and height fields rather
		// than as whole objects.
		Dimension2DFloat sizeF = roundTrip(new NSizeFData(), new Dimension2DFloat(2.5f, 3.5f), null, new float[] {2.5f, 3.5f}, null);
		assertEquals(List.of(2.5f, 3.5f), List.of(sizeF.width, sizeF.height));
		Dimension2DDouble sizeD = roundTrip(new NSizeDData(), new Dimension2DDouble(7.125, 8), null, null, new double[] {7.125, 8});
		assertEquals(List.of(7.125, 8.0), List.of(sizeD.width, sizeD.height));
		assertEquals(new Rectangle(1, 2, 30, 40), roundTrip(new NRectData(), new Rectangle(1, 2, 30, 40), new int[] {1, 2, 30, 40}, null, null));
		assertEquals(new Rectangle2D.Float(1, 2, 3.5f, 4.5f), roundTrip(new NRectFData(), new Rectangle2D.Float(1, 2, 3.5f, 4.5f), null, new float[] {1, 2, 3.5f, 4.5f}, null));
		assertEquals(new Rectangle2D.Double(-1, -2, 3, 4), roundTrip(new NRectDData(), new Rectangle2D.Double(-1, -2, 3, 4), null, null, new double[] {-1, -2, 3, 4}));
		// The graphics points are likewise compared field by field; the 3D point takes three
		// floats, at offsets 0, 4 and 8.
		NPointF pointF = roundTrip(new NNPointFData(), new NPointF(6, 7), null, new float[] {6, 7}, null);
		assertEquals(List.of(6f, 7f), List.of(pointF.x, pointF.y));
		NPoint3F point3F = roundTrip(new NNPoint3FData(), new NPoint3F(1, 2, 3), null, new float[] {1, 2, 3}, null);
		assertEquals(List.of(1f, 2f, 3f), List.of(point3F.x, point3F.y, point3F.z));
	}

	@Test
	void eachNativeTypeOfGivesItsOwnType() {
		// The order of these suppliers must match the order of the expected names, because the two
		// lists are compared element by element.
		List<Supplier<NType>> typeOfs = Arrays.asList(NGeometry::nativeTypeOf, NGeometry::pointNativeTypeOf, NGeometry::pointFNativeTypeOf,
				NGeometry::pointDNativeTypeOf, NGeometry::sizeNativeTypeOf, NGeometry::sizeFNativeTypeOf, NGeometry::sizeDNativeTypeOf,
				NGeometry::rectNativeTypeOf, NGeometry::rectFNativeTypeOf, NGeometry::rectDNativeTypeOf, NInterpolationMode::nativeTypeOf);
		List<String> names = typeOfs.stream().map(typeOf -> {
			NType type = typeOf.get();
			// The finally block disposes each type even if getName throws, so no native type is
			// left behind by a failing entry.
			try {
				return type.getName();
			} finally {
				type.dispose();
			}
		}).collect(Collectors.toList());
		assertEquals(List.of("NGeometry", "NPoint", "NPointF", "NPointD", "NSize", "NSizeF", "NSizeD", "NRect", "NRectF", "NRectD", "NInterpolationMode"), names);
	}

	@Test
	void fromHandleChecksTheClassAndTheTypeIsOwnedByItsWrapper() {
		NType type = NGeometry.nativeTypeOf();
		// A type's own type is NType; wrapping it as a buffer is refused.
		assertThrows(ClassCastException.class, () -> NObject.fromHandle(type.getHandle(), false, true, NBuffer.class));
		// A type obtained from nativeTypeOf has no owner, so disposing it is left to the test.
		assertEquals(null, type.getOwner());
		type.dispose();
		// After dispose, the wrapper drops its handle and reports null.
		assertEquals(null, type.getHandle());
	}
}
