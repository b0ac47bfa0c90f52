package com.pelnenor.media;

/**
 * A sample format as one int: bits 0-7 pixel type, 8-11 extra channel, 12-15 channel count,
 * 16-19 channel format, 20-23 log2 of the bits per channel, 24-27 index size, 28 separated.
 */
public abstract class NSampleFormat {

	/**
	 * Protected and non-final so that subclasses can set it; it defaults to 0.
	 */
	protected int value;

	protected NSampleFormat() {
	}

	protected NSampleFormat(int value) {
		this.value = value;
	}

	public final int getValue() {
		return value;
	}
}
