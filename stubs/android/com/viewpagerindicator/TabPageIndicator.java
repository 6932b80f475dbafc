/*
 * Replacement for ViewPagerIndicator's TabPageIndicator (stubs/android): that library is served
 * only as an apklib, and the app calls a setCustomStyle it lacks. A row of tabs, one per page
 * title of the ViewPager's adapter; a tap selects the tab and reports it to the listener.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabPageIndicator extends HorizontalScrollView {

	private final LinearLayout tabs;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int selected;
	private int textBackground, textAppearance, textColor, textColorNormal, textSize, textWidth,
			textHeight, textGravity, margin;

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabs = new LinearLayout(context);
		addView(tabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	/** The selected tab's text colour is textColor, the others' textColorNormal; sizes in pixels. */
	public void setCustomStyle(int textBackground, int textAppearance, int textColor, int textColorNormal,
			int textSize, int textWidth, int textHeight, int textGravity, int margin) {
		this.textBackground = textBackground;
		this.textAppearance = textAppearance;
		this.textColor = textColor;
		this.textColorNormal = textColorNormal;
		this.textSize = textSize;
		this.textWidth = textWidth;
		this.textHeight = textHeight;
		this.textGravity = textGravity;
		this.margin = margin;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		selected = 0;
	}

	/** Rebuilds the tabs from the adapter's page titles, in the current style. */
	public void notifyDataSetChanged() {
		tabs.removeAllViews();
		PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			final int index = i;
			TextView tab = new TextView(getContext());
			if (textAppearance != 0) {
				tab.setTextAppearance(getContext(), textAppearance);
			}
			if (textBackground != 0) {
				tab.setBackgroundResource(textBackground);
			}
			if (textSize > 0) {
				tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}
			tab.setGravity(textGravity);
			tab.setText(adapter.getPageTitle(i));
			tab.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					select(index);
					if (listener != null) {
						listener.onPageSelected(index);
					}
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					textWidth > 0 ? textWidth : LayoutParams.WRAP_CONTENT,
					textHeight > 0 ? textHeight : LayoutParams.MATCH_PARENT);
			params.setMargins(margin, 0, margin, 0);
			tabs.addView(tab, params);
		}
		select(Math.min(selected, Math.max(0, tabs.getChildCount() - 1)));
	}

	private void select(int index) {
		selected = index;
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TextView tab = (TextView) tabs.getChildAt(i);
			tab.setSelected(i == index);
			tab.setTextColor(i == index ? textColor : textColorNormal);
		}
	}
}
