package com.melrerex.xiaoshengchu.photoview;

import android.content.Context;
import android.util.AttributeSet;

/** The PhotoView library's zoomable image, with clearZoom to go back to the whole picture. */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void clearZoom() {
		setScale(getMinimumScale());
	}
}
