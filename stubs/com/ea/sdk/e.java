/*
 * Stand-in for the vendor SDK (com.ea.sdk), written from the project's callers. Obfuscated name of
 * Image.
 */
package com.ea.sdk;

public class e extends Image {
	e(javax.microedition.lcdui.Image img) {
		super(img);
	}
}
