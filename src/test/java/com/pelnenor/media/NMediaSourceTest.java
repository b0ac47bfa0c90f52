/*
 * Tests NMediaSource against WAV files that the helpers build byte by byte. chunk and fmt encode
 * RIFF chunks, and wav puts them together under a RIFF/WAVE header. The tests cover opening by
 * path and by URL, listing the formats and selecting the current one, enumerating devices named by
 * an environment variable, accepted and refused URLs, skipping unknown chunks,
 * WAVE_FORMAT_EXTENSIBLE headers, and files that must be refused.
 */
package com.pelnenor.media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NMediaSourceTest {

	/**
	 * JUnit gives each test a fresh temporary directory.
	 */
	@TempDir
	Path dir;

	private static byte[] chunk(String id, byte[] body) {
		// A chunk is a 4-character id, a little-endian length, the body, and one zero pad byte
		// when the body length is odd. The length field keeps the unpadded size: a 3-byte body
		// makes a 12-byte chunk that records a length of 3.
		ByteBuffer b = ByteBuffer.allocate(8 + body.length + body.length % 2).order(ByteOrder.LITTLE_ENDIAN);
		return b.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(body.length).put(body).array();
	}

	/** A fmt chunk; a WAVE_FORMAT_EXTENSIBLE one (0xFFFE) carrying tag in its sub-format when extensible. */
	private static byte[] fmt(int tag, int channels, int rate, int bits, boolean extensible) {
		// The plain body is 16 bytes, and the byte rate is rate × channels × bits / 8. For
		// example, 2 channels at 8000 Hz and 16 bits give 32000 bytes per second and a block of 4.
		// The extensible form adds 24 bytes, 40 in all.
		ByteBuffer b = ByteBuffer.allocate(extensible ? 40 : 16).order(ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) (extensible ? 0xFFFE : tag)).putShort((short) channels).putInt(rate)
				.putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
		if (extensible) {
			// This writes the extension size of 22, the valid bits, a channel mask, and the real
			// tag in the first two bytes of the sub-format GUID; the other 14 GUID bytes stay
			// zero.
			b.putShort((short) 22).putShort((short) bits).putInt(3).putShort((short) tag);
		}
		return chunk("fmt ", b.array());
	}

	private static Path wav(Path file, byte[]... chunks) throws IOException {
		// The RIFF size counts "WAVE" and every chunk, but not the 8-byte RIFF header itself.
		int size = 4;
		for (byte[] c : chunks) {
			size += c.length;
		}
		ByteBuffer b = ByteBuffer.allocate(8 + size).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(size).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		for (byte[] c : chunks) {
			b.put(c);
		}
		// The parent directory is created so that device paths in directories that do not exist
		// yet can be written.
		Files.createDirectories(file.toAbsolutePath().getParent());
		return Files.write(file, b.array());
	}

	private static Path wav(Path file, int tag, int channels, int rate, int bits) throws IOException {
		// The data chunk holds four frames of channels × bits / 8 bytes each.
		return wav(file, fmt(tag, channels, rate, bits, false), chunk("data", new byte[channels * bits / 8 * 4]));
	}

	private static void assertFormat(NMediaFormat format, int rate, int channels, int bits, boolean isFloat) {
		NAudioFormat audio = (NAudioFormat) format;
		// Comparing as arrays reports all four fields when any one of them differs.
		assertArrayEquals(new Object[] {rate, channels, bits, isFloat},
				new Object[] {audio.getSampleRate(), audio.getChannelCount(), audio.getBitsPerChannel(), audio.isFloat()});
	}

	@Test
	void open() throws IOException {
		Path file = wav(dir.resolve("voice.wav"), 1, 2, 8000, 16);
		// Opening by path and by file URI must give the same id, the plain path, and the file name
		// as the display name.
		for (NMediaSource source : new NMediaSource[] {NMediaSource.fromFile(file.toString()), NMediaSource.fromUrl(file.toUri())}) {
			assertEquals(file.toString(), source.getId());
			assertEquals("voice.wav", source.getDisplayName());
			assertEquals(EnumSet.of(NMediaType.AUDIO), source.getMediaType());
			source.dispose();
		}
	}

	@Test
	void formats() throws IOException {
		// Tag 3 is the IEEE float format, so isFloat must be true.
		NMediaSource source = NMediaSource.fromFile(wav(dir.resolve("f.wav"), 3, 1, 44100, 32).toString());
		NMediaFormat[] formats = source.getFormats(NMediaType.AUDIO);
		assertEquals(1, formats.length);
		assertFormat(formats[0], 44100, 1, 32, true);
		// A type with no formats gives an empty array but a null current format.
		assertEquals(0, source.getFormats(NMediaType.VIDEO).length);
		assertFormat(source.getCurrentFormat(NMediaType.AUDIO), 44100, 1, 32, true);
		assertNull(source.getCurrentFormat(NMediaType.VIDEO));
		source.setCurrentFormat(NMediaType.AUDIO, formats[0]);
		// The only format accepted is one from this source's own list: a format from another file
		// is refused, and so is a format under the wrong media type or null.
		NMediaFormat other = NMediaSource.fromFile(wav(dir.resolve("o.wav"), 3, 1, 48000, 32).toString()).getCurrentFormat(NMediaType.AUDIO);
		assertThrows(IllegalArgumentException.class, () -> source.setCurrentFormat(NMediaType.AUDIO, other));
		assertThrows(IllegalArgumentException.class, () -> source.setCurrentFormat(NMediaType.VIDEO, formats[0]));
		assertThrows(NullPointerException.class, () -> source.setCurrentFormat(NMediaType.AUDIO, null));
	}

	/** The build names two WAV files under target/ in NMEDIA_DEVICES; the test makes them. */
	@Test
	void devices() throws IOException {
		String devices = System.getenv("NMEDIA_DEVICES");
		assumeTrue(devices != null, "NMEDIA_DEVICES is set by the build");
		// The variable holds two paths separated by a colon.
		String[] paths = devices.split(":");
		assertEquals(2, paths.length);
		wav(Path.of(paths[0]), 1, 1, 16000, 16);
		wav(Path.of(paths[1]), 3, 2, 22050, 32);
		// Devices come back in the order of the variable, so the second is the stereo float file.
		NMediaSource[] sources = NMediaSource.enumDevices(EnumSet.of(NMediaType.AUDIO), NMediaSource.FLAG_PREFER_VLC);
		assertEquals(2, sources.length);
		assertEquals(paths[1], sources[1].getId());
		assertEquals(Path.of(paths[1]).getFileName().toString(), sources[1].getDisplayName());
		assertEquals(EnumSet.of(NMediaType.AUDIO), sources[1].getMediaType());
		assertFormat(sources[1].getCurrentFormat(NMediaType.AUDIO), 22050, 2, 32, true);
		// Enumerating without the flag and over all media types still finds the first file first.
		assertEquals(paths[0], NMediaSource.enumDevices(EnumSet.allOf(NMediaType.class))[0].getId());
		assertEquals(0, NMediaSource.enumDevices(EnumSet.of(NMediaType.VIDEO)).length);
	}

	@Test
	void urls() throws IOException {
		// The space in the name is percent-encoded in the URI, yet the id is the plain path.
		// "file:" followed by the path, and an upper-case scheme with localhost, are accepted too.
		Path file = wav(dir.resolve("a b.wav"), 1, 1, 8000, 8);
		for (String url : new String[] {file.toUri().toString(), "file:" + file, "FILE://localhost" + file}) {
			assertEquals(file.toString(), NMediaSource.fromUrl(url).getId(), url);
		}
		// Any other scheme, or a host other than localhost, fails with "cannot be reached" in the
		// message.
		for (String url : new String[] {"http://example.com/a.wav", "file://host" + file}) {
			IOException e = assertThrows(IOException.class, () -> NMediaSource.fromUrl(url));
			assertTrue(e.getMessage().contains("cannot be reached"), e.getMessage());
		}
	}

	/** The WAVE reader skips other chunks (padded to even size) and resolves WAVE_FORMAT_EXTENSIBLE. */
	@Test
	void waveChunks() throws IOException {
		// The odd 3-byte LIST chunk is padded to 4 and skipped. The extensible fmt carries tag 1,
		// which resolves to 24-bit integers, so isFloat is false.
		Path file = wav(dir.resolve("x.wav"), chunk("LIST", new byte[3]), fmt(1, 2, 96000, 24, true), chunk("data", new byte[12]));
		assertFormat(NMediaSource.fromFile(file.toString()).getCurrentFormat(NMediaType.AUDIO), 96000, 2, 24, false);
	}

	@Test
	void badFiles() throws IOException {
		// A missing file gives FileNotFoundException, while a file that exists but is malformed
		// gives IOException.
		assertThrows(FileNotFoundException.class, () -> NMediaSource.fromFile(dir.resolve("none.wav").toString()));
		// These are text that is not RIFF, tag 2 with 4-bit samples, a fmt chunk with no data
		// chunk, and a data chunk with no fmt chunk.
		Path[] bad = {
			Files.write(dir.resolve("text.wav"), "not a wave file".getBytes(StandardCharsets.US_ASCII)),
			wav(dir.resolve("adpcm.wav"), 2, 1, 8000, 4),
			wav(dir.resolve("nodata.wav"), fmt(1, 1, 8000, 16, false)),
			wav(dir.resolve("nofmt.wav"), chunk("data", new byte[4])),
		};
		for (Path file : bad) {
			assertThrows(IOException.class, () -> NMediaSource.fromFile(file.toString()), file.toString());
		}
	}
}
