package com.elbedor.android.lib.common.helpers;

import android.os.StatFs;

import java.io.File;

public final class FileHelper {

	private FileHelper() {
	}

	/** @throws IllegalArgumentException when the file system of file cannot be stat'ed */
	public static long getFilesystemAvailableBytes(File file) {
		return new StatFs(file.getAbsolutePath()).getAvailableBytes();
	}

	/** Deletes a file, or a directory with all it holds. */
	public static boolean delete(File file) {
		// listFiles gives null for a plain file or an unreadable directory. The result is only
		// that of the last delete, which fails while a child remains.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
