/*
 * Stand-in for the vendor SDK (com.ea.sdk), written from the project's callers. Readable name of
 * the text buffer that GfxUtil draws; the obfuscated name is its subclass b.
 */
package com.ea.sdk;

public class RenderElement {
	char[] chars;
	int length;

	RenderElement(int capacity) {
		chars = new char[capacity > 0 ? capacity : 16];
	}
}
