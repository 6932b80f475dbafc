package com.melrerex.xiaoshengchu.component;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.logger.Logger;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

/**
 * Tab strip built from a TabPageIndicator bound to a ViewPager that is never added to the layout.
 * It only supplies titles and reports the selected tab.
 */
public class MyIndicator extends LinearLayout {

	ViewPager titlePager;
	TabPageIndicator indicator;
	ArrayList<String> titles = new ArrayList<String>();

	Context context;

	public MyIndicator(Context context) {
		super(context);
		this.context = context;
		initialize();
	}

	public MyIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize();
	}

	public void initialize() {

		View view = LayoutInflater.from(context).inflate(R.layout.my_indicator,
				null);
		addView(view);
		initViews();
	}

	public void initViews() {
		// Exists only to give the indicator a count and titles.
		titlePager = new ViewPager(context);
		indicator = (TabPageIndicator) findViewById(R.id.indicator);

		// Font size is 9 dp in pixels, cut to 2/3 above density 2.0. For example, density 3.0
		// gives 27 px cut to 18 px, and density 2.0 stays at 18 px.
		float PROPORTION_MARGIN_PAGER = 2.0f / 3.0f;
		int fontSize = (int) (9 * Define.DENSITY);// 字体大小
		if (Define.DENSITY > 2.0f) {
			fontSize = (int) (9 * Define.DENSITY * PROPORTION_MARGIN_PAGER);
		}
		// Tab width and margin are scaled from a 320 dp wide screen. For example, 1080 px at
		// density 3 gives a 120 px tag scaled to 135 px, and a 15 px half margin scaled to 16 px.
		float px_tag = 40 * Define.DENSITY;
		float px_margin = 10 * Define.DENSITY;
		px_margin = (float) (px_margin / 2.0);
		indicator.setCustomStyle(R.drawable.custom_tab_indicator,
				R.style.CustomTabPageIndicator_Text, context.getResources()
						.getColor(R.color.news_color),
				context.getResources().getColor(R.color.normal),
				fontSize,
				(int) ((Define.widthPx * px_tag) / (Define.DENSITY * 320)),
				(int) (30 * Define.DENSITY), Gravity.CENTER,
				(int) ((Define.widthPx * px_margin) / (Define.DENSITY * 320)));

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				Logger.getLogger().d("position:" + position);
				if (callback != null) {
					callback.onSelected(position);
				}
			}
		});
	}

	/**
	 * Applies the given style and rebuilds the tabs so existing ones pick it up.
	 */
	public void setCustomStyle(int textBackground, int textAppearance, int textColor, int textColorNormal, 
			int textSize, int textWidth, int textHeight, int textGravity, int margin) {
		indicator.setCustomStyle(textBackground,textAppearance,textColor,textColorNormal,textSize,
				textWidth,textHeight,textGravity,margin);
		indicator.notifyDataSetChanged();
	}
	
	/**
	 * Six or more titles keep the fixed tab width. Fewer titles spread the tabs across the screen.
	 * Null or empty titles skip styling but still reach loadData().
	 */
	public void setData(ArrayList<String> titles) {
		this.titles = titles;
		float PROPORTION_MARGIN_PAGER = 2.0f / 3.0f;
		int fontSize = (int) (9 * Define.DENSITY);// 字体大小
		if (Define.DENSITY > 2.0f) {
			fontSize = (int) (9 * Define.DENSITY * PROPORTION_MARGIN_PAGER);
		}
		float px_tag = 40 * Define.DENSITY;
		float px_margin = 10 * Define.DENSITY;
		px_margin = (float) (px_margin / 2.0);
		if (this.titles != null && this.titles.size() > 0) {
			if (this.titles.size() >= 6) {
				// The GAOKAO target uses news_color2 for the selected tab, and other targets use
				// news_color.
				if (Define.PROJECT_TARGET.equals(Define.GAOKAO)) {
					indicator
							.setCustomStyle(
									R.drawable.custom_tab_indicator,
									R.style.CustomTabPageIndicator_Text,
									context.getResources().getColor(
											R.color.news_color2),
									context.getResources().getColor(
											R.color.normal),
									fontSize,
									(int) ((Define.widthPx * px_tag) / (Define.DENSITY * 320)),
									(int) (30 * Define.DENSITY),
									Gravity.CENTER,
									(int) ((Define.widthPx * px_margin) / (Define.DENSITY * 320)));
				} else {
					indicator
							.setCustomStyle(
									R.drawable.custom_tab_indicator,
									R.style.CustomTabPageIndicator_Text,
									context.getResources().getColor(
											R.color.news_color),
									context.getResources().getColor(
											R.color.normal),
									fontSize,
									(int) ((Define.widthPx * px_tag) / (Define.DENSITY * 320)),
									(int) (30 * Define.DENSITY),
									Gravity.CENTER,
									(int) ((Define.widthPx * px_margin) / (Define.DENSITY * 320)));
				}
			} else {
				// Fewer tabs: spread them over the full width
				px_tag = (int) ((Define.widthPx * px_tag) / (Define.DENSITY * 320));
				// Screen width minus a 20 dp edge and all tabs, shared per tab and halved per
				// side. size is at least 1 here. For example, 1080 px, density 3 and 4 tabs give
				// (1080 - 60 - 540) / 4 / 2 = 60.
				px_margin = (float) ((Define.widthPx - 20 * Define.DENSITY - titles
						.size() * px_tag) / (titles.size() * 1.0));
				px_margin = (float) (px_margin / 2.0);
				if (Define.PROJECT_TARGET.equals(Define.GAOKAO)) {
					indicator
							.setCustomStyle(
									R.drawable.custom_tab_indicator,
									R.style.CustomTabPageIndicator_Text,
									context.getResources().getColor(
											R.color.news_color2),
									context.getResources().getColor(
											R.color.normal),
									fontSize,
									(int) px_tag,
									(int) (30 * Define.DENSITY),
									Gravity.CENTER,
									(int) px_margin);
				} else {
					indicator
							.setCustomStyle(
									R.drawable.custom_tab_indicator,
									R.style.CustomTabPageIndicator_Text,
									context.getResources().getColor(
											R.color.news_color),
									context.getResources().getColor(
											R.color.normal),
									fontSize,
									(int) px_tag,
									(int) (30 * Define.DENSITY),
									Gravity.CENTER,
									(int) px_margin);
				}
			}
		}
		loadData();
	}

	/**
	 * A new adapter and a re-bind make the indicator rebuild its tabs from the current titles.
	 */
	public void loadData() {
		titlePager.setAdapter(new TitleAdapter());
		indicator.setViewPager(titlePager);
		indicator.notifyDataSetChanged();
	}

	// Only supplies page titles to the indicator; no pages are created
	class TitleAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return titles == null ? 0 : titles.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// No page objects ever exist: instantiateItem returns null and nothing matches.
			return false;
		}

		public int getItemPosition(Object object) {

			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(View container, int position) {
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index within the title list.
			return titles.get(position % titles.size());
		}
	}

	public MyIndicatorCallback getCallback() {
		return callback;
	}

	public void setCallback(MyIndicatorCallback callback) {
		this.callback = callback;
	}

	MyIndicatorCallback callback;

	public interface MyIndicatorCallback {
		void onSelected(int position);
	}
}
