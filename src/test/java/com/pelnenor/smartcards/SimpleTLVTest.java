/*
 * Checks SimpleTLV, a one-byte tag followed by a one-byte length, or 0xFF and a two-byte length,
 * and then the value. The tests cover building one, parsing one or a run of them from a ByteBuffer
 * or NBuffer, and refusing bad input. Parsing moves a ByteBuffer's position past what it consumed
 * and leaves it untouched when it fails.
 */
package com.pelnenor.smartcards;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.io.NBuffer;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class SimpleTLVTest {

	/**
	 * Builds a heap buffer from int values, each cut to its low byte, flipped so the position is 0
	 * and the limit is the count.
	 */
	private static ByteBuffer bytes(int... values) {
		ByteBuffer buffer = ByteBuffer.allocate(values.length);
		for (int value : values) {
			buffer.put((byte) value);
		}
		return buffer.flip();
	}

	@Test
	void createdTlvGivesBackTagLengthAndValue() {
		SimpleTLV tlv = new SimpleTLV(0x81);
		assertEquals(0, tlv.getLength());
		tlv.setValue(new NBuffer(new byte[] {1, 2, 3}));
		// The mask makes the check hold whether the tag comes back as a signed byte or as an int.
		assertEquals(0x81, tlv.getTag() & 0xFF);
		assertEquals(3, tlv.getLength());
		assertArrayEquals(new byte[] {1, 2, 3}, tlv.getValue().toByteArray());
		tlv.dispose();
	}

	@Test
	void parsesOneAndManyMovingThePosition() {
		ByteBuffer buffer = bytes(0xEE, 0x5A, 2, 7, 8, 0x01, 0, 0x02, 1, 9, 0x03, 3, 1);
		// Skips the leading 0xEE so the parse starts in the middle of the buffer.
		buffer.position(1);
		SimpleTLV one = new SimpleTLV(buffer);
		assertEquals(0x5A, one.getTag());
		assertArrayEquals(new byte[] {7, 8}, one.getValue().toByteArray());
		// Start 1, plus tag, length and two value bytes, gives 1 + 4 = 5.
		assertEquals(5, buffer.position());
		// The last TLV does not fit: loadMany stops before it.
		SimpleTLV[] many = SimpleTLV.loadMany(buffer);
		// 0x01 with length 0, then 0x02 with value 9; 0x03 claims 3 bytes but only 1 is left, so
		// the position stays at 10, just before 0x03.
		assertEquals(2, many.length);
		assertEquals(0, many[0].getLength());
		assertArrayEquals(new byte[] {9}, many[1].getValue().toByteArray());
		assertEquals(10, buffer.position());
		// The NBuffer forms read from its start.
		assertEquals(3, SimpleTLV.loadMany(new NBuffer(new byte[] {1, 0, 2, 0, 3, 0})).length);
		assertEquals(0x5A, new SimpleTLV(new NBuffer(new byte[] {0x5A, 0})).getTag());
	}

	@Test
	void threeByteLengthForLongValuesAndWhenAsked() {
		// 0xFF then 0x01 0x2C gives a big-endian length of 300; the value starts at index 4 and
		// runs to 303.
		ByteBuffer buffer = ByteBuffer.allocate(304 + 6).put(new byte[] {0x70, (byte) 0xFF, 0x01, 0x2C});
		buffer.put(300, (byte) 0x42).put(304, new byte[] {0x71, (byte) 0xFF, 0, 2, 5, 6}).position(0);
		SimpleTLV[] tlvs = SimpleTLV.loadMany(buffer);
		assertEquals(310, buffer.position());
		assertEquals(300, tlvs[0].getLength());
		// Index 300 of the buffer is index 296 of the value, since the header takes 4 bytes.
		assertEquals(0x42, tlvs[0].getValue().toByteArray()[296]);
		assertFalse(tlvs[0].isUseThreeByteLengthAlways());
		// A short value read with a three-byte length keeps that form.
		assertArrayEquals(new byte[] {5, 6}, tlvs[1].getValue().toByteArray());
		assertTrue(tlvs[1].isUseThreeByteLengthAlways());
		SimpleTLV asked = new SimpleTLV(1);
		asked.setUseThreeByteLengthAlways(true);
		assertTrue(asked.isUseThreeByteLengthAlways());
	}

	@Test
	void tagOutsideAByteThrows() {
		assertThrows(IllegalArgumentException.class, () -> new SimpleTLV(256));
		assertThrows(IllegalArgumentException.class, () -> new SimpleTLV(-1, 0));
	}

	@Test
	void refusesTruncatedDataAndOverlongValues() {
		// No length byte, a three-byte length cut short, and a value shorter than its length.
		for (ByteBuffer truncated : new ByteBuffer[] {bytes(0x10), bytes(0x10, 0xFF, 1), bytes(0x10, 2, 1)}) {
			assertThrows(IllegalArgumentException.class, () -> new SimpleTLV(truncated));
			assertEquals(0, truncated.position());
		}
		SimpleTLV tlv = new SimpleTLV(0x10);
		tlv.setValue(new NBuffer(new byte[65535]));
		assertEquals(65535, tlv.getLength());
		// 65535 is the largest length two bytes can hold; a longer value is refused and the old
		// one stays.
		assertThrows(IllegalArgumentException.class, () -> tlv.setValue(new NBuffer(new byte[65536])));
		assertEquals(65535, tlv.getLength());
	}
}
