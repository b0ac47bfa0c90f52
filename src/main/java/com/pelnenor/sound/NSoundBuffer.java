/*
 * Wraps a native sound buffer in a Java class whose operations each forward to a JNA-registered
 * native function and check the int status it returns with NResult. Static factories build buffers
 * from a format, sample rate and count, from raw ByteBuffer or NBuffer data, from another buffer,
 * or from files, memory, streams or audio samples. Each factory hands the native output handle to
 * fromHandle and passes it to unref only if wrapping throws. Instance methods copy, append, crop,
 * save and read or set properties on the handle from getHandle. Min, max and per-sample values
 * cross the boundary as NArray objects that are disposed right after each call, and every raw byte
 * size is taken from ByteBuffer.remaining().
 */
package com.pelnenor.sound;

import com.pelnenor.io.NBuffer;
import com.pelnenor.io.NStream;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.NativeSize;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.NativeSizeByReference;
import com.pelnenor.lang.NArray;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.media.NAudioFormat;
import com.pelnenor.media.NMedia;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class NSoundBuffer extends NObject implements Cloneable {

	/**
	 * Flag mask covering bits 8 to 11 (0xF00); it shares no bits with FLAG_ALL_SRC, so the two can
	 * be ORed without overlap.
	 */
	public static final int FLAG_ALL_DST     = 0xF00;
	/**
	 * Flag mask covering bits 12 to 15 (0xF000), the four bits just above FLAG_ALL_DST.
	 */
	public static final int FLAG_ALL_SRC     = 0xF000;
	/**
	 * Union of both masks: 0xF00 | 0xF000 = 0xFF00, which is bits 8 through 15. It is a
	 * compile-time constant and can be passed in a flags argument like the other two.
	 */
	public static final int FLAG_ALL_DST_AND_SRC = FLAG_ALL_DST | FLAG_ALL_SRC;

	static {
		// Binds the static native methods declared below to the library named by
		// NMedia.NATIVE_LIBRARY. This runs before the NTypeMap registration because the registered
		// type-of callback itself calls a native method.
		Native.register(NSoundBuffer.class, NMedia.NATIVE_LIBRARY);
		// Registers the class with NTypeMap: a callback that fetches the native type handle, the
		// Java class, a factory that builds an instance from a raw handle, and NSoundFormat.class
		// as an extra class argument.
		NTypeMap.add(new NCore.NativeTypeOf() {
			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NSoundBufferTypeOf(rhValue);
			}
		}, NSoundBuffer.class, new NObject.FromHandle() {
			@Override
			public NObject fromHandle(HNObject handle) {
				// This is the only call to the private constructor in the class, and it always
				// passes false for claimHandle.
				return new NSoundBuffer(handle, false);
			}
		}, new Class<?>[] { NSoundFormat.class });
	}

	/**
	 * Every native declared here returns an int status that callers pass to NResult. Results come
	 * back through the ByReference parameters.
	 */
	private static native int NSoundBufferTypeOf(HNObjectByReference rhValue);

	private static native int NSoundBufferCreateWrapperN(int soundFormat, int sampleRate, int sampleCount, HNObject samples, int flags, HNObjectByReference rhValue);

	private static native int NSoundBufferCreateWrapperForPartN(int soundFormat, int sampleRate, int srcSampleCount, HNObject samples, int sampleIndex, int sampleCount, int flags,
			HNObjectByReference rhValue);

	private static native int NSoundBufferCreateWrapperForSoundBufferPart(HNObject srcSoundBuffer, int sampleIndex, int sampleCount, int flags, HNObjectByReference rhValue);

	private static native int NSoundBufferCreate(int soundFormat, int sampleRate, int sampleCount, int flags, HNObjectByReference rhValue);

	/**
	 * Takes raw bytes with an explicit byte size. Its Java caller always computes that size as
	 * samples.remaining().
	 */
	private static native int NSoundBufferCreateFromData(int soundFormat, int sampleRate, int sampleCount, ByteBuffer samples, NativeSize samplesSize, int flags, HNObjectByReference rhValue);

	private static native int NSoundBufferCreateFromDataPart(int soundFormat, int sampleRate, int srcSampleCount, ByteBuffer samples, NativeSize samplesSize, int sampleIndex, int sampleCount,
			int flags, HNObjectByReference rhValue);

	private static native int NSoundBufferCreateFromSoundBuffer(int soundFormat, HNObject srcSoundBuffer, int flags, HNObjectByReference rhValue);

	private static native int NSoundBufferCreateFromSoundBufferPart(int soundFormat, HNObject srcSoundBuffer, int sampleIndex, int sampleCount, int flags, HNObjectByReference rhValue);

	private static native int NSoundBufferCreateFromFileN(HNString hFileName, int flags, HNObjectByReference rhValue);

	private static native int NSoundBufferCreateFromMemoryN(HNObject buffer, int flags, NativeSizeByReference rSize, HNObjectByReference rhValue);

	/**
	 * rSize receives a byte count that fromMemory(ByteBuffer) adds to the buffer's position after
	 * the call.
	 */
	private static native int NSoundBufferCreateFromMemory(ByteBuffer buffer, NativeSize bufferSize, int flags, NativeSizeByReference rSize, HNObjectByReference rhValue);

	private static native int NSoundBufferCreateFromStream(HNObject stream, int flags, HNObjectByReference rhValue);

	/**
	 * Returns a pointer to a natively allocated int array and writes its length to rValueCount.
	 * getSupportedAudioSubtypes copies the array and then frees it with NCore.free.
	 */
	private static native int NSoundBufferGetSupportedAudioSubtypes(PointerByReference rarValues, IntByReference rValueCount);

	private static native int NSoundBufferIsAudioSubtypeSupported(int value, BooleanByReference rResult);

	private static native int NSoundBufferIsAudioFormatSupported(HNObject format, BooleanByReference rResult);

	private static native int NSoundBufferCreateFromAudioSampleN(HNObject format, HNObject sample, HNObjectByReference rhSoundBuffer);

	private static native int NSoundBufferCreateFromAudioSample(HNObject format, byte[] sample, NativeSize sampleSize, HNObjectByReference rhSoundBuffer);

	/**
	 * Widest copy entry point. Source and destination each carry a format, rate, optional min/max
	 * NArray handles, a total sample count, bytes, a byte size and a start index, followed by the
	 * shared count and flags.
	 */
	private static native int NSoundBufferCopyDataEx(int srcSoundFormat, int srcSampleRate, HNObject srcMinValue, HNObject srcMaxValue, int srcSampleCount, ByteBuffer srcSamples,
			NativeSize srcSamplesSize, int srcSampleIndex, int dstSoundFormat, int dstSampleRate, HNObject dstMinValue, HNObject dstMaxValue, int dstSampleCount, ByteBuffer dstSamples,
			NativeSize dstSamplesSize, int dstSampleIndex, int sampleCount, int flags);

	private static native int NSoundBufferCopyData(int srcSoundFormat, int srcSampleRate, int srcSampleCount, ByteBuffer srcSamples, NativeSize srcSamplesSize, int srcSampleIndex,
			int dstSoundFormat, int dstSampleRate, int dstSampleCount, ByteBuffer dstSamples, NativeSize dstSamplesSize, int dstSampleIndex, int sampleCount, int flags);

	private static native int NSoundBufferCopy(HNObject srcSoundBuffer, int sampleIndex, HNObject dstSoundBuffer, int dstSampleIndex, int sampleCount);

	private static native int NSoundBufferCopyFromData(HNObject hSoundBuffer, int srcSoundFormat, int srcSampleRate, int srcSampleCount, ByteBuffer srcSamples, NativeSize srcSamplesSize,
			int sampleIndex, int flags);

	private static native int NSoundBufferCopyFromDataPart(HNObject hSoundBuffer, int srcSoundFormat, int srcSampleRate, int srcSampleCount, ByteBuffer srcSamples, NativeSize srcSamplesSize,
			int srcSampleIndex, int sampleIndex, int sampleCount, int flags);

	private static native int NSoundBufferCopyFromDataPartEx(HNObject hSoundBuffer, int srcSoundFormat, int srcSampleRate, HNObject srcMinValue, HNObject srcMaxValue, int srcSampleCount,
			ByteBuffer srcSamples, NativeSize srcSamplesSize, int srcSampleIndex, int sampleIndex, int sampleCount, int flags);

	private static native int NSoundBufferAppend(HNObject hSoundBuffer, HNObject soundBuffer);

	private static native int NSoundBufferAppendData(HNObject hSoundBuffer, int soundFormat, int sampleRate, int sampleCount, ByteBuffer samples, NativeSize samplesSize, int flags);

	private static native int NSoundBufferAppendDataEx(HNObject hSoundBuffer, int soundFormat, int sampleRate, HNObject minValue, HNObject maxValue, int sampleCount, ByteBuffer samples,
			NativeSize samplesSize, int flags);

	private static native int NSoundBufferClear(HNObject hSoundBuffer);

	private static native int NSoundBufferCopyTo(HNObject hSoundBuffer, HNObject dstSoundBuffer, int dstSampleIndex);

	private static native int NSoundBufferCopyToData(HNObject hSoundBuffer, int dstSoundFormat, int dstSampleRate, int dstSampleCount, ByteBuffer dstSamples, NativeSize dstSamplesSize,
			int dstSampleIndex, int flags);

	private static native int NSoundBufferCopyToDataPart(HNObject hSoundBuffer, int sampleIndex, int dstSoundFormat, int dstSampleRate, int dstSampleCount, ByteBuffer dstSamples,
			NativeSize dstSamplesSize, int dstSampleIndex, int sampleCount, int flags);

	private static native int NSoundBufferCopyToDataPartEx(HNObject hSoundBuffer, int sampleIndex, int dstSoundFormat, int dstSampleRate, HNObject dstMinValue, HNObject dstMaxValue,
			int dstSampleCount, ByteBuffer dstSamples, NativeSize dstSamplesSize, int dstSampleIndex, int sampleCount, int flags);

	private static native int NSoundBufferCrop(HNObject hSoundBuffer, int sampleIndex, int sampleCount, HNObjectByReference rhValue);

	private static native int NSoundBufferSaveToFileN(HNObject hSoundBuffer, HNString hFileName, HNObject reserved, int flags);

	private static native int NSoundBufferSaveToMemoryN(HNObject hSoundBuffer, HNObject reserved, int flags, HNObjectByReference rhValue);

	private static native int NSoundBufferSaveToStream(HNObject hSoundBuffer, HNObject stream, HNObject reserved, int flags);

	private static native int NSoundBufferGetSoundFormat(HNObject hSoundBuffer, IntByReference rValue);

	private static native int NSoundBufferGetMinValue(HNObject hSoundBuffer, HNObjectByReference rhValue);

	private static native int NSoundBufferSetMinValue(HNObject hSoundBuffer, HNObject value);

	private static native int NSoundBufferGetMaxValue(HNObject hSoundBuffer, HNObjectByReference rhValue);

	private static native int NSoundBufferSetMaxValue(HNObject hSoundBuffer, HNObject value);

	private static native int NSoundBufferGetSampleRate(HNObject hSoundBuffer, IntByReference rValue);

	private static native int NSoundBufferGetLength(HNObject hSoundBuffer, IntByReference rValue);

	private static native int NSoundBufferSetLength(HNObject hSoundBuffer, int value);

	private static native int NSoundBufferGetCapacity(HNObject hSoundBuffer, IntByReference rValue);

	private static native int NSoundBufferSetCapacity(HNObject hSoundBuffer, int value);

	private static native int NSoundBufferGetSample(HNObject hSoundBuffer, int sampleIndex, HNObjectByReference rhValue);

	private static native int NSoundBufferSetSample(HNObject hSoundBuffer, int sampleIndex, HNObject value);

	private static native int NSoundBufferGetSamplesN(HNObject hSoundBuffer, HNObjectByReference rhValue);

	private static native int NSoundBufferGetSamplesSize(HNObject hSoundBuffer, NativeSizeByReference rValue);

	/**
	 * Queries the native type handle and wraps it as NType. If fromHandle throws, the finally
	 * block hands the raw handle to unref. After a successful wrap the local is cleared, so the
	 * handle now held by the wrapper is not passed to unref.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSoundBufferTypeOf(rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NType value = fromHandle(hValue, true, true, NType.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Copies between two sound buffers entirely on the native side, using sampleIndex in the
	 * source and dstSampleIndex in the destination. Null buffers are reported as
	 * IllegalArgumentException naming the argument. Indices and counts are not checked in Java.
	 */
	public static void copy(NSoundBuffer srcSoundBuffer, int sampleIndex, NSoundBuffer dstSoundBuffer, int dstSampleIndex, int sampleCount) {
		if (srcSoundBuffer == null) {
			throw new IllegalArgumentException("srcSoundBuffer");
		}
		if (dstSoundBuffer == null) {
			throw new IllegalArgumentException("dstSoundBuffer");
		}
		NResult.check(NSoundBufferCopy(srcSoundBuffer.getHandle(), sampleIndex, dstSoundBuffer.getHandle(), dstSampleIndex, sampleCount));
	}

	public static void copy(NSoundFormat srcSoundFormat, int srcSampleRate, Object srcMinValue, Object srcMaxValue, int srcSampleCount, ByteBuffer srcSamples, int srcSampleIndex,
			NSoundFormat dstSoundFormat, int dstSampleRate, Object dstMinValue, Object dstMaxValue, int dstSampleCount, ByteBuffer dstSamples, int dstSampleIndex, int sampleCount, int flags) {
		if (srcSoundFormat == null) {
			throw new NullPointerException("srcSoundFormat");
		}
		if (srcSamples == null) {
			throw new NullPointerException("srcSamples");
		}
		if (dstSoundFormat == null) {
			throw new NullPointerException("dstSoundFormat");
		}
		if (dstSamples == null) {
			throw new NullPointerException("dstSamples");
		}
		// Each optional min/max bound is converted to an NArray before the native call. The four
		// nested try/finally blocks dispose the arrays in reverse order, so every array converted
		// so far is disposed even if a later conversion or the native call throws.
		NArray srcMinV = NArray.fromArray(srcMinValue);
		try {
			NArray srcMaxV = NArray.fromArray(srcMaxValue);
			try {
				NArray dstMinV = NArray.fromArray(dstMinValue);
				try {
					NArray dstMaxV = NArray.fromArray(dstMaxValue);
					try {
						// Byte sizes are the buffers' remaining() counts: a 4096-byte buffer at
						// position 96 with limit 4096 passes 4000. Neither buffer's position is
						// changed by this method.
						NResult.check(NSoundBufferCopyDataEx(srcSoundFormat.getValue(), srcSampleRate, toHandle(srcMinV), toHandle(srcMaxV), srcSampleCount, srcSamples, new NativeSize(
								srcSamples.remaining()), srcSampleIndex, dstSoundFormat.getValue(), dstSampleRate, toHandle(dstMinV), toHandle(dstMaxV), dstSampleCount, dstSamples, new NativeSize(
								dstSamples.remaining()), dstSampleIndex, sampleCount, flags));
					} finally {
						dstMaxV.dispose();
					}
				} finally {
					dstMinV.dispose();
				}
			} finally {
				srcMaxV.dispose();
			}
		} finally {
			srcMinV.dispose();
		}
	}

	/**
	 * Convenience form with flags 0 and no min/max bounds. It delegates to the twelve-argument
	 * overload, which calls the non-Ex native copy.
	 */
	public static void copy(NSoundFormat srcSoundFormat, int srcSampleRate, int srcSampleCount, ByteBuffer srcSamples, int srcSampleIndex, NSoundFormat dstSoundFormat, int dstSampleRate,
			int dstSampleCount, ByteBuffer dstSamples, int dstSampleIndex, int sampleCount) {
		copy(srcSoundFormat, srcSampleRate, srcSampleCount, srcSamples, srcSampleIndex, dstSoundFormat, dstSampleRate, dstSampleCount, dstSamples, dstSampleIndex, sampleCount, 0);
	}

	/**
	 * Same copy as the bounded overload above but without min/max values. All four object
	 * arguments are required and are rejected with NullPointerException before any native work.
	 */
	public static void copy(NSoundFormat srcSoundFormat, int srcSampleRate, int srcSampleCount, ByteBuffer srcSamples, int srcSampleIndex, NSoundFormat dstSoundFormat, int dstSampleRate,
			int dstSampleCount, ByteBuffer dstSamples, int dstSampleIndex, int sampleCount, int flags) {
		if (srcSoundFormat == null) {
			throw new NullPointerException("srcSoundFormat");
		}
		if (srcSamples == null) {
			throw new NullPointerException("srcSamples");
		}
		if (dstSoundFormat == null) {
			throw new NullPointerException("dstSoundFormat");
		}
		if (dstSamples == null) {
			throw new NullPointerException("dstSamples");
		}
		// Both sizes come from remaining(), so each buffer's position and limit must frame the
		// intended region before this call.
		NResult.check(NSoundBufferCopyData(srcSoundFormat.getValue(), srcSampleRate, srcSampleCount, srcSamples, new NativeSize(srcSamples.remaining()), srcSampleIndex, dstSoundFormat.getValue(),
				dstSampleRate, dstSampleCount, dstSamples, new NativeSize(dstSamples.remaining()), dstSampleIndex, sampleCount, flags));
	}

	/**
	 * Defaults flags to 0 for the whole-NBuffer wrapper.
	 */
	public static NSoundBuffer getWrapper(NSoundFormat soundFormat, int sampleRate, int sampleCount, NBuffer samples) {
		return getWrapper(soundFormat, sampleRate, sampleCount, samples, 0);
	}

	/**
	 * Builds a buffer from an existing NBuffer handle plus a format, sample rate and sample count.
	 * The finally block hands the output handle to unref only when fromHandle throws, because the
	 * local is cleared right after a successful wrap.
	 */
	public static NSoundBuffer getWrapper(NSoundFormat soundFormat, int sampleRate, int sampleCount, NBuffer samples, int flags) {
		if (soundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		if (samples == null) {
			throw new NullPointerException("samples");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSoundBufferCreateWrapperN(soundFormat.getValue(), sampleRate, sampleCount, samples.getHandle(), flags, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NSoundBuffer value = fromHandle(hValue, NSoundBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Defaults flags to 0 for the part-wrapping overload.
	 */
	public static NSoundBuffer getWrapper(NSoundFormat soundFormat, int sampleRate, int srcSampleCount, NBuffer samples, int sampleIndex, int sampleCount) {
		return getWrapper(soundFormat, sampleRate, srcSampleCount, samples, sampleIndex, sampleCount, 0);
	}

	/**
	 * Like the whole-NBuffer variant, but it also passes sampleIndex and sampleCount alongside
	 * srcSampleCount. These values are passed to native code as given and are not checked in Java.
	 */
	public static NSoundBuffer getWrapper(NSoundFormat soundFormat, int sampleRate, int srcSampleCount, NBuffer samples, int sampleIndex, int sampleCount, int flags) {
		if (soundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		if (samples == null) {
			throw new NullPointerException("samples");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSoundBufferCreateWrapperForPartN(soundFormat.getValue(), sampleRate, srcSampleCount, samples.getHandle(), sampleIndex, sampleCount, flags, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NSoundBuffer value = fromHandle(hValue, NSoundBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public static NSoundBuffer getWrapper(NSoundBuffer srcSoundBuffer, int sampleIndex, int sampleCount) {
		return getWrapper(srcSoundBuffer, sampleIndex, sampleCount, 0);
	}

	/**
	 * Builds a buffer over a sampleIndex/sampleCount range of another NSoundBuffer, identified by
	 * its handle. Here a null source throws NullPointerException, whereas the static
	 * buffer-to-buffer copy throws IllegalArgumentException.
	 */
	public static NSoundBuffer getWrapper(NSoundBuffer srcSoundBuffer, int sampleIndex, int sampleCount, int flags) {
		if (srcSoundBuffer == null) {
			throw new NullPointerException("srcSoundBuffer");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSoundBufferCreateWrapperForSoundBufferPart(srcSoundBuffer.getHandle(), sampleIndex, sampleCount, flags, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NSoundBuffer value = fromHandle(hValue, NSoundBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public static NSoundBuffer create(NSoundFormat soundFormat, int sampleRate, int sampleCount) {
		return create(soundFormat, sampleRate, sampleCount, 0);
	}

	/**
	 * Allocates a new buffer for the given format, sample rate and sample count. No sample data is
	 * passed from Java.
	 */
	public static NSoundBuffer create(NSoundFormat soundFormat, int sampleRate, int sampleCount, int flags) {
		if (soundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSoundBufferCreate(soundFormat.getValue(), sampleRate, sampleCount, flags, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NSoundBuffer value = fromHandle(hValue, NSoundBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public static NSoundBuffer fromData(NSoundFormat soundFormat, int sampleRate, int sampleCount, ByteBuffer samples) {
		return fromData(soundFormat, sampleRate, sampleCount, samples, 0);
	}

	/**
	 * Creates a buffer from raw bytes. sampleCount and the byte size samples.remaining() are
	 * passed separately, and Java does not check that they agree.
	 */
	public static NSoundBuffer fromData(NSoundFormat soundFormat, int sampleRate, int sampleCount, ByteBuffer samples, int flags) {
		if (soundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		if (samples == null) {
			throw new NullPointerException("samples");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSoundBufferCreateFromData(soundFormat.getValue(), sampleRate, sampleCount, samples, new NativeSize(samples.remaining()), flags, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NSoundBuffer value = fromHandle(hValue, NSoundBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public static NSoundBuffer fromData(NSoundFormat soundFormat, int sampleRate, int srcSampleCount, ByteBuffer samples, int sampleIndex, int sampleCount) {
		return fromData(soundFormat, sampleRate, srcSampleCount, samples, sampleIndex, sampleCount, 0);
	}

	/**
	 * Partial variant that adds sampleIndex and sampleCount to the whole-data sample count. Only
	 * the format and the byte buffer are checked in Java.
	 */
	public static NSoundBuffer fromData(NSoundFormat soundFormat, int sampleRate, int srcSampleCount, ByteBuffer samples, int sampleIndex, int sampleCount, int flags) {
		if (soundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		if (samples == null) {
			throw new NullPointerException("samples");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSoundBufferCreateFromDataPart(soundFormat.getValue(), sampleRate, srcSampleCount, samples, new NativeSize(samples.remaining()), sampleIndex, sampleCount, flags, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NSoundBuffer value = fromHandle(hValue, NSoundBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public static NSoundBuffer fromSoundBuffer(NSoundFormat soundFormat, NSoundBuffer srcSoundBuffer) {
		return fromSoundBuffer(soundFormat, srcSoundBuffer, 0);
	}

	/**
	 * Creates a buffer in soundFormat from the contents of srcSoundBuffer, passed by handle. Both
	 * arguments are required.
	 */
	public static NSoundBuffer fromSoundBuffer(NSoundFormat soundFormat, NSoundBuffer srcSoundBuffer, int flags) {
		if (soundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		if (srcSoundBuffer == null) {
			throw new NullPointerException("srcSoundBuffer");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSoundBufferCreateFromSoundBuffer(soundFormat.getValue(), srcSoundBuffer.getHandle(), flags, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NSoundBuffer value = fromHandle(hValue, NSoundBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public static NSoundBuffer fromSoundBuffer(NSoundFormat soundFormat, NSoundBuffer srcSoundBuffer, int sampleIndex, int sampleCount) {
		return fromSoundBuffer(soundFormat, srcSoundBuffer, sampleIndex, sampleCount, 0);
	}

	/**
	 * Range variant that forwards sampleIndex and sampleCount of the source to the native part
	 * constructor.
	 */
	public static NSoundBuffer fromSoundBuffer(NSoundFormat soundFormat, NSoundBuffer srcSoundBuffer, int sampleIndex, int sampleCount, int flags) {
		if (soundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		if (srcSoundBuffer == null) {
			throw new NullPointerException("srcSoundBuffer");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSoundBufferCreateFromSoundBufferPart(soundFormat.getValue(), srcSoundBuffer.getHandle(), sampleIndex, sampleCount, flags, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NSoundBuffer value = fromHandle(hValue, NSoundBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public static NSoundBuffer fromFile(String fileName) throws IOException {
		return fromFile(fileName, 0);
	}

	/**
	 * The file name is wrapped in an NStringWrapper whose handle goes to the native call. That
	 * wrapper is disposed in the outer finally, after the result handle has been wrapped or
	 * released. fileName itself is not null-checked here.
	 */
	public static NSoundBuffer fromFile(String fileName, int flags) throws IOException {
		HNObjectByReference rhValue = new HNObjectByReference();
		NStringWrapper hFileName = new NStringWrapper(fileName);
		try {
			// The status passes through checkUnchecked, then checkIO, then checkAll. Every method
			// here that declares IOException uses this same chain, while the others use plain
			// check.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NSoundBufferCreateFromFileN(hFileName.getHandle(), flags, rhValue))));
			HNObject hValue = rhValue.getValue();
			try {
				NSoundBuffer value = fromHandle(hValue, NSoundBuffer.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			hFileName.dispose();
		}
	}

	/**
	 * Parses a buffer from the bytes between position and limit, always with flags 0, and receives
	 * the consumed byte count through rSize.
	 */
	public static NSoundBuffer fromMemory(ByteBuffer buffer) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NativeSizeByReference rSize = new NativeSizeByReference();
		try {
			NResult.check(NSoundBufferCreateFromMemory(buffer, new NativeSize(buffer.remaining()), 0, rSize, rhValue));
			HNObject hValue = rhValue.getValue();
			try {
				NSoundBuffer value = fromHandle(hValue, NSoundBuffer.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			// This runs in finally, so the position advances by whatever count rSize holds even
			// when the native call or wrapping throws. For example, position 16 with a reported
			// 2048 bytes leaves position 2064. ByteBuffer.position throws IllegalArgumentException
			// if the sum exceeds the limit.
			buffer.position(buffer.position() + rSize.getValue().intValue());
		}
	}

	public static NSoundBuffer fromMemory(NBuffer buffer) {
		return fromMemory(buffer, 0);
	}

	/**
	 * Reads a buffer from an NBuffer handle using caller-supplied flags. Unlike the ByteBuffer
	 * overload, nothing on the Java side is repositioned after the call.
	 */
	public static NSoundBuffer fromMemory(NBuffer buffer, int flags) {
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NativeSizeByReference rSize = new NativeSizeByReference();
		NResult.check(NSoundBufferCreateFromMemoryN(buffer.getHandle(), flags, rSize, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NSoundBuffer value = fromHandle(hValue, NSoundBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public static NSoundBuffer fromStream(NStream stream) throws IOException {
		return fromStream(stream, 0);
	}

	/**
	 * Reads a buffer from the stream's handle. The stream must be non-null, and the status goes
	 * through the same IO check chain as fromFile.
	 */
	public static NSoundBuffer fromStream(NStream stream, int flags) throws IOException {
		if (stream == null) {
			throw new NullPointerException("stream");
		}
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NSoundBufferCreateFromStream(stream.getHandle(), flags, rhValue))));
		HNObject hValue = rhValue.getValue();
		try {
			NSoundBuffer value = fromHandle(hValue, NSoundBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Copies valueCount ints starting at byte offset 0 of the native array into a new Java int[].
	 * The native memory is freed in finally, so it is freed even if the copy throws. A count of 3
	 * yields an int[3].
	 */
	public static int[] getSupportedAudioSubtypes() {
		PointerByReference rarValues = new PointerByReference();
		IntByReference rValueCount = new IntByReference();
		NResult.check(NSoundBufferGetSupportedAudioSubtypes(rarValues, rValueCount));
		Pointer arValues = rarValues.getValue();
		int valueCount = rValueCount.getValue();
		try {
			return arValues.getIntArray(0, valueCount);
		} finally {
			NCore.free(arValues);
		}
	}

	/**
	 * Returns the boolean the native query writes for the given subtype value. The value is not
	 * checked in Java.
	 */
	public static boolean isAudioSubtypeSupported(int value) {
		BooleanByReference rResult = new BooleanByReference();
		NResult.check(NSoundBufferIsAudioSubtypeSupported(value, rResult));
		return rResult.getValue();
	}

	/**
	 * Like isAudioSubtypeSupported, but it takes a whole NAudioFormat passed by handle. A null
	 * format is rejected before the native call.
	 */
	public static boolean isAudioFormatSupported(NAudioFormat format) {
		if (format == null) {
			throw new NullPointerException("format");
		}
		BooleanByReference rResult = new BooleanByReference();
		NResult.check(NSoundBufferIsAudioFormatSupported(format.getHandle(), rResult));
		return rResult.getValue();
	}

	/**
	 * Builds a buffer from an NAudioFormat plus an NBuffer of sample data, both passed by handle.
	 * Both must be non-null.
	 */
	public static NSoundBuffer fromAudioSample(NAudioFormat format, NBuffer sample) {
		if (format == null) {
			throw new NullPointerException("format");
		}
		if (sample == null) {
			throw new NullPointerException("sample");
		}
		final HNObjectByReference rhSoundBuffer = new HNObjectByReference();
		NResult.check(NSoundBufferCreateFromAudioSampleN(format.getHandle(), sample.getHandle(), rhSoundBuffer));
		HNObject hSoundBuffer = rhSoundBuffer.getValue();
		try {
			// Same ownership hand-off as the other factories.
			NSoundBuffer soundBuffer = fromHandle(hSoundBuffer, NSoundBuffer.class);
			hSoundBuffer = null;
			return soundBuffer;
		} finally {
			unref(hSoundBuffer);
		}
	}

	/**
	 * Byte-array variant. The array goes straight to native code with its length as the size, and
	 * a null array is not rejected: it is passed with size 0.
	 */
	public static NSoundBuffer fromAudioSample(NAudioFormat format, byte[] sample) {
		if (format == null) {
			throw new NullPointerException("format");
		}
		final HNObjectByReference rhSoundBuffer = new HNObjectByReference();
		NResult.check(NSoundBufferCreateFromAudioSample(format.getHandle(), sample, new NativeSize(sample == null ? 0 : sample.length), rhSoundBuffer));
		HNObject hSoundBuffer = rhSoundBuffer.getValue();
		try {
			NSoundBuffer soundBuffer = fromHandle(hSoundBuffer, NSoundBuffer.class);
			hSoundBuffer = null;
			return soundBuffer;
		} finally {
			unref(hSoundBuffer);
		}
	}

	/**
	 * Private, so instances can only be constructed inside this class. claimHandle is forwarded
	 * unchanged to NObject.
	 */
	private NSoundBuffer(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	/**
	 * Defaults flags to 0.
	 */
	public void copyFrom(NSoundFormat srcSoundFormat, int srcSampleRate, int srcSampleCount, ByteBuffer srcSamples, int sampleIndex) {
		copyFrom(srcSoundFormat, srcSampleRate, srcSampleCount, srcSamples, sampleIndex, 0);
	}

	/**
	 * Writes raw data of the given format, rate and sample count into this buffer at sampleIndex.
	 * The byte size passed is srcSamples.remaining(), and the buffer's position is left as it was.
	 */
	public void copyFrom(NSoundFormat srcSoundFormat, int srcSampleRate, int srcSampleCount, ByteBuffer srcSamples, int sampleIndex, int flags) {
		if (srcSoundFormat == null) {
			throw new NullPointerException("srcSoundFormat");
		}
		if (srcSamples == null) {
			throw new NullPointerException("srcSamples");
		}
		NResult.check(NSoundBufferCopyFromData(getHandle(), srcSoundFormat.getValue(), srcSampleRate, srcSampleCount, srcSamples, new NativeSize(srcSamples.remaining()), sampleIndex, flags));
	}

	public void copyFrom(NSoundFormat srcSoundFormat, int srcSampleRate, int srcSampleCount, ByteBuffer srcSamples, int srcSampleIndex, int sampleIndex, int sampleCount) {
		copyFrom(srcSoundFormat, srcSampleRate, srcSampleCount, srcSamples, srcSampleIndex, sampleIndex, sampleCount, 0);
	}

	/**
	 * Range variant that adds srcSampleIndex and sampleCount for the source data, with sampleIndex
	 * giving the position in this buffer.
	 */
	public void copyFrom(NSoundFormat srcSoundFormat, int srcSampleRate, int srcSampleCount, ByteBuffer srcSamples, int srcSampleIndex, int sampleIndex, int sampleCount, int flags) {
		if (srcSoundFormat == null) {
			throw new NullPointerException("srcSoundFormat");
		}
		if (srcSamples == null) {
			throw new NullPointerException("srcSamples");
		}
		NResult.check(NSoundBufferCopyFromDataPart(getHandle(), srcSoundFormat.getValue(), srcSampleRate, srcSampleCount, srcSamples, new NativeSize(srcSamples.remaining()), srcSampleIndex,
				sampleIndex, sampleCount, flags));
	}

	/**
	 * Bounded variant. The optional min/max values are converted to NArray and disposed in reverse
	 * order after the native call, whatever its outcome.
	 */
	public void copyFrom(NSoundFormat srcSoundFormat, int srcSampleRate, Object srcMinValue, Object srcMaxValue, int srcSampleCount, ByteBuffer srcSamples, int srcSampleIndex, int sampleIndex,
			int sampleCount, int flags) {
		if (srcSoundFormat == null) {
			throw new NullPointerException("srcSoundFormat");
		}
		if (srcSamples == null) {
			throw new NullPointerException("srcSamples");
		}
		NArray srcMinV = NArray.fromArray(srcMinValue);
		try {
			NArray srcMaxV = NArray.fromArray(srcMaxValue);
			try {
				NResult.check(NSoundBufferCopyFromDataPartEx(getHandle(), srcSoundFormat.getValue(), srcSampleRate, toHandle(srcMinV), toHandle(srcMaxV), srcSampleCount, srcSamples, new NativeSize(
						srcSamples.remaining()), srcSampleIndex, sampleIndex, sampleCount, flags));
			} finally {
				srcMaxV.dispose();
			}
		} finally {
			srcMinV.dispose();
		}
	}

	/**
	 * Appends another buffer natively, passing both handles. A null argument is rejected before
	 * the call.
	 */
	public void append(NSoundBuffer soundBuffer) {
		if (soundBuffer == null) {
			throw new NullPointerException("soundBuffer");
		}
		NResult.check(NSoundBufferAppend(getHandle(), soundBuffer.getHandle()));
	}

	public void append(NSoundFormat soundFormat, int sampleRate, int sampleCount, ByteBuffer samples) {
		append(soundFormat, sampleRate, sampleCount, samples, 0);
	}

	/**
	 * Appends raw data of the given format, rate and sample count. The byte size comes from
	 * samples.remaining().
	 */
	public void append(NSoundFormat soundFormat, int sampleRate, int sampleCount, ByteBuffer samples, int flags) {
		if (soundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		if (samples == null) {
			throw new NullPointerException("samples");
		}
		NResult.check(NSoundBufferAppendData(getHandle(), soundFormat.getValue(), sampleRate, sampleCount, samples, new NativeSize(samples.remaining()), flags));
	}

	/**
	 * Adds min/max bounds as NArray handles. These are disposed in reverse order in finally, so
	 * both are disposed even if the append throws.
	 */
	public void append(NSoundFormat soundFormat, int sampleRate, Object minValue, Object maxValue, int sampleCount, ByteBuffer samples, int flags) {
		if (soundFormat == null) {
			throw new NullPointerException("soundFormat");
		}
		if (samples == null) {
			throw new NullPointerException("samples");
		}
		NArray minV = NArray.fromArray(minValue);
		try {
			NArray maxV = NArray.fromArray(maxValue);
			try {
				NResult.check(NSoundBufferAppendDataEx(getHandle(), soundFormat.getValue(), sampleRate, toHandle(minV), toHandle(maxV), sampleCount, samples, new NativeSize(samples.remaining()),
						flags));
			} finally {
				maxV.dispose();
			}
		} finally {
			minV.dispose();
		}
	}

	/**
	 * Clears the buffer through its handle. The Java object and its handle remain usable
	 * afterwards.
	 */
	public void clear() {
		NResult.check(NSoundBufferClear(getHandle()));
	}

	/**
	 * Copies this buffer into dstSoundBuffer starting at dstSampleIndex. Bounds are not checked in
	 * Java.
	 */
	public void copyTo(NSoundBuffer dstSoundBuffer, int dstSampleIndex) {
		if (dstSoundBuffer == null) {
			throw new NullPointerException("dstSoundBuffer");
		}
		NResult.check(NSoundBufferCopyTo(getHandle(), dstSoundBuffer.getHandle(), dstSampleIndex));
	}

	public void copyTo(NSoundFormat dstSoundFormat, int dstSampleRate, int dstSampleCount, ByteBuffer dstSamples, int dstSampleIndex) {
		copyTo(dstSoundFormat, dstSampleRate, dstSampleCount, dstSamples, dstSampleIndex, 0);
	}

	/**
	 * Writes this buffer's samples into raw destination bytes described by format, rate and sample
	 * count, starting at dstSampleIndex. The size passed is dstSamples.remaining().
	 */
	public void copyTo(NSoundFormat dstSoundFormat, int dstSampleRate, int dstSampleCount, ByteBuffer dstSamples, int dstSampleIndex, int flags) {
		if (dstSoundFormat == null) {
			throw new NullPointerException("dstSoundFormat");
		}
		if (dstSamples == null) {
			throw new NullPointerException("dstSamples");
		}
		NResult.check(NSoundBufferCopyToData(getHandle(), dstSoundFormat.getValue(), dstSampleRate, dstSampleCount, dstSamples, new NativeSize(dstSamples.remaining()), dstSampleIndex, flags));
	}

	public void copyTo(int sampleIndex, NSoundFormat dstSoundFormat, int dstSampleRate, int dstSampleCount, ByteBuffer dstSamples, int dstSampleIndex, int sampleCount) {
		copyTo(sampleIndex, dstSoundFormat, dstSampleRate, dstSampleCount, dstSamples, dstSampleIndex, sampleCount, 0);
	}

	/**
	 * Range variant that reads sampleCount samples starting at sampleIndex of this buffer.
	 */
	public void copyTo(int sampleIndex, NSoundFormat dstSoundFormat, int dstSampleRate, int dstSampleCount, ByteBuffer dstSamples, int dstSampleIndex, int sampleCount, int flags) {
		if (dstSoundFormat == null) {
			throw new NullPointerException("dstSoundFormat");
		}
		if (dstSamples == null) {
			throw new NullPointerException("dstSamples");
		}
		NResult.check(NSoundBufferCopyToDataPart(getHandle(), sampleIndex, dstSoundFormat.getValue(), dstSampleRate, dstSampleCount, dstSamples, new NativeSize(dstSamples.remaining()),
				dstSampleIndex, sampleCount, flags));
	}

	/**
	 * Bounded range variant. Destination min/max values travel as NArray handles that are disposed
	 * in reverse order after the call.
	 */
	public void copyTo(int sampleIndex, NSoundFormat dstSoundFormat, int dstSampleRate, Object dstMinValue, Object dstMaxValue, int dstSampleCount, ByteBuffer dstSamples, int dstSampleIndex,
			int sampleCount, int flags) {
		if (dstSoundFormat == null) {
			throw new NullPointerException("dstSoundFormat");
		}
		if (dstSamples == null) {
			throw new NullPointerException("dstSamples");
		}
		NArray dstMinV = NArray.fromArray(dstMinValue);
		try {
			NArray dstMaxV = NArray.fromArray(dstMaxValue);
			try {
				NResult.check(NSoundBufferCopyToDataPartEx(getHandle(), sampleIndex, dstSoundFormat.getValue(), dstSampleRate, toHandle(dstMinV), toHandle(dstMaxV), dstSampleCount, dstSamples,
						new NativeSize(dstSamples.remaining()), dstSampleIndex, sampleCount, flags));
			} finally {
				dstMaxV.dispose();
			}
		} finally {
			dstMinV.dispose();
		}
	}

	/**
	 * Wraps whatever handle the native crop writes out for sampleIndex and sampleCount and returns
	 * it as a separate NSoundBuffer object. The receiver keeps its own handle.
	 */
	public NSoundBuffer crop(int sampleIndex, int sampleCount) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSoundBufferCrop(getHandle(), sampleIndex, sampleCount, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NSoundBuffer value = fromHandle(hValue, NSoundBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Saves to a file with a null reserved object and flags 0.
	 */
	public final void save(String fileName) throws IOException {
		save(fileName, null, 0);
	}

	/**
	 * The file-name wrapper is disposed in finally whether or not the save succeeds. reserved is
	 * converted with toHandle and is null when called from the one-argument overload.
	 */
	public final void save(String fileName, NObject reserved, int flags) throws IOException {
		final NStringWrapper hFileName = new NStringWrapper(fileName);
		try {
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NSoundBufferSaveToFileN(getHandle(), hFileName.getHandle(), toHandle(reserved), flags))));
		} finally {
			hFileName.dispose();
		}
	}

	public NBuffer save(NObject reserved) {
		return save(reserved, 0);
	}

	/**
	 * Serializes into memory and returns the result as an NBuffer. It uses plain check rather than
	 * the IO chain, matching its lack of a throws clause.
	 */
	public NBuffer save(NObject reserved, int flags) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSoundBufferSaveToMemoryN(getHandle(), toHandle(reserved), flags, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NBuffer value = fromHandle(hValue, NBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	public final void save(NStream stream, NObject reserved) throws IOException {
		save(stream, reserved, 0);
	}

	/**
	 * Writes to the stream through the IO check chain. stream must be non-null, while reserved is
	 * passed through toHandle unchecked.
	 */
	public final void save(NStream stream, NObject reserved, int flags) throws IOException {
		if (stream == null) {
			throw new NullPointerException("stream");
		}
		NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NSoundBufferSaveToStream(getHandle(), stream.getHandle(), toHandle(reserved), flags))));
	}

	/**
	 * Reads the format code and wraps it in a new NSoundFormat on each call, so two calls return
	 * distinct objects.
	 */
	public NSoundFormat getSoundFormat() {
		IntByReference rValue = new IntByReference();
		NResult.check(NSoundBufferGetSoundFormat(getHandle(), rValue));
		return new NSoundFormat(rValue.getValue());
	}

	/**
	 * Reads the minimum as an NArray handle, converts it with toArray, and disposes the NArray in
	 * the inner finally after conversion. Once wrapped, the local handle is cleared so the outer
	 * finally no longer passes it to unref.
	 */
	public final Object getMinValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSoundBufferGetMinValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NArray value = fromHandle(hValue, NArray.class);
			hValue = null;
			try {
				return value.toArray();
			} finally {
				value.dispose();
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Converts value to an NArray for the native setter and disposes it afterward, even if the
	 * setter fails.
	 */
	public final void setMinValue(Object value) {
		NArray v = NArray.fromArray(value);
		try {
			NResult.check(NSoundBufferSetMinValue(getHandle(), toHandle(v)));
		} finally {
			v.dispose();
		}
	}

	/**
	 * Same steps as getMinValue, but through the native maximum getter.
	 */
	public final Object getMaxValue() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSoundBufferGetMaxValue(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NArray value = fromHandle(hValue, NArray.class);
			hValue = null;
			try {
				return value.toArray();
			} finally {
				value.dispose();
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Same steps as setMinValue, but through the native maximum setter.
	 */
	public final void setMaxValue(Object value) {
		NArray v = NArray.fromArray(value);
		try {
			NResult.check(NSoundBufferSetMaxValue(getHandle(), toHandle(v)));
		} finally {
			v.dispose();
		}
	}

	public int getSampleRate() {
		IntByReference rValue = new IntByReference();
		NResult.check(NSoundBufferGetSampleRate(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Returns the length the native getter writes into rValue, after the status check.
	 */
	public int getLength() {
		IntByReference rValue = new IntByReference();
		NResult.check(NSoundBufferGetLength(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Passes the new length to native code as given; nothing is validated in Java.
	 */
	public void setLength(int value) {
		NResult.check(NSoundBufferSetLength(getHandle(), value));
	}

	public int getCapacity() {
		IntByReference rValue = new IntByReference();
		NResult.check(NSoundBufferGetCapacity(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * Passes the new capacity to native code as given; like setLength, nothing is validated in
	 * Java.
	 */
	public void setCapacity(int value) {
		NResult.check(NSoundBufferSetCapacity(getHandle(), value));
	}

	/**
	 * Reads one sample at sampleIndex as an NArray, returns the result of toArray, and disposes
	 * the NArray afterwards. It uses the same handle clearing as getMinValue.
	 */
	public final Object getSample(int sampleIndex) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSoundBufferGetSample(getHandle(), sampleIndex, rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NArray value = fromHandle(hValue, NArray.class);
			hValue = null;
			try {
				return value.toArray();
			} finally {
				value.dispose();
			}
		} finally {
			unref(hValue);
		}
	}

	/**
	 * Writes one sample from a value converted to an NArray, which is disposed after the call
	 * whether or not it succeeds.
	 */
	public final void setSample(int sampleIndex, Object value) {
		NArray v = NArray.fromArray(value);
		try {
			NResult.check(NSoundBufferSetSample(getHandle(), sampleIndex, toHandle(v)));
		} finally {
			v.dispose();
		}
	}

	/**
	 * Narrows getLongSamplesSize to int and throws ArithmeticException above Integer.MAX_VALUE.
	 * For example, 2147483648 throws and 2147483647 is returned.
	 */
	public int getSamplesSize() {
		long value = getLongSamplesSize();
		if (value > Integer.MAX_VALUE) {
			throw new ArithmeticException();
		}
		return (int) value;
	}

	/**
	 * Reads the native size into a long. A negative reading is rejected with ArithmeticException
	 * instead of being returned.
	 */
	public long getLongSamplesSize() {
		NativeSizeByReference rValue = new NativeSizeByReference();
		NResult.check(NSoundBufferGetSamplesSize(getHandle(), rValue));
		long value = rValue.getValue().longValue();
		if (value < 0) {
			throw new ArithmeticException();
		}
		return value;
	}

	/**
	 * Returns the sample data as an NBuffer wrapped from the native handle, with the handle passed
	 * to unref only if wrapping throws.
	 */
	public final NBuffer getSamples() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NSoundBufferGetSamplesN(getHandle(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			NBuffer value = fromHandle(hValue, NBuffer.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

}
