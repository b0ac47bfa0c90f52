/*
 * Checks NSoundBuffer: making buffers empty or from native-order direct data, and reading and
 * writing one sample, an array with one entry per channel. It also covers wrappers that share
 * memory, conversion between sound formats, editing length and capacity, and the min and max
 * values that set a conversion's scale. Conversions map each channel linearly from the source's
 * min..max onto the target's.
 */
package com.pelnenor.sound;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelnenor.io.NBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class NSoundBufferTest {

	static ByteBuffer shorts(int... values) {
		// Builds direct, native-order sample data from int values cut to 16 bits; flip sets the
		// position to 0 and the limit at the end.
		ByteBuffer buffer = ByteBuffer.allocateDirect(values.length * 2).order(ByteOrder.nativeOrder());
		for (int v : values) {
			buffer.putShort((short) v);
		}
		return buffer.flip();
	}

	/** Each value's channel scaled from the channel format's range to 0..1. */
	static double unit16(int v) {
		// -32768 maps to 0 and 32767 to 1; 1000 gives 33768 / 65535, about 0.5153.
		return (v + 32768) / 65535.0;
	}

	@Test
	void makeAndRead() {
		NSoundBuffer buffer = NSoundBuffer.create(NSoundFormat.STEREO_16S, 8000, 4);
		assertEquals(0x00412000, buffer.getSoundFormat().getValue());
		assertEquals(8000, buffer.getSampleRate());
		assertEquals(4, buffer.getLength());
		assertEquals(4, buffer.getCapacity());
		assertEquals(16, buffer.getSamplesSize());
		// create fills the samples with zeros.
		assertArrayEquals(new short[] {0, 0}, (short[]) buffer.getSample(3));
		buffer.setSample(2, new short[] {100, -200});
		assertArrayEquals(new short[] {100, -200}, (short[]) buffer.getSample(2));

		NSoundBuffer data = NSoundBuffer.fromData(NSoundFormat.MONO_16S, 44100, 3, shorts(5, -6, 7));
		assertArrayEquals(new short[] {-6}, (short[]) data.getSample(1));
		// Offset 1 and count 2 take the values -6 and 7.
		NSoundBuffer part = NSoundBuffer.fromData(NSoundFormat.MONO_16S, 44100, 3, shorts(5, -6, 7), 1, 2);
		assertEquals(2, part.getLength());
		assertArrayEquals(new short[] {7}, (short[]) part.getSample(1));
	}

	@Test
	void wrap() {
		NSoundBuffer source = NSoundBuffer.fromData(NSoundFormat.MONO_16S, 8000, 4, shorts(1, 2, 3, 4));
		// The wrapper shares the source's memory from sample 1 on, so its sample 1 is the source's
		// sample 2.
		NSoundBuffer part = NSoundBuffer.getWrapper(source, 1, 2);
		assertArrayEquals(new short[] {2}, (short[]) part.getSample(0));
		part.setSample(1, new short[] {30});
		assertArrayEquals(new short[] {30}, (short[]) source.getSample(2));

		NBuffer samples = source.getSamples();
		NSoundBuffer all = NSoundBuffer.getWrapper(NSoundFormat.MONO_16S, 8000, 4, samples);
		// Disposing the source and its sample buffer does not free memory the wrappers still
		// reach.
		source.dispose();
		samples.dispose();
		// the wrappers keep the memory alive; they still share it with each other
		all.setSample(1, new short[] {-20});
		assertArrayEquals(new short[] {-20}, (short[]) part.getSample(0));
		assertArrayEquals(new short[] {4}, (short[]) all.getSample(3));
	}

	@Test
	void convert() {
		int[] values = {1000, 3000, -32768, -32768, 32767, 32767};
		NSoundBuffer stereo = NSoundBuffer.fromData(NSoundFormat.STEREO_16S, 8000, 3, shorts(values));
		NSoundBuffer mono = NSoundBuffer.fromSoundBuffer(NSoundFormat.MONO_32F, stereo);
		NSoundBuffer bytes = NSoundBuffer.fromSoundBuffer(NSoundFormat.MONO_8U, stereo);
		for (int i = 0; i < 3; i++) {
			// The channels are averaged after each is scaled to 0..1; for 1000 and 3000, t is
			// about (0.5153 + 0.5458) / 2 = 0.5305.
			double t = (unit16(values[2 * i]) + unit16(values[2 * i + 1])) / 2;
			// The float target spans -1..1, so 0.5305 gives about 0.0611; the byte target spans
			// 0..255, so it rounds to 135.
			assertEquals(-1 + 2 * t, ((float[]) mono.getSample(i))[0], 1e-6);
			assertEquals(Math.round(t * 255), ((byte[]) bytes.getSample(i))[0] & 0xFF);
		}

		ByteBuffer dst = ByteBuffer.allocateDirect(3);
		// Source min 0 and max 1000 map onto target min 10 and max 110: 500 is halfway and gives
		// 60, and 2000, twice the range, gives 10 + 2 * 100 = 210 with no clamping.
		NSoundBuffer.copy(NSoundFormat.MONO_16S, 8000, new short[] {0}, new short[] {1000}, 3, shorts(0, 500, 2000), 0,
				NSoundFormat.MONO_8U, 8000, new byte[] {10}, new byte[] {110}, 3, dst, 0, 3, 0);
		assertArrayEquals(new byte[] {10, 60, (byte) 210}, new byte[] {dst.get(0), dst.get(1), dst.get(2)});

		ByteBuffer floats = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder());
		// Copying to offset 1 leaves float 0 untouched; -32768 and 32767 become -1 and 1.
		NSoundBuffer.fromData(NSoundFormat.MONO_16S, 8000, 2, shorts(-32768, 32767)).copyTo(NSoundFormat.MONO_32F, 8000, 3, floats, 1);
		assertArrayEquals(new float[] {0, -1, 1}, new float[] {floats.getFloat(0), floats.getFloat(4), floats.getFloat(8)});
	}

	@Test
	void edit() {
		NSoundBuffer buffer = NSoundBuffer.fromData(NSoundFormat.MONO_16S, 8000, 2, shorts(1, 2));
		buffer.append(NSoundBuffer.fromData(NSoundFormat.MONO_16S, 8000, 1, shorts(3)));
		buffer.append(NSoundFormat.MONO_16S, 8000, 2, shorts(4, 5));
		// Appending the buffer to itself doubles 5 samples to 10, so sample 9 is the last value,
		// 5, again.
		buffer.append(buffer);
		assertEquals(10, buffer.getLength());
		assertArrayEquals(new short[] {5}, (short[]) buffer.getSample(9));
		// crop(2, 3) takes samples 2 to 4, the values 3, 4 and 5.
		NSoundBuffer crop = buffer.crop(2, 3);
		assertEquals(3, crop.getLength());
		assertArrayEquals(new short[] {3}, (short[]) crop.getSample(0));
		assertArrayEquals(new short[] {5}, (short[]) crop.getSample(2));

		buffer.setCapacity(20);
		assertEquals(20, buffer.getCapacity());
		// Growing the capacity keeps the samples.
		assertArrayEquals(new short[] {4}, (short[]) buffer.getSample(3));
		buffer.clear();
		assertEquals(0, buffer.getLength());
		buffer.setLength(2);
		// After clear, setLength exposes zeros, not the earlier values.
		assertArrayEquals(new short[] {0}, (short[]) buffer.getSample(1));
		assertThrows(IndexOutOfBoundsException.class, () -> buffer.getSample(2));
		// 1 + 2 runs past the length of 2.
		assertThrows(IndexOutOfBoundsException.class, () -> buffer.crop(1, 2));
	}

	@Test
	void conversionsAreRefusedWhenTheyCannotBeDone() {
		NSoundBuffer mono = NSoundBuffer.create(NSoundFormat.MONO_16S, 8000, 2);
		// Appending data at another sample rate is refused.
		assertThrows(UnsupportedOperationException.class, () -> mono.append(NSoundFormat.MONO_16S, 16000, 1, shorts(1)));
		assertThrows(UnsupportedOperationException.class, () -> NSoundBuffer.fromSoundBuffer(new NSoundFormat(0x00413000),
				NSoundBuffer.create(NSoundFormat.STEREO_16S, 8000, 1)));
		// Two samples from offset 1 run past a buffer of length 2.
		assertThrows(IndexOutOfBoundsException.class, () -> mono.copyFrom(NSoundFormat.MONO_16S, 8000, 2, shorts(1, 2), 1));
		assertThrows(IllegalArgumentException.class, () -> NSoundBuffer.create(new NSoundFormat(0x00321000), 8000, 1));
		// A 16-bit format takes a short[] sample; an int[] is refused.
		assertThrows(IllegalArgumentException.class, () -> mono.setSample(0, new int[] {1}));
		// Three samples are asked for, but only two are given.
		assertThrows(IllegalArgumentException.class, () -> NSoundBuffer.fromData(NSoundFormat.MONO_16S, 8000, 3, shorts(1, 2)));
		// a failed append leaves the buffer as it was
		assertEquals(2, mono.getLength());
	}

	@Test
	void minAndMaxValuesScaleConversions() {
		NSoundBuffer buffer = NSoundBuffer.fromData(NSoundFormat.MONO_16S, 8000, 2, shorts(250, 1000));
		// Without a set min, the min is the channel type's lowest value.
		assertArrayEquals(new short[] {-32768}, (short[]) buffer.getMinValue());
		buffer.setMinValue(new short[] {0});
		buffer.setMaxValue(new short[] {1000});
		NSoundBuffer bytes = NSoundBuffer.fromSoundBuffer(NSoundFormat.MONO_8U, buffer);
		assertArrayEquals(new byte[] {(byte) 255}, (byte[]) bytes.getMaxValue());
		// 250 is a quarter of the way from 0 to 1000, so 0.25 * 255 = 63.75 rounds to 64.
		assertArrayEquals(new byte[] {64}, (byte[]) bytes.getSample(0));
		// crop keeps the min that was set.
		assertArrayEquals(new short[] {0}, (short[]) buffer.crop(0, 1).getMinValue());
		buffer.setMaxValue(null);
		// Setting null goes back to the channel type's highest value.
		assertArrayEquals(new short[] {32767}, (short[]) buffer.getMaxValue());
	}

	@Test
	void everyChannelFormatKeepsTheValuesThroughAConversion() {
		// 8, 16, 32, 64-bit unsigned and signed, 32 and 64-bit floating point
		int[] formats = {0x00301000, 0x00401000, 0x00501000, 0x00601000, 0x00311000, 0x00411000, 0x00511000, 0x00611000, 0x00521000, 0x00621000};
		// The lowest, a middle and the highest 8-bit unsigned value.
		ByteBuffer values = ByteBuffer.allocateDirect(3).put(new byte[] {0, (byte) 128, (byte) 255}).flip();
		NSoundBuffer source = NSoundBuffer.fromData(NSoundFormat.MONO_8U, 8000, 3, values);
		for (int format : formats) {
			// Converting to each format and back must give the same bytes, so no format loses
			// these values.
			NSoundBuffer back = NSoundBuffer.fromSoundBuffer(NSoundFormat.MONO_8U, NSoundBuffer.fromSoundBuffer(new NSoundFormat(format), source));
			for (int i = 0; i < 3; i++) {
				assertArrayEquals((byte[]) source.getSample(i), (byte[]) back.getSample(i), Integer.toHexString(format));
			}
		}
	}
}
