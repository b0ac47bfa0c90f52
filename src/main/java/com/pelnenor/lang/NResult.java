package com.pelnenor.lang;

import com.sun.jna.Native;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Maps the result of a native call to an exception: 0 or more is success, a negative code a
 * failure, with the native side's message for the last error.
 */
public final class NResult {

	public static final int OK = 0;
	public static final int E_OUT_OF_MEMORY = -2;
	public static final int E_OVERFLOW = -3;
	public static final int E_ARGUMENT = -10;
	public static final int E_ARGUMENT_NULL = -11;
	public static final int E_ARGUMENT_OUT_OF_RANGE = -12;
	public static final int E_INDEX_OUT_OF_RANGE = -13;
	public static final int E_NOT_SUPPORTED = -20;
	public static final int E_INVALID_OPERATION = -21;
	public static final int E_IO = -30;
	public static final int E_END_OF_STREAM = -31;
	public static final int E_FILE_NOT_FOUND = -32;

	static {
		Native.register(NResult.class, NCore.NATIVE_LIBRARY);
	}

	private static native String NErrorGetLastMessage();

	/**
	 * Throws the runtime exception of an argument, unsupported or invalid operation code, and
	 * returns any other result.
	 */
	public static int checkUnchecked(int result) {
		switch (result) {
		case E_ARGUMENT:
		case E_ARGUMENT_OUT_OF_RANGE:
			throw new IllegalArgumentException(message());
		case E_ARGUMENT_NULL:
			throw new NullPointerException(message());
		case E_INDEX_OUT_OF_RANGE:
			throw new IndexOutOfBoundsException(message());
		case E_OVERFLOW:
			throw new ArithmeticException(message());
		case E_NOT_SUPPORTED:
			throw new UnsupportedOperationException(message());
		case E_INVALID_OPERATION:
			throw new IllegalStateException(message());
		default:
			return result;
		}
	}

	/**
	 * Throws IOException for an I/O, end of stream or file not found code, and returns any other
	 * result.
	 */
	public static int checkIO(int result) throws IOException {
		switch (result) {
		case E_IO:
			throw new IOException(message());
		case E_END_OF_STREAM:
			throw new EOFException(message());
		case E_FILE_NOT_FOUND:
			throw new FileNotFoundException(message());
		default:
			return result;
		}
	}

	/**
	 * Throws for every failure that the checks before it let through.
	 */
	public static int checkAll(int result) {
		// Positive results return unchanged, for callers that read them as values.
		if (result >= OK) {
			return result;
		}
		// Out of memory becomes an Error, not a RuntimeException.
		if (result == E_OUT_OF_MEMORY) {
			throw new OutOfMemoryError(message());
		}
		// Other negative codes keep the code in the text, as in "message (-40)".
		throw new RuntimeException(message() + " (" + result + ")");
	}

	/**
	 * Throws for every failure, IOException included for the I/O codes.
	 */
	public static int check(int result) {
		try {
			// Order: runtime codes, then I/O codes, then the rest; each check returns codes it
			// doesn't know. -31 passes the first and becomes EOFException.
			return checkAll(checkIO(checkUnchecked(result)));
		} catch (IOException e) {
			// Type inference makes E a RuntimeException and the cast is erased, so the IOException
			// is thrown unwrapped from a method that doesn't declare it.
			throw NResult.<RuntimeException>rethrow(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E rethrow(Throwable e) throws E {
		throw (E) e;
	}

	private static String message() {
		return NErrorGetLastMessage();
	}

	private NResult() {
	}
}
