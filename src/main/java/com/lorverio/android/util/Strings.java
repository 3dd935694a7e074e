package com.lorverio.android.util;

import java.text.DecimalFormat;

/**
 * Static string helpers: null tests, joins, sizes and file names made from URLs.
 */
public class Strings {

	private static final String UNSAFE = "[\\+%#\\?\\&\\>\\<\\*\\:\\\\\\/|\"]";

	/**
	 * True for null and for strings that are empty after trimming.
	 */
	public static boolean isNull(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static String ifNull(String s, String dflt) {
		return isNull(s) ? dflt : s;
	}

	/**
	 * A byte count for people, e.g. "512 B", "1.2 KB", "3.4 MB".
	 */
	public static String getSizeString(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double size = bytes;
		int unit = -1;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return new DecimalFormat("0.#").format(size) + " " + units[unit];
	}

	/**
	 * A compact count, e.g. "950", "1.2K", "3.4M".
	 */
	public static String getMagnitude(int n) {
		if (Math.abs(n) < 1000) {
			return String.valueOf(n);
		}
		String[] units = { "K", "M", "B" };
		double size = n;
		int unit = -1;
		while (Math.abs(size) >= 1000 && unit < units.length - 1) {
			size /= 1000;
			unit++;
		}
		return new DecimalFormat("0.#").format(size) + units[unit];
	}

	/**
	 * Joins a[start] to a[end]; end is inclusive and both bounds are clamped to the array.
	 */
	public static String join(String[] a, int start, int end, String sep) {
		StringBuilder sb = new StringBuilder();
		if (a != null) {
			int from = Math.max(0, start);
			int to = Math.min(a.length, end + 1);
			for (int i = from; i < to; i++) {
				if (i > from && sep != null) {
					sb.append(sep);
				}
				sb.append(a[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Cuts s into pieces of chunkLen characters; the last piece may be shorter.
	 */
	public static String[] split(String s, int chunkLen) {
		if (s == null) {
			return new String[0];
		}
		int len = Math.max(1, chunkLen);
		String[] parts = new String[(s.length() + len - 1) / len];
		for (int i = 0; i < parts.length; i++) {
			parts[i] = s.substring(i * len, Math.min(s.length(), (i + 1) * len));
		}
		return parts;
	}

	public static String safeName(String name) {
		return safeName(name, false);
	}

	/**
	 * A name the file system accepts: path and shell characters become '_', and so do spaces
	 * unless keepSpaces.
	 */
	public static String safeName(String name, boolean keepSpaces) {
		if (name == null) {
			return "_";
		}
		String safe = name.trim().replaceAll(UNSAFE, "_");
		if (!keepSpaces) {
			safe = safe.replace(' ', '_');
		}
		return safe.length() == 0 ? "_" : safe;
	}

	public static String getFileName(String url, String defaultExt) {
		return getFileName(url, false, defaultExt);
	}

	/**
	 * The file name for a URL: its last path segment, made safe, with defaultExt added when it has
	 * no extension. With unique the URL's hash goes in front, so two URLs ending alike do not share
	 * a file. The same URL always gives the same name.
	 */
	public static String getFileName(String url, boolean unique, String defaultExt) {
		String path = url == null ? "" : url;
		int cut = path.indexOf('?');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		cut = path.indexOf('#');
		if (cut >= 0) {
			path = path.substring(0, cut);
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (isNull(name) || name.contains(":")) {
			name = Integer.toHexString(String.valueOf(url).hashCode());
		}
		name = safeName(name);
		if (defaultExt != null && name.lastIndexOf('.') <= 0) {
			name += defaultExt;
		}
		if (unique) {
			name = Integer.toHexString(String.valueOf(url).hashCode()) + "_" + name;
		}
		return name;
	}
}
