/*
 * Tests NPixelFormat, a packed int value that describes a pixel layout. The tests compose formats
 * from their parts and check the name, the hex form and the derived sizes. They also derive
 * indexed, separated and extra-channel variants, compute row and palette sizes with alignment, and
 * check that every named constant is valid while other values are not. One test runs the
 * constructor as the first native call in a child JVM, started from this class's main method.
 */
package com.pelnenor.images;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.media.NChannelFormat;
import com.pelnenor.media.NExtraChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class NPixelFormatTest {

	@Test
	void composeAndDescribe() {
		// The arguments are the pixel type, the extra channel, the channel count, the channel
		// format, the bits per channel, the index bits and a final flag.
		NPixelFormat format = new NPixelFormat(NPixelType.RGB, NExtraChannel.ALPHA, 4, NChannelFormat.UNSIGNED, 8, 0, false);
		assertEquals(NPixelFormat.RGB_A_8U.getValue(), format.getValue());
		assertEquals(NPixelType.RGB, format.getPixelType());
		// Four channels of 8 bits give 32 bits per pixel, which is 4 bytes.
		assertEquals(32, format.getBitsPerPixel());
		assertEquals(4, format.getBytesPerPixel());
		assertTrue(format.isValid());
		assertEquals("RGB_A_8U", format.toString());
		// "X" gives eight upper-case hex digits; any other format string is refused.
		assertEquals("00304103", format.toString("X"));
		assertThrows(IllegalArgumentException.class, () -> format.toString("Y"));
		// Floating point channels of 16 bits and grayscale with three channels are no format.
		assertThrows(IllegalArgumentException.class,
				() -> new NPixelFormat(NPixelType.GRAYSCALE, NExtraChannel.NONE, 1, NChannelFormat.FLOATING_POINT, 16, 0, false));
		assertThrows(IllegalArgumentException.class,
				() -> new NPixelFormat(NPixelType.GRAYSCALE, NExtraChannel.NONE, 3, NChannelFormat.UNSIGNED, 8, 0, false));
		// Nor is an index of 3 bits: it may not come out as the format without an index.
		assertThrows(IllegalArgumentException.class, () -> new NPixelFormat(NPixelType.RGB, NExtraChannel.NONE, 3, NChannelFormat.UNSIGNED, 8, 3, false));
		// With true as the last argument, the value gains the same leading 1 that getSeparated
		// gives RGB_16U below.
		assertEquals(0x10303003, new NPixelFormat(NPixelType.RGB, NExtraChannel.NONE, 3, NChannelFormat.UNSIGNED, 8, 0, true).getValue());
	}

	// A boolean arrives as one byte; in a new JVM, whose first native call this is, the stack
	// bytes beside it are not zero, so reading it as an int made a false come out true.
	@Test
	void composeFirstInANewJvm() throws Exception {
		// The child runs this class's main with the same Java home, library path and class path.
		// Its error output is merged, so any failure appears in the compared text.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djna.library.path=" + System.getProperty("jna.library.path"), "-cp", System.getProperty("java.class.path"),
				NPixelFormatTest.class.getName()).redirectErrorStream(true).start();
		// main uses print, with no newline, and strip removes any stray whitespace, so the output
		// must be exactly the format's name.
		assertEquals("RGB_8U", new String(process.getInputStream().readAllBytes()).strip());
	}

	/**
	 * The child JVM runs this method; the constructor call is that process's first native call.
	 */
	public static void main(String[] args) {
		System.out.print(new NPixelFormat(NPixelType.RGB, NExtraChannel.NONE, 3, NChannelFormat.UNSIGNED, 8, 0, false));
	}

	@Test
	void derive() {
		// getIndexed(8) and getNonIndexed are inverses for RGB_8U.
		NPixelFormat indexed = NPixelFormat.RGB_8U.getIndexed(8);
		assertEquals(NPixelFormat.RGB_8U_INDEXED_8.getValue(), indexed.getValue());
		assertEquals(NPixelFormat.RGB_8U.getValue(), indexed.getNonIndexed().getValue());
		NPixelFormat separated = NPixelFormat.RGB_16U.getSeparated();
		assertEquals(0x10403003, separated.getValue());
		assertEquals("RGB_16U_SEPARATED", separated.toString());
		assertEquals(NPixelFormat.RGB_16U.getValue(), separated.getNonSeparated().getValue());
		assertEquals(NPixelFormat.GRAYSCALE_PA_32F.getValue(),
				NPixelFormat.GRAYSCALE_32F.getWithExtraChannel(NExtraChannel.PREMULTIPLIED_ALPHA).getValue());
		// Removing the extra channel keeps the 4-bit index.
		assertEquals(NPixelFormat.RGB_8U_INDEXED_4.getValue(), NPixelFormat.RGB_A_8U_INDEXED_4.getWithExtraChannel(NExtraChannel.NONE).getValue());
	}

	@Test
	void sizes() {
		// This takes bits per pixel and width: 24 × 5 = 120 bits, which is 15 bytes. With an
		// alignment of 4, the row rounds up to 16.
		assertEquals(15, NPixelFormat.calcRowSize(24, 5));
		assertEquals(16, NPixelFormat.calcRowSize(24, 5, 4));
		// The long form keeps 64 bits × Integer.MAX_VALUE pixels, 8 × MAX_VALUE bytes, from
		// overflowing an int.
		assertEquals(8L * Integer.MAX_VALUE, NPixelFormat.calcRowLongSize(64, Integer.MAX_VALUE));
		assertEquals(16, NPixelFormat.calcRowLongSize(24, 5, 8));
		// RGB_A_8U has 4 bytes per pixel, so 3 pixels take 12 bytes, rounded up to 16 at an
		// alignment of 8.
		assertEquals(12, NPixelFormat.RGB_A_8U.getRowSize(3));
		assertEquals(16, NPixelFormat.RGB_A_8U.getRowSize(3, 8));
		// RGB_16S takes 6 bytes per pixel, which rounds up to 8.
		assertEquals(6, NPixelFormat.RGB_16S.getRowLongSize(1));
		assertEquals(8, NPixelFormat.RGB_16S.getRowLongSize(1, 8));
		// Each palette entry takes 4 bytes here, so 16 entries take 64 bytes.
		assertEquals(64, NPixelFormat.RGB_A_8U_INDEXED_4.getPaletteSize(16));
		// All three arguments are bad, yet the message names the alignment, so the alignment is
		// checked first.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> NPixelFormat.calcRowSize(0, -1, -1));
		assertEquals("alignment is less than zero", e.getMessage());
	}

	@Test
	void pixelsOfLessThanAByteRoundUpToWholeBytes() {
		// One bit per pixel still counts as one whole byte per pixel.
		assertEquals(1, NPixelFormat.GRAYSCALE_1U.getBitsPerPixel());
		assertEquals(1, NPixelFormat.GRAYSCALE_1U.getBytesPerPixel());
		// Rows round up to whole bytes: 9 × 1 bit needs 2 bytes, 3 × 4 bits = 12 bits needs 2, and
		// 9 × 2 bits = 18 bits needs 3.
		assertEquals(2, NPixelFormat.GRAYSCALE_1U.getRowSize(9));
		assertEquals(2, NPixelFormat.GRAYSCALE_4U.getRowSize(3));
		assertEquals(2, NPixelFormat.RGB_8U_INDEXED_2.getBitsPerPixel());
		assertEquals(3, NPixelFormat.RGB_8U_INDEXED_2.getRowSize(9));
		// A 2-bit index addresses only 4 palette entries.
		assertEquals(12, NPixelFormat.RGB_8U_INDEXED_2.getPaletteSize(4));
		assertThrows(IllegalArgumentException.class, () -> NPixelFormat.RGB_8U_INDEXED_2.getPaletteSize(5));
		// Signed 4-bit channels are refused, and so are 2-bit channels with alpha.
		assertThrows(IllegalArgumentException.class,
				() -> new NPixelFormat(NPixelType.GRAYSCALE, NExtraChannel.NONE, 1, NChannelFormat.SIGNED, 4, 0, false));
		assertThrows(IllegalArgumentException.class,
				() -> new NPixelFormat(NPixelType.GRAYSCALE, NExtraChannel.ALPHA, 2, NChannelFormat.UNSIGNED, 2, 0, false));
		assertThrows(UnsupportedOperationException.class, () -> NPixelFormat.GRAYSCALE_4U.getWithExtraChannel(NExtraChannel.ALPHA));
	}

	@Test
	void rowsRoundToTheAlignment() {
		// 16 one-byte pixels are already aligned to 16, and a width of 0 gives 0. An alignment of
		// 0 leaves 7 as it is, while an alignment of 3 rounds 7 up to 9, the next multiple of 3.
		assertEquals(16, NPixelFormat.calcRowSize(8, 16, 16));
		assertEquals(0, NPixelFormat.calcRowSize(8, 0, 16));
		assertEquals(7, NPixelFormat.calcRowSize(8, 7, 0));
		assertEquals(9, NPixelFormat.calcRowSize(8, 7, 3));
		// A negative width and 0 bits per pixel are both refused.
		assertThrows(IllegalArgumentException.class, () -> NPixelFormat.calcRowSize(8, -1));
		assertThrows(IllegalArgumentException.class, () -> NPixelFormat.calcRowSize(0, 1));
	}

	@Test
	void onlyTheNamedFormatsAreValid() throws IllegalAccessException {
		// Reflection visits each public static NPixelFormat field; all of them except UNDEFINED
		// must be valid and print as their field's name.
		for (Field field : NPixelFormat.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == NPixelFormat.class && !field.getName().equals("UNDEFINED")) {
				NPixelFormat format = (NPixelFormat) field.get(null);
				assertTrue(format.isValid(), field.getName());
				assertEquals(field.getName(), format.toString());
			}
		}
		assertFalse(NPixelFormat.UNDEFINED.isValid());
		assertEquals("UNDEFINED", NPixelFormat.UNDEFINED.toString());
		// Indexed with premultiplied alpha, separated grayscale, 128-bit channels, a high bit set.
		for (int value : new int[] {0x01304203, 0x10301001, 0x00701001, 0x80303003}) {
			NPixelFormat format = new NPixelFormat(value);
			assertFalse(format.isValid());
			assertEquals(0, format.getBitsPerPixel());
			// An invalid value prints as "0x" followed by eight hex digits, and every query that
			// needs a valid layout throws.
			assertEquals(String.format("0x%08X", value), format.toString());
			assertThrows(IllegalArgumentException.class, () -> format.getRowSize(1));
			assertThrows(IllegalArgumentException.class, () -> format.getNonIndexed());
			assertThrows(IllegalArgumentException.class, format::getPixelType);
		}
		// Grayscale cannot be indexed or separated, premultiplied alpha cannot be indexed, and a
		// 3-bit index is refused.
		assertThrows(UnsupportedOperationException.class, () -> NPixelFormat.GRAYSCALE_8U.getIndexed(8));
		assertThrows(UnsupportedOperationException.class, () -> NPixelFormat.GRAYSCALE_8U.getSeparated());
		assertThrows(UnsupportedOperationException.class, () -> NPixelFormat.RGB_PA_8U.getIndexed(1));
		assertThrows(IllegalArgumentException.class, () -> NPixelFormat.RGB_8U.getIndexed(3));
	}
}
