package com.pelnenor.lang;

/**
 * An enum constant with the int that native code uses for it.
 */
public interface NEnum {
	/**
	 * The int passed to and from natives in place of the constant.
	 */
	int getValue();
}
