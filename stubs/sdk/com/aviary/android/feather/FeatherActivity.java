/*
 * Stand-in, not part of the app: the Aviary photo editor's screen. It edits nothing: it copies the
 * picture it was given (the intent's data) to the "output" Uri named in the extras and returns
 * RESULT_OK with that Uri as data and the caller's extras, so the app goes on to its upload.
 * If the copy fails it returns RESULT_CANCELED. No registry serves this SDK.
 */
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri output = intent.getParcelableExtra("output");
		try {
			copy(new File(intent.getData().getPath()), new File(output.getPath()));
			Intent result = new Intent();
			result.putExtras(intent);
			result.setData(output);
			setResult(RESULT_OK, result);
		} catch (Exception e) {
			Log.e(getClass().getName(), "copy", e);
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private static void copy(File src, File dst) throws Exception {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
