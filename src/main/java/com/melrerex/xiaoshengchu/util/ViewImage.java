package com.melrerex.xiaoshengchu.util;

import java.io.File;
import java.io.IOException;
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
			FileUtil.copy(connection.getInputStream(), file);
			return file;
		} finally {
			connection.disconnect();
		}
	}
}
