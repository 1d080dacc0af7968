/*
 * Stand-in for the vendor SDK (com.ea.sdk), written from the project's callers. The resource
 * pack: /pack.txt lists resource paths, line k = resource k (line 0 is /pack.bin, the index the
 * game reads). A resource opens as a stream with big- and little-endian readers.
 */
package com.ea.sdk;

import java.io.IOException;
import java.io.InputStream;

public class a extends InputStream {
	private static String[] paths;

	private final byte[] data;
	private int pos;

	/** Opens resource index. */
	public a(int index) throws IOException {
		data = a(index);
		if (data == null)
			throw new IOException("no resource " + index);
	}

	public int read() {
		if (pos >= data.length)
			return -1;
		return data[pos++] & 0xFF;
	}

	private int next() throws IOException {
		if (pos >= data.length)
			throw new IOException("end of resource");
		return data[pos++] & 0xFF;
	}

	/** Size of the resource in bytes. */
	public int f() {
		return data.length;
	}

	/** A big-endian int. */
	public int c() throws IOException {
		return next() << 24 | next() << 16 | next() << 8 | next();
	}

	/** A little-endian int. */
	public int d() throws IOException {
		return next() | next() << 8 | next() << 16 | next() << 24;
	}

	/** A big-endian short. */
	public short a() throws IOException {
		return (short) (next() << 8 | next());
	}

	/** A little-endian short. */
	public short b() throws IOException {
		return (short) (next() | next() << 8);
	}

	/** The bytes of resource index, or null. */
	public static byte[] a(int index) {
		if (paths == null)
			paths = l.lines(a("/pack.txt", null, 0));
		if (index < 0 || index >= paths.length)
			return null;
		return a(paths[index].trim(), null, 0);
	}

	/** Resource index decoded as a PNG image. */
	public static e b(int index) throws IOException {
		byte[] bytes = a(index);
		if (bytes == null)
			throw new IOException("no resource " + index);
		return new e(javax.microedition.lcdui.Image.createImage(bytes, 0, bytes.length));
	}

	/** The bytes of the loose file name (a JAR / classpath resource), or null. */
	public static byte[] a(String name, Object unused, int flags) {
		InputStream in = null;
		try {
			in = a.class.getResourceAsStream(name);
			if (in == null)
				return null;
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (IOException ex) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		}
	}
}
