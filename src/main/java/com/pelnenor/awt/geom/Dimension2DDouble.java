/*
 * Holds a mutable width and height as public double fields, which the Dimension2D getters return
 * directly and setSize overwrites with no check on sign or NaN.
 */
package com.pelnenor.awt.geom;

import java.awt.geom.Dimension2D;

/**
 * A width and a height of doubles.
 */
public final class Dimension2DDouble extends Dimension2D {

	public double width;
	public double height;

	public Dimension2DDouble(double width, double height) {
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
		this.width = width;
		this.height = height;
	}
}
