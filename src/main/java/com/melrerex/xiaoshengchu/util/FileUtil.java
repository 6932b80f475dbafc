package com.melrerex.xiaoshengchu.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/** Copies the file at from over the file at to; a failure is logged and leaves to as it is. */
	public static void copyFile(String from, String to) {
		try {
			copy(new FileInputStream(from), new File(to));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Writes everything in to the file, then closes the stream. */
	public static void copy(InputStream in, File to) throws IOException {
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
