package com.melrerex.xiaoshengchu.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ViewImage {

	/**
	 * Downloads the image at url into a file in dir named after the URL; null when the server
	 * does not answer 200. Blocks, so callers run it off the main thread.
	 */
	public static File getImageFromBuffer(String url, File dir) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			File file = new File(dir, "image_" + Integer.toHexString(url.hashCode()));
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return file;
		} finally {
			connection.disconnect();
		}
	}
}
