/*
 * Tests BERTLV parsing, creation and ownership. fromMemory and loadMany parse constructed and
 * primitive TLVs, with short and long lengths, and refuse truncated, indefinite and reserved
 * encodings. Built TLVs keep their parent's length in step as children are added, removed or
 * resized. A data object belongs to at most one parent, no cycle is allowed, and a parent releases
 * its children when it replaces them, clears them or is disposed.
 */
package com.pelnenor.smartcards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.io.NBuffer;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BERTLVTest {

	private static List<Integer> tags(List<BERTLV> tlvs) {
		return tlvs.stream().map(BERTLV::getTag).collect(Collectors.toList());
	}

	@Test
	void constructedTlvIsParsedWithItsDataObjects() {
		// Tag 0x70 has length 8, which covers 5F2E 02 11 22 (5 bytes) and 80 01 33 (3 bytes). With
		// its 2-byte header, the TLV ends at byte 10, so the trailing 0x44 is left unread.
		ByteBuffer buffer = ByteBuffer.wrap(new byte[] {0x70, 0x08, 0x5F, 0x2E, 0x02, 0x11, 0x22, (byte) 0x80, 0x01, 0x33, 0x44});
		BERTLV tlv = BERTLV.fromMemory(buffer);
		assertEquals(10, buffer.position());
		ConstructedBERTLV constructed = assertInstanceOf(ConstructedBERTLV.class, tlv);
		assertEquals(List.of(0x70, 8), List.of(tlv.getTag(), tlv.getLength()));
		List<BERTLV> items = constructed.getDataObjects();
		assertEquals(List.of(0x5F2E, 0x80), tags(items));
		assertInstanceOf(PrimitiveBERTLV.class, items.get(0));
		assertEquals(List.of(2, 1), items.stream().map(BERTLV::getLength).collect(Collectors.toList()));
		// A child's owner is the TLV it was parsed from.
		assertEquals(tlv.getHandle(), items.get(1).getOwner().getHandle());
	}

	@Test
	void manyTlvsAreLoadedUntilTheMemoryEnds() {
		// The input holds 80 01 01, a primitive, and then A1 03 with the child 81 01 02 inside it;
		// nothing is left over.
		BERTLV[] tlvs = BERTLV.loadMany(new NBuffer(new byte[] {(byte) 0x80, 0x01, 0x01, (byte) 0xA1, 0x03, (byte) 0x81, 0x01, 0x02}));
		assertEquals(List.of(0x80, 0xA1), tags(List.of(tlvs)));
		assertInstanceOf(PrimitiveBERTLV.class, tlvs[0]);
		assertEquals(List.of(0x81), tags(((ConstructedBERTLV) tlvs[1]).getDataObjects()));
	}

	@Test
	void lengthsAreReadInShortAndLongFormAndTruncationThrows() {
		byte[] data = new byte[134];
		data[0] = (byte) 0xA1;
		// 0x81 means one length byte follows, here 0x83 = 131. The inner TLV is 3 header bytes
		// plus 128 bytes of value, which is 131, and the total of 3 + 131 = 134 fills the array.
		data[1] = (byte) 0x81;
		data[2] = (byte) 0x83; // 131 bytes: one primitive TLV with a 128-byte value
		data[3] = (byte) 0x80;
		data[4] = (byte) 0x81;
		data[5] = (byte) 0x80;
		ConstructedBERTLV tlv = (ConstructedBERTLV) BERTLV.fromMemory(ByteBuffer.wrap(data));
		assertEquals(List.of(131, 128), List.of(tlv.getLength(), tlv.getDataObjects().get(0).getLength()));
		// A non-minimal long form is kept as the minimum length size.
		BERTLV padded = BERTLV.fromMemory(new NBuffer(new byte[] {(byte) 0x80, (byte) 0x82, 0x00, 0x01, 0x07}));
		// 82 00 01 holds the length 1 in two bytes, so the length field takes 3 bytes with its
		// 0x82 prefix.
		assertEquals(List.of(1, 3), List.of(padded.getLength(), padded.getMinLengthSize()));

		// The declared length is 5, but only 2 bytes follow; the read throws and leaves the
		// position at 0.
		ByteBuffer truncated = ByteBuffer.wrap(new byte[] {0x70, 0x05, (byte) 0x80, 0x01});
		assertThrows(IllegalArgumentException.class, () -> BERTLV.fromMemory(truncated));
		assertEquals(0, truncated.position());
		// The second TLV starts with 0x5F, which ends before its tag is complete.
		assertThrows(IllegalArgumentException.class, () -> BERTLV.loadMany(new NBuffer(new byte[] {(byte) 0x80, 0x00, 0x5F})));
		// A length byte of 0x80, the indefinite form, is unsupported rather than refused.
		assertThrows(UnsupportedOperationException.class, () -> BERTLV.fromMemory(new NBuffer(new byte[] {0x70, (byte) 0x80, 0, 0})));
		// A first tag byte of 0xFF is refused unless the flag allows it; with the flag, the two
		// bytes form the tag 0xFF01.
		assertThrows(IllegalArgumentException.class, () -> BERTLV.fromMemory(new NBuffer(new byte[] {(byte) 0xFF, 0x01, 0x00})));
		assertEquals(0xFF01, BERTLV.fromMemory(new NBuffer(new byte[] {(byte) 0xFF, 0x01, 0x00}), BERTLV.FLAG_FF_IS_VALID_FOR_THE_TAG_FIRST_BYTE).getTag());
	}

	@Test
	void constructedTlvIsBuiltAndItsLengthFollows() {
		// create chooses the subclass from the tag: 0x70 gives a constructed TLV, 0x5F2E a
		// primitive one.
		ConstructedBERTLV parent = assertInstanceOf(ConstructedBERTLV.class, BERTLV.create(0x70));
		assertInstanceOf(PrimitiveBERTLV.class, BERTLV.create(0x5F2E));
		ConstructedBERTLV.DataObjectCollection items = parent.getDataObjects();
		BERTLV child = BERTLV.create(0x80);
		items.add(child);
		// The parent's length is the encoded size of its children: 80 00 is 2 bytes, and adding
		// 5F2E 00 brings it to 5.
		assertEquals(2, parent.getLength());
		items.add(0, BERTLV.create(0x5F2E));
		assertEquals(5, parent.getLength());
		assertEquals(List.of(0x5F2E, 0x80), tags(items));
		// indexOf by tag returns -1 when the tag is missing.
		assertEquals(List.of(1, -1), List.of(items.indexOf(0x80), items.indexOf(0x81)));
		assertTrue(items.contains(0x5F2E));
		assertEquals(1, items.indexOf(child));
		assertEquals(child.getHandle(), items.getByTag(0x80).getHandle());
		assertEquals(parent.getHandle(), child.getOwner().getHandle());
		// removal by value has no native: it is refused, not silently skipped
		assertThrows(UnsupportedOperationException.class, () -> items.remove((Object) child));

		// A 3-byte length field makes the child 4 bytes, so the parent grows to 3 + 4 = 7;
		// removing 5F2E leaves 4.
		child.setMinLengthSize(3);
		assertEquals(7, parent.getLength());
		items.remove(0);
		assertEquals(List.of(4, 1), List.of(parent.getLength(), items.size()));
		ConstructedBERTLV nested = (ConstructedBERTLV) BERTLV.create(0xA1);
		items.add(nested);
		// A grandchild's size reaches the top: A1 with 81 00 inside it is 4 bytes, so the parent
		// becomes 4 + 4 = 8.
		nested.getDataObjects().add(BERTLV.create(0x81));
		assertEquals(8, parent.getLength());
	}

	@Test
	void dataObjectsBelongToOneParentAndAreReleasedByIt() {
		ConstructedBERTLV parent = (ConstructedBERTLV) BERTLV.create(0x70);
		ConstructedBERTLV other = (ConstructedBERTLV) BERTLV.create(0x71);
		BERTLV child = BERTLV.create(0x80);
		parent.getDataObjects().add(child);
		// A child that has an owner cannot join another parent, and a TLV cannot contain itself.
		assertThrows(IllegalStateException.class, () -> other.getDataObjects().add(child));
		assertThrows(IllegalStateException.class, () -> other.getDataObjects().add(other));
		other.getDataObjects().add(parent);
		// other already holds parent, so adding other into parent would form a cycle.
		assertThrows(IllegalStateException.class, () -> parent.getDataObjects().add(other));
		// getByTag throws for a missing tag, whereas indexOf returns -1.
		assertThrows(IllegalArgumentException.class, () -> parent.getDataObjects().getByTag(0x81));
		assertThrows(IndexOutOfBoundsException.class, () -> parent.getDataObjects().get(1));

		BERTLV replacement = BERTLV.create(0x81);
		// set releases the replaced child, whose owner becomes null.
		parent.getDataObjects().set(0, replacement);
		assertNull(child.getOwner());
		ConstructedBERTLV owner = replacement.getOwner();
		assertEquals(parent.getHandle(), owner.getHandle());
		// Disposing the wrapper that getOwner returned leaves parent usable, since the clear that
		// follows still works on it, and the clear releases replacement.
		owner.dispose();
		parent.getDataObjects().clear();
		assertNull(replacement.getOwner());
		assertFalse(parent.getDataObjects().contains(0x81));
		// A released child can join a parent again, and disposing that parent releases it once
		// more.
		parent.getDataObjects().add(child);
		other.dispose();
		parent.dispose();
		assertNull(child.getOwner());
	}
}
