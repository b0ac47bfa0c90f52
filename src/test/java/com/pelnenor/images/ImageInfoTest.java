/*
 * Tests the WSQ and WebP option objects, which HostStandIn creates through the NMedia native
 * creators, as a program would receive them. The tests check the defaults, that each setter's
 * value reads back, and that out-of-range values throw without changing the value already held.
 * The WSQ test also covers switching the optional NIST_COM record on and off.
 */
package com.pelnenor.images;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.HostStandIn;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ImageInfoTest {

	private static WSQInfo wsq() {
		// No arguments are passed; HostStandIn appends only the out-parameter that receives the
		// handle.
		return HostStandIn.create(WSQInfo.class, "NMedia", "WsqInfoCreate");
	}

	private static WEBPInfo webP() {
		return HostStandIn.create(WEBPInfo.class, "NMedia", "WebPInfoCreate");
	}

	@Test
	void wsqKeepsBitRateAndNistCom() {
		WSQInfo info = wsq();
		assertEquals(WSQInfo.DEFAULT_BIT_RATE, info.getBitRate());
		info.setBitRate(2.25f);
		assertEquals(2.25f, info.getBitRate());
		// The expected implementation number depends on os.arch: aarch64 expects the ARM64
		// constant, and every other architecture expects the AMD64 one.
		assertEquals(System.getProperty("os.arch").equals("aarch64") ? WSQInfo.IMPLEMENTATION_NEUROTECHNOLOGY_LINUX_ARM64
				: WSQInfo.IMPLEMENTATION_NEUROTECHNOLOGY_LINUX_AMD64, info.getImplementationNumber());
		assertFalse(info.hasNISTCom());
		assertNull(info.getNISTCom());
		// Turning the record on creates it with its NIST_COM count item first. After PPI is added,
		// that count reads "2", because it counts itself.
		info.setHasNISTCom(true);
		info.getNISTCom().getItems().add("PPI", "500");
		assertTrue(info.hasNISTCom());
		assertEquals(List.of(Map.entry("NIST_COM", "2"), Map.entry("PPI", "500")), info.getNISTCom().getItems());
		// Turning the record off makes the getter return null again.
		info.setHasNISTCom(false);
		assertNull(info.getNISTCom());
	}

	@Test
	void webPKeepsItsOptions() {
		WEBPInfo info = webP();
		// The preset is cast to float to match 0f, because a boxed Integer never equals a Float in
		// the list comparison.
		assertEquals(List.of(false, WEBPInfo.DEFAULT_QUALITY, WEBPInfo.DEFAULT_METHOD, 0f),
				List.of(info.isLossless(), info.getQuality(), (float) info.getMethod(), (float) info.getPreset()));
		info.setLossless(true);
		info.setQuality(90.5f);
		info.setMethod(6);
		info.setPreset(2);
		assertEquals(List.of(true, 90.5f, 6, 2), List.of(info.isLossless(), info.getQuality(), info.getMethod(), info.getPreset()));
	}

	@Test
	void settersRefuseValuesOutOfRange() {
		WSQInfo wsq = wsq();
		// The bit rate must be above zero: zero, a negative value and NaN are all refused.
		for (float bitRate : new float[] {0, -1, Float.NaN}) {
			assertThrows(IllegalArgumentException.class, () -> wsq.setBitRate(bitRate));
		}
		// The refused calls leave the default bit rate in place.
		assertEquals(WSQInfo.DEFAULT_BIT_RATE, wsq.getBitRate());
		WEBPInfo info = webP();
		// Both bounds of the quality range, 0 and 100, are accepted.
		info.setQuality(0);
		info.setQuality(100);
		for (float quality : new float[] {-0.5f, 100.5f, Float.NaN}) {
			assertThrows(IllegalArgumentException.class, () -> info.setQuality(quality));
		}
		// The method range starts at 0; -1 and 7 are refused, as is a preset of 6.
		info.setMethod(0);
		assertThrows(IllegalArgumentException.class, () -> info.setMethod(-1));
		assertThrows(IllegalArgumentException.class, () -> info.setMethod(7));
		assertThrows(IllegalArgumentException.class, () -> info.setPreset(6));
		// The last accepted quality and method values survive the refused calls.
		assertEquals(List.of(100f, 0), List.of(info.getQuality(), info.getMethod()));
	}
}
