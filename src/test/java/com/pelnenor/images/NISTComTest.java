/*
 * Tests the NIST_COM record: editing its item list by index and by key, and the rules that protect
 * the leading NIST_COM count item. The record is saved to a file and read back from a file path, a
 * ByteBuffer, an NBuffer and a native file stream. Malformed input is refused, including a record
 * shorter than its count, and in that case the buffer's position is left untouched.
 */
package com.pelnenor.images;

import static java.util.Map.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelnenor.HostStandIn;
import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NISTComTest {

	/**
	 * This is the saved form: the NIST_COM count line first, then one name and value per line,
	 * each ending in a newline. The count of 3 includes the NIST_COM line itself.
	 */
	private static final String TEXT = "NIST_COM 3\nPIX_WIDTH 500\nCOLORSPACE GRAY\n";
	private static final List<?> ITEMS = List.of(entry("NIST_COM", "3"), entry("PIX_WIDTH", "500"), entry("COLORSPACE", "GRAY"));

	@Test
	void editsItemsByIndexAndByKey() {
		// A new record starts with only the count item.
		NISTCom.ItemCollection items = new NISTCom().getItems();
		items.add(entry("PPI", "500"));
		items.add("LOSSY", "1");
		// Inserting at index 1 moves PPI to index 2, so the set at index 2 replaces PPI and
		// returns it.
		items.add(1, entry("HDR", "x"));
		assertEquals(entry("PPI", "500"), items.set(2, entry("PIX_WIDTH", "640")));
		items.set("LOSSY", "0");
		assertEquals(entry("HDR", "x"), items.remove(1));
		assertEquals(List.of(entry("NIST_COM", "3"), entry("PIX_WIDTH", "640"), entry("LOSSY", "0")), items);
		assertEquals("0", items.get("LOSSY"));
		assertEquals("3", items.get("NIST_COM"));
		// Clearing keeps the count item, whose value drops to 1.
		items.clear();
		assertEquals(List.of(entry("NIST_COM", "1")), items);
	}

	@Test
	void savesAndReadsFromFileMemoryAndStream(@TempDir Path dir) throws IOException {
		NISTCom com = new NISTCom();
		com.getItems().add("PIX_WIDTH", "500");
		com.getItems().add("COLORSPACE", "GRAY");
		String file = dir.resolve("com.txt").toString();
		com.save(file);
		assertEquals(TEXT, Files.readString(Path.of(file)));
		assertEquals(ITEMS, new NISTCom(file).getItems());
		// Reading starts at the buffer's position, here 2, which skips "xx". It stops after the
		// record: TEXT is 11 + 14 + 16 = 41 bytes long, so the position ends at 43, with "REST"
		// left unread.
		ByteBuffer buffer = ByteBuffer.wrap(("xx" + TEXT + "REST").getBytes(StandardCharsets.UTF_8));
		buffer.position(2);
		assertEquals(ITEMS, new NISTCom(buffer).getItems());
		assertEquals(2 + TEXT.length(), buffer.position());
		// a name ends at a blank or tab, and its value follows the run of them
		String spaced = "NIST_COM 3\nPIX_WIDTH\t500\nCOLORSPACE \t  GRAY\n";
		assertEquals(ITEMS, new NISTCom(new NBuffer(spaced.getBytes(StandardCharsets.UTF_8))).getItems());
		assertEquals(ITEMS, new NISTCom(HostStandIn.create(NStream.class, "NCore", "NFileStreamCreate", file, 0)).getItems());
		// A file whose first line is not NIST_COM is refused with an IOException.
		Path other = Files.writeString(dir.resolve("other.txt"), "PIX_WIDTH 500\n");
		assertThrows(IOException.class, () -> new NISTCom(other.toString()));
	}

	@Test
	void refusesBadKeysIndexesAndRecords() {
		// The calls that follow all fail and must leave the items as they were: NIST_COM with
		// count 2, then PPI.
		NISTCom.ItemCollection items = new NISTCom().getItems();
		items.add("PPI", "500");
		assertThrows(IllegalArgumentException.class, () -> items.get("MISSING"));
		assertThrows(IllegalArgumentException.class, () -> items.set("MISSING", "1"));
		assertThrows(IllegalArgumentException.class, () -> items.add("PPI", "1"));
		assertThrows(IllegalArgumentException.class, () -> items.add("BAD KEY", "1"));
		assertThrows(IllegalArgumentException.class, () -> items.add("BAD\tKEY", "1"));
		// The count item at index 0 can be neither replaced nor removed.
		assertThrows(IllegalArgumentException.class, () -> items.set(0, entry("NIST_COM", "9")));
		assertThrows(IllegalArgumentException.class, () -> items.remove(0));
		// With two items, index 2 is out of range for get, and 3 is past the end for an insert.
		assertThrows(IndexOutOfBoundsException.class, () -> items.get(2));
		assertThrows(IndexOutOfBoundsException.class, () -> items.add(3, entry("A", "1")));
		assertEquals(List.of(entry("NIST_COM", "2"), entry("PPI", "500")), items);
		// A record that ends before its count of items: nothing is read.
		ByteBuffer truncated = ByteBuffer.wrap("NIST_COM 3\nPPI 500\n".getBytes(StandardCharsets.UTF_8));
		assertThrows(IllegalArgumentException.class, () -> new NISTCom(truncated));
		// The failed read leaves the buffer position at 0.
		assertEquals(0, truncated.position());
	}
}
