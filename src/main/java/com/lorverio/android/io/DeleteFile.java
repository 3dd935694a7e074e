package com.lorverio.android.io;

import android.util.Log;

import java.io.File;

/**
 * Deletes a file, or a folder with all it holds, when run (e.g. on an executor).
 */
public class DeleteFile implements Runnable {

	private final File file;

	public DeleteFile(File file) {
		this.file = file;
	}

	@Override
	public void run() {
		try {
			delete(file);
		} catch (Exception e) {
			Log.e("DeleteFile", "run", e);
		}
	}

	private static void delete(File f) {
		if (f == null) {
			return;
		}
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		f.delete();
	}
}
