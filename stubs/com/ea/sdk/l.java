/*
 * Stand-in for the vendor SDK (com.ea.sdk), written from the project's callers. Static services:
 * the string table (/hdr and one UTF-8 string file per language, line n = string n), word wrap
 * and line height in GfxUtil's current font, images, and records (one RecordStore per slot).
 */
package com.ea.sdk;

import javax.microedition.rms.RecordStore;

public class l {
	static final char lineBreak = '|';

	private static String[] languages = new String[0];
	private static int language = -1;
	private static int loadedLanguage = -1;
	private static String[] strings = new String[0];

	/** A new mutable w x h image. */
	public static e a(int w, int h) {
		return new e(javax.microedition.lcdui.Image.createImage(w, h));
	}

	/** Initialises the text system from /hdr: one line per language, the path of its string file. */
	public static void a(byte[] hdr) {
		String[] names = lines(hdr);
		int n = 0;
		for (int k = 0; k < names.length; k++)
			if (names[k].trim().length() > 0)
				names[n++] = names[k].trim();
		languages = new String[n];
		System.arraycopy(names, 0, languages, 0, n);
		language = -1;
		loadedLanguage = -1;
		strings = new String[0];
	}

	/**
	 * Resolves a language id: a known id stays, anything else (-1 = nothing saved) becomes the
	 * language whose file name carries the device locale ("_en"), or 0.
	 */
	public static int d(int lang) {
		if (lang >= 0 && lang < languages.length)
			return lang;
		String locale = System.getProperty("microedition.locale");
		if (locale != null && locale.length() >= 2) {
			String tag = "_" + locale.substring(0, 2).toLowerCase();
			for (int k = 0; k < languages.length; k++)
				if (languages[k].indexOf(tag) >= 0)
					return k;
		}
		return 0;
	}

	/** Selects the language and loads its strings. */
	public static void c(int lang) {
		language = lang;
		load();
	}

	/**
	 * Loads text group n of the current language. All groups live in the one string file, so this
	 * (re)loads that file when it is not the loaded one.
	 */
	public static void b(int n) {
		load();
	}

	private static void load() {
		if (language == loadedLanguage)
			return;
		if (language < 0 || language >= languages.length) {
			strings = new String[0];
		} else {
			strings = lines(a.a(languages[language], null, 0));
		}
		loadedLanguage = language;
	}

	/** Puts string id into out, replacing its contents (empty for an unknown id). */
	public static void a(int id, b out) {
		out.d(0);
		if (id >= 0 && id < strings.length)
			out.a(strings[id]);
	}

	/**
	 * Word-wraps text[start, start+length) to width pixels in the current font. sep forces a line
	 * break. Returns lineBreaks (a bigger array when it is too small): [0] = line count n,
	 * [1..n] = the start offset of each line, [n+1] = the end of the text.
	 */
	public static short[] a(b text, int start, int length, short[] lineBreaks, int width, short sep) {
		javax.microedition.lcdui.Font f = GfxUtil.font;
		char[] c = text.chars;
		int end = start + length;
		int count = 0;
		int pos = start;
		while (pos < end) {
			if (lineBreaks == null || count + 3 > lineBreaks.length)
				lineBreaks = grow(lineBreaks, count + 3);
			lineBreaks[1 + count++] = (short) pos;
			int w = 0;
			int blank = -1;
			int k = pos;
			int next = end;
			while (k < end) {
				char ch = c[k];
				if (ch == sep || ch == '\n') {
					next = k + 1;
					break;
				}
				if (ch == ' ')
					blank = k;
				w += f.charWidth(ch);
				if (w > width && k > pos) {
					next = blank > pos ? blank + 1 : k;
					break;
				}
				k++;
			}
			pos = next;
		}
		if (lineBreaks == null || count + 2 > lineBreaks.length)
			lineBreaks = grow(lineBreaks, count + 2);
		lineBreaks[0] = (short) count;
		lineBreaks[1 + count] = (short) end;
		return lineBreaks;
	}

	private static short[] grow(short[] old, int n) {
		short[] s = new short[Math.max(n, old == null ? 64 : old.length * 2)];
		if (old != null)
			System.arraycopy(old, 0, s, 0, old.length);
		return s;
	}

	/** Line height of the current font. */
	public static int c() {
		return GfxUtil.font.getHeight();
	}

	private static String store(int slot) {
		return "slot" + slot;
	}

	/** The record saved in slot, or null. */
	public static byte[] e(int slot) {
		if (!g(slot))
			return null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store(slot), false);
			return rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
		} catch (Exception ex) {
			return null;
		} finally {
			close(rs);
		}
	}

	/** Writes data as the record of slot, replacing what was there. */
	public static void a(int slot, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store(slot), true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
		} catch (Exception ex) {
		} finally {
			close(rs);
		}
	}

	/** Deletes the record of slot. */
	public static void f(int slot) {
		if (!g(slot))
			return;
		try {
			RecordStore.deleteRecordStore(store(slot));
		} catch (Exception ex) {
		}
	}

	/** Whether slot holds a record. */
	public static boolean g(int slot) {
		String[] names = RecordStore.listRecordStores();
		if (names == null)
			return false;
		for (int k = 0; k < names.length; k++) {
			if (names[k].equals(store(slot))) {
				RecordStore rs = null;
				try {
					rs = RecordStore.openRecordStore(store(slot), false);
					return rs.getNumRecords() > 0;
				} catch (Exception ex) {
					return false;
				} finally {
					close(rs);
				}
			}
		}
		return false;
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	/** The lines of UTF-8 text ("\r\n" or "\n"); none for null. */
	static String[] lines(byte[] data) {
		if (data == null)
			return new String[0];
		String s;
		try {
			s = new String(data, "UTF-8");
		} catch (java.io.UnsupportedEncodingException ex) {
			s = new String(data);
		}
		java.util.Vector v = new java.util.Vector();
		int from = s.length() > 0 && s.charAt(0) == '\uFEFF' ? 1 : 0;
		while (from < s.length()) {
			int nl = s.indexOf('\n', from);
			if (nl < 0)
				nl = s.length();
			int e = nl;
			if (e > from && s.charAt(e - 1) == '\r')
				e--;
			v.addElement(s.substring(from, e));
			from = nl + 1;
		}
		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}
}
