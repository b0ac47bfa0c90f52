package com.pelnenor.media;

/**
 * The media native library, to which the classes of this SDK bind their natives.
 */
public final class NMedia {

	/**
	 * Every class shown passes this name to Native.register, so changing it changes the library
	 * they all bind to.
	 */
	public static final String NATIVE_LIBRARY = "NMedia";

	private NMedia() {
	}
}
