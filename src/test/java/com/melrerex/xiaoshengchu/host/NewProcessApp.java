package com.melrerex.xiaoshengchu.host;

import com.melrerex.xiaoshengchu.MSApp;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Host setting (robolectric.properties): each test's application starts as in a new process, where
 * the image loader, a per-process singleton, is not yet set up; Robolectric keeps it from the test
 * before, with that test's picture folder.
 */
public class NewProcessApp extends MSApp {

	@Override
	public void onCreate() {
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		super.onCreate();
	}
}
