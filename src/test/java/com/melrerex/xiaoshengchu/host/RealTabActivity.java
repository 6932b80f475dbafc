package com.melrerex.xiaoshengchu.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host setting (robolectric.properties): TabActivity runs its own code, as RealTabHost. */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivity {
}
