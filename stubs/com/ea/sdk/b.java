/*
 * Stand-in for the vendor SDK (com.ea.sdk), written from the project's callers. The text buffer:
 * append, set a char, length, and {n} placeholder formatting.
 */
package com.ea.sdk;

public class b extends RenderElement {
	public b() {
		super(16);
	}

	/** An empty buffer with room for cap chars (it grows when needed). */
	public b(int cap, int flag) {
		super(cap);
	}

	public b(char[] src, int off, int len) {
		super(len);
		System.arraycopy(src, off, chars, 0, len);
		length = len;
	}

	private void room(int n) {
		if (n > chars.length) {
			char[] c = new char[Math.max(n, chars.length * 2)];
			System.arraycopy(chars, 0, c, 0, length);
			chars = c;
		}
	}

	/** Appends s (nothing for null). */
	public void a(String s) {
		if (s == null)
			return;
		int n = s.length();
		room(length + n);
		s.getChars(0, n, chars, length);
		length += n;
	}

	/** Appends the contents of o. */
	public void a(b o) {
		room(length + o.length);
		System.arraycopy(o.chars, 0, chars, length, o.length);
		length += o.length;
	}

	/** Appends v in decimal. */
	public void a(int v) {
		a(Integer.toString(v));
	}

	/** Sets the char at index; the buffer grows with blanks up to it. */
	public void a(int index, char c) {
		if (index >= length) {
			room(index + 1);
			while (length <= index)
				chars[length++] = ' ';
		}
		chars[index] = c;
	}

	/** The char at index. */
	public char b(int index) {
		return chars[index];
	}

	/** The length. */
	public int c() {
		return length;
	}

	/** Sets the length: 0 clears, a longer length pads with blanks. */
	public void d(int len) {
		room(len);
		while (length < len)
			chars[length++] = ' ';
		length = len;
	}

	/**
	 * Replaces each placeholder {0}..{9} with the contents of args[n] (nothing for a null slot).
	 * Returns a new buffer when there was a placeholder, else this one.
	 */
	public b a(b[] args) {
		b out = null;
		int from = 0;
		for (int k = 0; k + 2 < length; k++) {
			char d = chars[k + 1];
			if (chars[k] == '{' && d >= '0' && d <= '9' && chars[k + 2] == '}') {
				if (out == null)
					out = new b(length + 16, 1);
				out.room(out.length + k - from);
				System.arraycopy(chars, from, out.chars, out.length, k - from);
				out.length += k - from;
				int n = d - '0';
				if (args != null && n < args.length && args[n] != null)
					out.a(args[n]);
				k += 2;
				from = k + 1;
			}
		}
		if (out == null)
			return this;
		out.room(out.length + length - from);
		System.arraycopy(chars, from, out.chars, out.length, length - from);
		out.length += length - from;
		return out;
	}
}
