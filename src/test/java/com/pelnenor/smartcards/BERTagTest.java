/*
 * Checks BERTag's static helpers. They pack a class, an encoding and a tag number into an int that
 * holds the tag's bytes, write and read those bytes through ByteBuffer and NBuffer, check them
 * against X.690 and name universal tags. A read or write that fails must leave the buffer position
 * where it was.
 */
package com.pelnenor.smartcards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.io.NBuffer;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.jupiter.api.Test;

class BERTagTest {

	/**
	 * Splits a packed tag back into class, encoding, number and byte count, so one list comparison
	 * checks all four.
	 */
	private static List<Object> parts(int tag) {
		return List.of(BERTag.getClass(tag), BERTag.getEncoding(tag), BERTag.getNumber(tag), BERTag.getLength(tag));
	}

	@Test
	void tagsAreBuiltFromPartsAndTakenApart() {
		// 0x40 marks the application class and 0x1F says the number follows in later bytes, so
		// number 0x2E gives 0x5F then 0x2E, two bytes.
		int tag = BERTag.getValue(BERTagClass.APPLICATION, BERTagEncoding.PRIMITIVE, 0x2E);
		assertEquals(0x5F2E, tag);
		assertEquals(List.of(BERTagClass.APPLICATION, BERTagEncoding.PRIMITIVE, 0x2E, 2), parts(tag));
		// Number 16 fits the one-byte form: universal 0x00 with the constructed bit 0x20 gives
		// 0x30.
		assertEquals(0x30, BERTag.getValue(BERTagClass.UNIVERSAL, BERTagEncoding.CONSTRUCTED, BERTag.SEQUENCE));
		assertEquals(List.of(BERTagClass.UNIVERSAL, BERTagEncoding.CONSTRUCTED, 16, 1), parts(0x30));
		// 200 takes two base-128 bytes.
		tag = BERTag.getValue(BERTagClass.PRIVATE, BERTagEncoding.CONSTRUCTED, 200);
		// 200 = 1 * 128 + 72, so the first number byte is 0x81 with its continuation bit set and
		// the last is 0x48; private and constructed give the leading 0xFF.
		assertEquals(0xFF8148, tag);
		assertEquals(List.of(BERTagClass.PRIVATE, BERTagEncoding.CONSTRUCTED, 200, 3), parts(tag));
		// A negative tag number is refused.
		assertThrows(IllegalArgumentException.class, () -> BERTag.getValue(BERTagClass.PRIVATE, BERTagEncoding.PRIMITIVE, -1));
	}

	@Test
	void tagsAreWrittenAndReadBack() {
		ByteBuffer buffer = ByteBuffer.allocate(6);
		// Starting at 1 shows that writing begins at the current position and leaves byte 0 alone.
		buffer.position(1);
		assertEquals(2, BERTag.write(buffer, 0x5F2E));
		assertEquals(1, BERTag.write(buffer, 0x80));
		// Each write moves the position by the count it returns: 1 + 2 + 1 = 4.
		assertEquals(4, buffer.position());
		assertArrayEquals(new byte[] {0, 0x5F, 0x2E, (byte) 0x80, 0, 0}, buffer.array());
		buffer.position(1);
		// Each read stops at the end of its tag, so the second read starts at 0x80.
		assertEquals(0x5F2E, BERTag.read(buffer));
		assertEquals(0x80, BERTag.read(buffer));
		assertEquals(4, buffer.position());

		// save returns a new NBuffer that holds exactly the tag's bytes; 0x9F is the
		// context-specific high-tag form.
		NBuffer saved = BERTag.save(0x9F8148);
		assertArrayEquals(new byte[] {(byte) 0x9F, (byte) 0x81, 0x48}, saved.toByteArray());
		assertEquals(0x9F8148, BERTag.read(saved));
		NBuffer target = new NBuffer(new byte[4]);
		// The NBuffer form writes from index 0 and leaves the rest of the array zero.
		assertEquals(2, BERTag.write(target, 0x7F21));
		assertArrayEquals(new byte[] {0x7F, 0x21, 0, 0}, target.toByteArray());
	}

	@Test
	void truncatedOrOversizedTagsFailWithoutMovingTheBuffer() {
		ByteBuffer truncated = ByteBuffer.wrap(new byte[] {0x5F, (byte) 0x81});
		// 0x81 has its continuation bit set, but no byte follows it.
		assertThrows(IllegalArgumentException.class, () -> BERTag.read(truncated));
		assertEquals(0, truncated.position());
		ByteBuffer small = ByteBuffer.allocate(1);
		// Two bytes do not fit in one, and nothing is written.
		assertThrows(IllegalArgumentException.class, () -> BERTag.write(small, 0x5F2E));
		assertEquals(0, small.position());
		// 0x1F alone announces a number byte that never comes, so it cannot be saved.
		assertThrows(IllegalArgumentException.class, () -> BERTag.save(0x1F));
	}

	@Test
	void validityFollowsX690() {
		assertTrue(BERTag.isValid(0x5F2E, false));
		assertTrue(BERTag.isValid(0x9F8148, false));
		assertTrue(BERTag.isValid(BERTag.END_OF_CONTENTS, false));
		// 0xFF01 carries number 1 in the multi-byte form, which X.690 keeps for numbers of 31 and
		// up; it passes only when the second argument is true.
		assertFalse(BERTag.isValid(0xFF01, false));
		assertTrue(BERTag.isValid(0xFF01, true));
		assertFalse(BERTag.isValid(0x1F, false)); // no subsequent byte
		assertFalse(BERTag.isValid(0x5F8001, false)); // leading zero bits in the number
		assertFalse(BERTag.isValid(0x5F2E01, false)); // 0x2E has no continuation bit
		assertFalse(BERTag.isValid(0x5F81, false)); // the last byte has one
		assertFalse(BERTag.isValid(0x4E2E, false)); // one-byte form with a second byte
	}

	@Test
	void universalTagsAreNamed() {
		BERTag tags = new BERTag();
		assertEquals("INTEGER", tags.toString(0x02));
		assertEquals("SEQUENCE", tags.toString(0x30));
		// Universal tags without a name, and tags of other classes, print as hex with a 0x prefix.
		assertEquals("0x0E", tags.toString(0x0E));
		assertEquals("0x42", tags.toString(0x42));
		assertEquals("0x5F2E", tags.toString(0x5F2E));
	}
}
