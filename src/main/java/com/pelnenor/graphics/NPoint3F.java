package com.pelnenor.graphics;

/**
 * A point of three floats.
 */
public final class NPoint3F {

	public float x;
	public float y;
	public float z;

	public NPoint3F(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
