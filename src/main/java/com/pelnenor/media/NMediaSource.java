package com.pelnenor.media;

import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.net.URI;
import java.util.EnumSet;

/**
 * Represents a source of media (audio, video, or both). That is, a microphone, a pointer to a .wav
 * file on disk, or a video camera.
 */
public final class NMediaSource extends NObject implements Cloneable {

	/**
	 * If specified, then DirectShow will not be used.
	 */
	public static final int FLAG_DO_NOT_USE_DIRECT_SHOW = 1;
	/**
	 * If specified, then Windows Media Foundation will not be used.
	 */
	public static final int FLAG_DO_NOT_USE_WINDOWS_MEDIA_FOUNDATION = 2;
	/**
	 * If specified, then DirectShow will be preffered over Windows Media. Usually this means that
	 * if both DirectShow and Windows Media provide similar services, then the service from
	 * DirectShow will be returned. For example, when enumerating devices, video and audio devices
	 * from DirectShow are returned first, then only additional devices which are not returned by
	 * DirectShow are returned from Windows Media.
	 */
	public static final int FLAG_PREFER_DIRECT_SHOW = 4;
	/**
	 * If specified, then duplicates in device enumerations such as in <code>enumDevices()</code>
	 * are allowed. That is, duplicates will be enumerated between different media information.
	 * Usually this means that if specified, then DirectShow and Windows Media will be used to
	 * enumerate devices. Devices from DirectShow and Windows Media may be duplicated. For example,
	 * video and audio device might be enumerated by DirectShow and then enumerated again by Windows
	 * Media. Alternatively, if not set, then duplicates between different media information will
	 * be removed. Removal or keeping of duplicates within same media information is
	 * implementation-dependent.
	 */
	public static final int FLAG_ALLOW_DUPLICATE_DEVICES = 8;
	/**
	 * If specified, then Windows Media will not be used.
	 */
	public static final int FLAG_DO_NOT_USE_WINDOWS_MEDIA = 0x10;
	/**
	 * If specified, then VLC will not be used.
	 */
	public static final int FLAG_DO_NOT_USE_VLC = 0x20;
	/**
	 * If specified, then Windows Media Foundation will be preferred over other implementations.
	 * Usually this means that Media Foundation will be returned first when enumerating devices,
	 * opening streams. However, if some of the capabilities will not be available in Media
	 * Foundation, other implementations may be used.
	 */
	public static final int FLAG_PREFER_WINDOWS_MEDIA_FOUNDATION = 0x40;
	/**
	 * If specified, then Windows Media will be preferred over other
	 * implementations. Usually this means that Windows Media will be returned first when
	 * enumerating devices, opening streams. However, if some of the capabilities will not be
	 * available in Windows Media, other implementations may be used.
	 */
	public static final int FLAG_PREFER_WINDOWS_MEDIA = 0x80;
	/**
	 * If specified, then VLC will be preferred over other implementations. Usually this means VLC
	 * implementation will be returned first when enumerating devices, opening streams. However, if
	 * some of the capabilities will not be available in VLC library, other implementations may be
	 * used.
	 */
	public static final int FLAG_PREFER_VLC = 0x100;

	private static native int NMediaSourceTypeOf(HNObjectByReference rhValue);

	static {
		Native.register(NMediaSource.class, NMedia.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {

			@Override
			public int typeOf(HNObjectByReference rhValue) {
				return NMediaSourceTypeOf(rhValue);
			}
		}, NMediaSource.class, new NObject.FromHandle() {

			@Override
			public NObject fromHandle(HNObject handle) {
				return new NMediaSource(handle, false);
			}
		}, NMediaFormat.class);
	}

	public static NType nativeTypeOf() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMediaSourceTypeOf(rhValue));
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
	 * Returns a native array of handles plus its count through the two out-parameters.
	 */
	private static native int NMediaSourceEnumDevices(int mediaType, int flags, PointerByReference rarhDevices, IntByReference rDeviceCount);

	public static NMediaSource[] enumDevices(EnumSet<NMediaType> mediaType) {
		// A flag value of 0 sets none of the FLAG_* bits.
		return enumDevices(mediaType, 0);
	}

	public static NMediaSource[] enumDevices(EnumSet<NMediaType> mediaType, int flags) {
		PointerByReference rarhDevices = new PointerByReference();
		IntByReference rDeviceCount = new IntByReference();
		// NTypes.getValue folds the media type set into one int bitmask for the native call.
		NResult.check(NMediaSourceEnumDevices(NTypes.getValue(mediaType), flags, rarhDevices, rDeviceCount));
		Pointer arhDevices = rarhDevices.getValue();
		int deviceCount = rDeviceCount.getValue();
		NObjectArray<NMediaSource> d = null;
		try {
			// If the NObjectArray constructor throws, d stays null and the finally block releases
			// every handle in the raw array itself. Once d exists, d.dispose() takes over that
			// cleanup, so the handles are never released twice.
			d = new NObjectArray<NMediaSource>(NMediaSource.class, arhDevices, deviceCount);
			return d.getObjectArray();
		} finally {
			if (d == null) {
				unrefArray(arhDevices, deviceCount);
			} else {
				d.dispose();
			}
		}
	}

	private static native int NMediaSourceCreateFromFileN(HNString fileName, int flags, HNObjectByReference rhValue);

	public static NMediaSource fromFile(String fileName) throws IOException {
		return fromFile(fileName, 0);
	}

	public static NMediaSource fromFile(String fileName, int flags) throws IOException {
		HNObjectByReference rhValue = new HNObjectByReference();
		// The native copy of the name is disposed in the outer finally, whether creation succeeds,
		// throws, or wrapping fails.
		NStringWrapper hFileName = new NStringWrapper(fileName);
		try {
			// Unlike the getters, the result goes through a chain of NResult checks. This method
			// declares IOException, and a failing file open is reported as an exception here.
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NMediaSourceCreateFromFileN(hFileName.getHandle(), flags, rhValue))));
			HNObject hValue = rhValue.getValue();
			try {
				// On success the handle is cleared so the finally block does not unreference the
				// returned object's handle. It is unreferenced only if fromHandle throws.
				NMediaSource value = fromHandle(hValue, NMediaSource.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			hFileName.dispose();
		}
	}

	private static native int NMediaSourceCreateFromUrlN(HNString url, int flags, HNObjectByReference rhValue);

	public static NMediaSource fromUrl(String url) throws IOException {
		return fromUrl(url, 0);
	}

	public static NMediaSource fromUrl(String url, int flags) throws IOException {
		HNObjectByReference rhValue = new HNObjectByReference();
		// Same ownership pattern as fromFile: the native string is always disposed, and the handle
		// is released only when wrapping fails.
		NStringWrapper hUrl = new NStringWrapper(url);
		try {
			NResult.checkAll(NResult.checkIO(NResult.checkUnchecked(NMediaSourceCreateFromUrlN(hUrl.getHandle(), flags, rhValue))));
			HNObject hValue = rhValue.getValue();
			try {
				NMediaSource value = fromHandle(hValue, NMediaSource.class);
				hValue = null;
				return value;
			} finally {
				unref(hValue);
			}
		} finally {
			hUrl.dispose();
		}
	}

	public static NMediaSource fromUrl(URI uri) throws IOException {
		return fromUrl(uri, 0);
	}

	public static NMediaSource fromUrl(URI uri, int flags) throws IOException {
		// The explicit check gives a NullPointerException carrying a name, instead of the
		// message-less one uri.toString() would throw.
		if (uri == null) {
			throw new NullPointerException("url");
		}
		return fromUrl(uri.toString(), flags);
	}

	/**
	 * Private, so instances come only from the factory methods and from the fromHandle callback
	 * registered in the static initializer.
	 */
	private NMediaSource(HNObject handle, boolean claimHandle) {
		super(handle, claimHandle);
	}

	private static native int NMediaSourceGetFormats(HNObject handle, int mediaType, PointerByReference rarhFormats, IntByReference rFormatCount);

	public NMediaFormat[] getFormats(NMediaType mediaType) {
		PointerByReference rarhFormats = new PointerByReference();
		IntByReference rFormatCount = new IntByReference();
		// mediaType selects a single type here, unlike the EnumSet used by enumDevices. A null
		// argument throws NullPointerException before any native call.
		NResult.check(NMediaSourceGetFormats(getHandle(), mediaType.getValue(), rarhFormats, rFormatCount));
		Pointer arhFormats = rarhFormats.getValue();
		int formatCount = rFormatCount.getValue();
		NObjectArray<NMediaFormat> f = null;
		try {
			// Same cleanup split as enumDevices: raw handles are unreferenced when the wrapper
			// cannot be built, otherwise f.dispose() handles them.
			f = new NObjectArray<NMediaFormat>(NMediaFormat.class, arhFormats, formatCount);
			return f.getObjectArray();
		} finally {
			if (f == null) {
				unrefArray(arhFormats, formatCount);
			} else {
				f.dispose();
			}
		}
	}

	private static native int NMediaSourceGetCurrentFormat(HNObject handle, int mediaType, HNObjectByReference rhValue);

	public NMediaFormat getCurrentFormat(NMediaType mediaType) {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NMediaSourceGetCurrentFormat(getHandle(), mediaType.getValue(), rhValue));
		HNObject hValue = rhValue.getValue();
		try {
			// The handle is cleared after wrapping, so the finally block releases it only when
			// fromHandle throws.
			NMediaFormat value = fromHandle(hValue, NMediaFormat.class);
			hValue = null;
			return value;
		} finally {
			unref(hValue);
		}
	}

	private static native int NMediaSourceSetCurrentFormat(HNObject handle, int mediaType, HNObject format);

	public void setCurrentFormat(NMediaType mediaType, NMediaFormat format) {
		NResult.check(NMediaSourceSetCurrentFormat(getHandle(), mediaType.getValue(), toHandle(format)));
	}

	private static native int NMediaSourceGetIdN(HNObject handle, HNStringByReference rhValue);

	public String getId() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NMediaSourceGetIdN(getHandle(), rhValue));
		// The native string is freed in finally after conversion, so it is released even if
		// toString throws.
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	private static native int NMediaSourceGetDisplayNameN(HNObject handle, HNStringByReference rhValue);

	public String getDisplayName() {
		HNStringByReference rhValue = new HNStringByReference();
		NResult.check(NMediaSourceGetDisplayNameN(getHandle(), rhValue));
		// Same as getId: the native string is always freed once it has been converted.
		try {
			return NTypes.toString(rhValue.getValue());
		} finally {
			NTypes.free(rhValue.getValue());
		}
	}

	private static native int NMediaSourceGetMediaType(HNObject handle, IntByReference rValue);

	/**
	 * Returns a set because one source can carry audio, video, or both. The native bitmask is
	 * split back into its NMediaType members.
	 */
	public EnumSet<NMediaType> getMediaType() {
		IntByReference rValue = new IntByReference();
		NResult.check(NMediaSourceGetMediaType(getHandle(), rValue));
		return NMediaType.getSet(rValue.getValue());
	}
}
