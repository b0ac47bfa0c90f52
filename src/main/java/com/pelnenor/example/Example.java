/*
 * Runs the library end to end on data it builds itself. It parses a nested BER-TLV from a byte
 * buffer and asks a pixel format for an aligned row size. It fills and iterates NIST Com items,
 * then writes a four-sample 16-bit mono sound to a temporary WAV file, reads it back and prints it
 * before deleting the file.
 */
package com.pelnenor.example;

import com.pelnenor.images.NISTCom;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.smartcards.BERTLV;
import com.pelnenor.smartcards.ConstructedBERTLV;
import com.pelnenor.sound.NSoundBuffer;
import com.pelnenor.sound.NSoundFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

/**
 * A short tour of the library on input that it makes itself: run as the README shows.
 */
public final class Example {

	public static void main(String[] args) throws IOException {
		// A constructed BER-TLV (tag 0x70) holding two primitive ones, 0x5A and 0x5F20.
		ByteBuffer data = ByteBuffer.wrap(new byte[] {0x70, 0x08, 0x5A, 0x02, 0x12, 0x34, 0x5F, 0x20, 0x01, 0x41});
		BERTLV tlv = BERTLV.fromMemory(data);
		// The position counts the bytes the parse consumed; the outer header 0x70 0x08 plus its
		// eight content bytes make ten.
		System.out.printf("BER-TLV %X: %s, length %d, %d bytes read%n", tlv.getTag(), tlv.getClass().getSimpleName(), tlv.getLength(), data.position());
		// The cast throws if the parse returned another class; tag 0x70 has the BER constructed
		// bit 0x20 set.
		for (BERTLV dataObject : ((ConstructedBERTLV) tlv).getDataObjects()) {
			System.out.printf("  data object %X: %s, length %d%n", dataObject.getTag(), dataObject.getClass().getSimpleName(), dataObject.getLength());
		}

		NPixelFormat pixelFormat = NPixelFormat.RGB_8U;
		System.out.printf("%s: a row of 641 pixels aligned to 4 takes %d bytes%n", pixelFormat, pixelFormat.getRowSize(641, 4));

		NISTCom nistCom = new NISTCom();
		nistCom.getItems().add("PIX_WIDTH", "640");
		nistCom.getItems().add("PIX_HEIGHT", "480");
		for (Map.Entry<String, String> item : nistCom.getItems()) {
			System.out.printf("NIST Com item %s = %s%n", item.getKey(), item.getValue());
		}

		NSoundBuffer sound = NSoundBuffer.create(NSoundFormat.MONO_16S, 8000, 4);
		for (int i = 0; i < sound.getLength(); i++) {
			// With a length of 4 the samples are -1500, -500, 500 and 1500, each in a one-element
			// array for the single mono channel.
			sound.setSample(i, new short[] {(short) (i * 1000 - 1500)});
		}
		File file = File.createTempFile("example", ".wav");
		sound.save(file.getPath());
		NSoundBuffer loaded = NSoundBuffer.fromFile(file.getPath());
		System.out.printf("WAV file of %d bytes read back: %d Hz, %d samples:", file.length(), loaded.getSampleRate(), loaded.getLength());
		for (int i = 0; i < loaded.getLength(); i++) {
			// getSample returns Object, and the cast to short[] matches the 16-bit sample format.
			System.out.print(" " + Arrays.toString((short[]) loaded.getSample(i)));
		}
		System.out.println();
		file.delete();
	}

	private Example() {
	}
}
