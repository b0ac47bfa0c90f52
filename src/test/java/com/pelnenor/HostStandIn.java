package com.pelnenor;

import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.NativeLibrary;

import java.util.Arrays;

/**
 * Plays the host's part in the tests: calls a creator function of the native stand-in (such as
 * WsqInfoCreate or NFileStreamCreate), whose last argument is the handle given out, and wraps
 * that handle as a program would get it from another part of the SDK.
 */
public final class HostStandIn {

	public static <T extends NObject> T create(Class<T> cls, String library, String function, Object... args) {
		HNObjectByReference rhValue = new HNObjectByReference();
		// The creator takes the reference for the handle it gives out as its last argument, so
		// that reference is appended after the caller's arguments.
		Object[] allArgs = Arrays.copyOf(args, args.length + 1);
		allArgs[args.length] = rhValue;
		NResult.check(NativeLibrary.getInstance(library).getFunction(function).invokeInt(allArgs));
		return NObject.fromHandle(rhValue.getValue(), cls);
	}

	private HostStandIn() {
	}
}
