package com.melrerex.xiaoshengchu.view;

import android.content.Context;
import android.widget.LinearLayout;

/** A screen's content: each subclass inflates its layout into this LinearLayout. */
public class BaseView extends LinearLayout {

	public BaseView(Context context) {
		super(context);
	}
}
