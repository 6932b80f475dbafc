package com.melrerex.xiaoshengchu.logger;

import android.util.Log;

import com.melrerex.xiaoshengchu.define.Define;

public class Logger {

	private static final Logger logger = new Logger();

	public static Logger getLogger() {
		return logger;
	}

	public void d(String msg) {
		if (Define.DEBUG_LOG) {
			Log.d(Define.LOG_TAG, msg);
		}
	}

	public void e(String msg) {
		if (Define.DEBUG_LOG) {
			Log.e(Define.LOG_TAG, msg);
		}
	}
}
