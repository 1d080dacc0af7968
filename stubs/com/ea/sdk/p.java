/*
 * Stand-in for the vendor SDK (com.ea.sdk), written from the project's callers. What the sound
 * manager m asks for the bytes of a sound.
 */
package com.ea.sdk;

public interface p {
	/** The bytes of sound id, or null. */
	byte[] d(int id);
}
