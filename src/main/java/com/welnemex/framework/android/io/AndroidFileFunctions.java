package com.welnemex.framework.android.io;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Text values kept in the app's private files, one file per name.
 */
public class AndroidFileFunctions {

	/**
	 * Writes value as UTF-8 to the app's private file name, replacing its contents.
	 */
	public static void setFileValue(String name, String value, Context context) throws IOException {
		FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			out.write(value.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	/**
	 * The UTF-8 contents of the app's private file name, or null when it cannot be read (for
	 * example, it does not exist).
	 */
	public static String getFileValue(String name, Context context) {
		try {
			FileInputStream in = context.openFileInput(name);
			try {
				ByteArrayOutputStream contents = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					contents.write(buffer, 0, n);
				}
				return new String(contents.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
