package com.pelnenor.graphics;

/**
 * A point of two floats.
 */
public final class NPointF {

	public float x;
	public float y;

	public NPointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
