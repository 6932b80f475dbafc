package com.melrerex.xiaoshengchu.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting (robolectric.properties): lets TabHost run its own code, as on a device, in place of
 * Robolectric's stand-in, which adds no tab indicators and starts no tab screens.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** The tab specs run their own code too. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
