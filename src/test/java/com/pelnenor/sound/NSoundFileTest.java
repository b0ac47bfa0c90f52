/*
 * Checks that NSoundBuffer saves and loads RIFF WAVE data through files, memory and streams, and
 * reads audio in a media source's format. It also checks that formats WAVE cannot hold are
 * converted while saving. Loading from memory moves the position past the form it read and leaves
 * it in place when the data is refused.
 */
package com.pelnenor.sound;

import static com.pelnenor.sound.NSoundBufferTest.shorts;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.HostStandIn;
import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;
import com.pelnenor.lang.NObject;
import com.pelnenor.media.NAudioFormat;
import com.pelnenor.media.NMediaSource;
import com.pelnenor.media.NMediaType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NSoundFileTest {

	@TempDir
	Path dir;

	/**
	 * Three stereo 16-bit frames, including the extreme values 32767 and -32768.
	 */
	static final NSoundBuffer STEREO = NSoundBuffer.fromData(NSoundFormat.STEREO_16S, 22050, 3, shorts(1, -2, 300, -400, 32767, -32768));

	/**
	 * Buffers match when the format, the sample rate and every sample byte agree.
	 */
	static void assertSame(NSoundBuffer expected, NSoundBuffer actual) {
		assertEquals(expected.getSoundFormat().getValue(), actual.getSoundFormat().getValue());
		assertEquals(expected.getSampleRate(), actual.getSampleRate());
		assertArrayEquals(expected.getSamples().toByteArray(), actual.getSamples().toByteArray());
	}

	@Test
	void saveAndLoad() throws IOException {
		String file = dir.resolve("a.wav").toString();
		STEREO.save(file);
		assertSame(STEREO, NSoundBuffer.fromFile(file));

		// Saving with null gives back the file bytes in a new NBuffer.
		NBuffer memory = STEREO.save((NObject) null);
		assertSame(STEREO, NSoundBuffer.fromMemory(memory));
		// two files end to end, each with a LIST chunk after its data and an odd form size, so a
		// pad byte: each read moves the position past its own form
		byte[] saved = memory.toByteArray();
		// Leaves room for the 13-byte LIST chunk plus one zero pad byte, since its size of 5 is
		// odd.
		byte[] bytes = Arrays.copyOf(saved, saved.length + 14);
		System.arraycopy("LIST\5\0\0\0INFOx".getBytes(StandardCharsets.US_ASCII), 0, bytes, saved.length, 13);
		// The RIFF size at offset 4 normally counts everything after the first 8 bytes; minus 9
		// leaves the pad byte out, so the reader must skip it to land on the next form.
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(4, bytes.length - 9);
		ByteBuffer twice = ByteBuffer.allocate(2 * bytes.length).put(bytes).put(bytes).flip();
		assertSame(STEREO, NSoundBuffer.fromMemory(twice));
		// The first read stops right after the first form, pad byte included.
		assertEquals(bytes.length, twice.position());
		assertSame(STEREO, NSoundBuffer.fromMemory(twice));
		assertEquals(0, twice.remaining());

		Path text = Files.writeString(dir.resolve("b.wav"), "no RIFF WAVE here");
		// A file without the RIFF WAVE header fails with an IOException.
		assertThrows(IOException.class, () -> NSoundBuffer.fromFile(text.toString()));
		// the same bad data in memory is a bad argument, and the position stays
		ByteBuffer bad = ByteBuffer.wrap(Files.readAllBytes(text));
		assertThrows(IllegalArgumentException.class, () -> NSoundBuffer.fromMemory(bad));
		assertEquals(0, bad.position());
		assertThrows(IllegalArgumentException.class, () -> NSoundBuffer.fromMemory(new NBuffer(bad.array())));
	}

	@Test
	void streams() throws IOException {
		String file = dir.resolve("s.wav").toString();
		NStream out = HostStandIn.create(NStream.class, "NCore", "NFileStreamCreate", file, 1);
		STEREO.save(out, null);
		// The writing stream is disposed before the same file is opened again for reading.
		out.dispose();
		NStream in = HostStandIn.create(NStream.class, "NCore", "NFileStreamCreate", file, 0);
		assertSame(STEREO, NSoundBuffer.fromStream(in));
		in.dispose();
	}

	@Test
	void audioFormats() throws IOException {
		// Only subtypes 1 and 3 are supported.
		assertArrayEquals(new int[] {1, 3}, NSoundBuffer.getSupportedAudioSubtypes());
		assertTrue(NSoundBuffer.isAudioSubtypeSupported(3));
		assertFalse(NSoundBuffer.isAudioSubtypeSupported(2));

		String file = dir.resolve("m.wav").toString();
		STEREO.save(file);
		// Takes the audio format the media source reports for the saved file.
		NAudioFormat format = (NAudioFormat) NMediaSource.fromFile(file).getFormats(NMediaType.AUDIO)[0];
		assertTrue(NSoundBuffer.isAudioFormatSupported(format));
		byte[] samples = STEREO.getSamples().toByteArray();
		// Raw sample bytes in that format rebuild the same buffer, from a byte array or from an
		// NBuffer.
		assertSame(STEREO, NSoundBuffer.fromAudioSample(format, samples));
		assertSame(STEREO, NSoundBuffer.fromAudioSample(format, new NBuffer(samples)));
		// a part of a sample is refused
		assertThrows(IllegalArgumentException.class, () -> NSoundBuffer.fromAudioSample(format, new byte[] {1, 2, 3}));
	}

	@Test
	void formatsThatWaveCannotHoldAreConvertedWhenSaved() {
		// signed 8-bit -> unsigned 8-bit, unsigned 16-bit -> signed, signed 64-bit -> signed 32-bit PCM
		int[][] conversions = {{0x00311000, 0x00301000}, {0x00401000, 0x00411000}, {0x00611000, 0x00511000}, {0x00621000, 0x00621000}};
		NSoundBuffer source = NSoundBuffer.fromData(NSoundFormat.MONO_16S, 8000, 3, shorts(-32768, 0, 32767));
		for (int[] conversion : conversions) {
			NSoundBuffer saved = NSoundBuffer.fromSoundBuffer(new NSoundFormat(conversion[0]), source);
			NSoundBuffer read = NSoundBuffer.fromMemory(saved.save((NObject) null));
			// The expected buffer is the saved one converted to the second format, so the test
			// checks what saving does to the values, not only the format.
			assertSame(NSoundBuffer.fromSoundBuffer(new NSoundFormat(conversion[1]), saved), read);
		}
	}
}
