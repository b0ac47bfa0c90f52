/*
 * Holds a mutable width and height as public float fields; the getters widen them to double, and
 * setSize narrows its doubles by a cast to float.
 */
package com.pelnenor.awt.geom;

import java.awt.geom.Dimension2D;

/**
 * A width and a height of floats.
 */
public final class Dimension2DFloat extends Dimension2D {

	public float width;
	public float height;

	public Dimension2DFloat(float width, float height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public double getWidth() {
		return width;
	}

	@Override
	public double getHeight() {
		return height;
	}

	@Override
	public void setSize(double width, double height) {
		// The cast rounds to the nearest float, so a double beyond float's range becomes infinity.
		this.width = (float) width;
		this.height = (float) height;
	}
}
