/*
 * Copies one file through a byte buffer, creating the target's folders first.
 */
package com.lorverio.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/**
	 * Copies src to dst, making dst's folders. Returns false, copying nothing, when dst exists and
	 * overwrite is off.
	 */
	public static boolean copyFile(File src, File dst, long bufferSize, boolean overwrite) throws IOException {
		if (dst.exists() && !overwrite) {
			return false;
		}
		// getAbsoluteFile gives a bare name such as "out.txt" a parent (the working folder), which
		// getParentFile alone would return as null.
		File parent = dst.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				// The buffer size is clamped to between 1 byte and 1 MiB: 0 gives 1, and 4194304
				// gives 1048576.
				byte[] buffer = new byte[(int) Math.max(1, Math.min(bufferSize, 1 << 20))];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return true;
	}
}
