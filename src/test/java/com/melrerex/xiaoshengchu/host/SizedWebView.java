package com.melrerex.xiaoshengchu.host;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host setting (robolectric.properties): a WebView takes the size its layout gives it, as on a
 * device; Robolectric's WebView engine leaves it 0 x 0, so a screenshot of a page would be empty.
 */
@Implements(WebView.class)
public class SizedWebView extends ShadowWebView {

	@RealObject
	private WebView webView;

	@Implementation
	protected void onMeasure(int widthSpec, int heightSpec) {
		Shadow.directlyOn(webView, View.class, "onMeasure", ClassParameter.from(int.class, widthSpec),
				ClassParameter.from(int.class, heightSpec));
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return Shadow.directlyOn(webView, View.class, "setFrame", ClassParameter.from(int.class, left),
				ClassParameter.from(int.class, top), ClassParameter.from(int.class, right),
				ClassParameter.from(int.class, bottom));
	}
}
