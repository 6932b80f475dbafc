package com.melrerex.xiaoshengchu.util;

import java.util.regex.Pattern;

public class StringUtil {

	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	public static boolean emailFormat(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/** The part after the last '/', so a path or URL gives its file name; null gives "". */
	public static String getNamePart(String path) {
		if (path == null) {
			return "";
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static boolean isAllWhiteSpace(String text) {
		return text == null || text.trim().length() == 0;
	}
}
