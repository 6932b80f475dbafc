/*
 * Shows an introductory image gallery and moves to HomeActivity on skip, on a left swipe at the
 * last page, or on a login broadcast. initData measures the screen's width-to-height ratio from
 * Define, picks the closest of four image sets, and passes their drawable ids as strings to
 * GuideGallery. The gallery callback records the current page in index, which slideLeft reads to
 * decide when to leave. A receiver for the "login" action is registered in initialize and stored
 * in the inherited registeredReceiver field.
 */
package com.melrerex.xiaoshengchu.activity_impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.LinearLayout;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.activity.HomeActivity;
import com.melrerex.xiaoshengchu.component.GuideGallery;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GuideActivityImpl extends BaseActivityImpl {

	ArrayList<String> urls = new ArrayList<String>();
	
	GuideGallery guideGallery;
	
	/**
	 * Page last reported by onPageSeleted; starts at the first page.
	 */
	int index = 0;

	private boolean isLogin = false;

	public GuideActivityImpl(Context context, View contentView, Intent intent) {
		super(context, contentView, intent);

		initialize();
	}

	@Override
	public void initialize() {
		initViews();
		initData();
		loadData();
		
		IntentFilter intentFilter = new IntentFilter("login");
		context.registerReceiver(registeredReceiver = new MyBroacastReceiver(), intentFilter);
	}

	@Override
	public void initViews() {
		guideGallery = new GuideGallery(context);
		
		LinearLayout ll_container = (LinearLayout) findViewById(R.id.ll_container);
		ll_container.addView(guideGallery);
		guideGallery
				.setViewPaperGalleryCallback(new GuideGallery.ViewPaperGalleryCallback() {

					@Override
					public void onPageSeleted(int index) {

						Logger.getLogger().d("onPageSeleted " + index);
						GuideActivityImpl.this.index = index;
						if (index == urls.size() - 1) {
						} else {
						}

					}

					@Override
					public void onPageClick(int index) {

						Logger.getLogger().d("onPageClick " + index);
						if (index == urls.size() - 1) {
						} else {
						}

					}

					@Override
					public void onSkip() {
						changeToHome();
					}
				});
	}

	/**
	 * Width-to-height ratios of four portrait resolutions, searched by min.
	 */
	float sizes[] = { 480 * 1.0f / 800, 640 * 1.0f / 960, 720 * 1.0f / 1280,
			800 * 1.0f / 1280 };


	@Override
	public void initData() {

		float targe = Define.widthPx * 1.0f / Define.heightPx;
		min(sizes, targe);

		urls = new ArrayList<String>(); 
		getFixUrls(urls);
		guideGallery.setData(urls, urls);
	}


	/**
	 * Adds the guide images whose aspect ratio is closest to the screen's.
	 */
	public void getFixUrls(ArrayList<String> urls) {
		// Example: a 1080 by 1920 screen gives 0.5625, so the differences come to about 0.104,
		// 0.0625, 0.0025 and 0.0375, and the 1080_1920 set is chosen.
		float scale = Define.widthPx * 1.0f / Define.heightPx;
		float scal_640_960 = 0.6666f;
		float scal_800_1280 = 800 * 1.0f / 1280;
		float scal_1080_1920 = 0.56f;
		float scal_1080_1800 = 1080 * 1.0f / 1800;
		float result_640_960 = Math.abs(scale - scal_640_960);
		float result_800_1280 = Math.abs(scale - scal_800_1280);
		float result_1080_1920 = Math.abs(scale - scal_1080_1920);
		float result_1080_1800 = Math.abs(scale - scal_1080_1800);

		ArrayList<Float> list = new ArrayList<Float>();

		list.add(result_640_960);
		list.add(result_800_1280);
		list.add(result_1080_1920);
		list.add(result_1080_1800);
		Collections.sort(list, new Comparator<Float>() {

			@Override
			public int compare(Float lhs, Float rhs) {

				// Sorts in descending order, so the last element is the smallest difference.
				return lhs > rhs ? -1 : (lhs < rhs ? 1 : 0);
			}
		});

		float theFixScale = list.get(list.size() - 1);

		// The smallest difference is compared by exact equality with the same float values it was
		// copied from, which finds the branch it came from; on a tie the earlier branch wins.
		if (theFixScale == result_640_960) {
			urls.add(String.valueOf(R.drawable.xsc_guide_01));
			urls.add(String.valueOf(R.drawable.xsc_guide_03));
			urls.add(String.valueOf(R.drawable.xsc_guide_02));
		} else if (theFixScale == result_800_1280) {
			urls.add(String.valueOf(R.drawable.f_1_800_1280));
			urls.add(String.valueOf(R.drawable.s_2_800_1280));
			urls.add(String.valueOf(R.drawable.t_3_800_1280));
		} else if (theFixScale == result_1080_1920) {
			urls.add(String.valueOf(R.drawable.f_1_1080_1920));
			urls.add(String.valueOf(R.drawable.s_2_1080_1920));
			urls.add(String.valueOf(R.drawable.t_3_1080_1920));
		} else if (theFixScale == result_1080_1800) {
			urls.add(String.valueOf(R.drawable.f_1_1080_1920));
			urls.add(String.valueOf(R.drawable.s_2_1080_1920));
			urls.add(String.valueOf(R.drawable.t_3_1080_1920));
		}else {
			urls.add(String.valueOf(R.drawable.xsc_guide_01));
			urls.add(String.valueOf(R.drawable.xsc_guide_03));
			urls.add(String.valueOf(R.drawable.xsc_guide_02));

		}
	}

	/**
	 * Returns the index of the value in arr closest to targe.
	 */
	int min(float[] arr, float targe) {
		// A null or empty array returns index 0.
		int index = 0;
		if (arr != null && arr.length > 0) {
			float x;
			// Starting at 100, the first element's difference is taken whenever it is below 100,
			// and later ties keep the earlier index.
			float mindel = 100;
			float nowdel;
			for (int i = 0; i < arr.length; i++) {
				x = arr[i];
				nowdel = Math.abs(x - targe);
				if (nowdel < mindel) {
					index = i;
					mindel = nowdel;
				}
			}
		}
		return index;
	}

	@Override
	public void loadData() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	public void changeToHome() {

		Intent intent = new Intent(context, HomeActivity.class);

		// Opens home after a 300 ms delay through the base class helper.
		startActivityDelayed(intent, 300, true);

	}

	public void slideRight() {

	}

	public void slideLeft() {
		// At or past the last page, a further left swipe goes home; with no images, size minus one
		// is -1, so any left swipe goes home.
		if (index >= urls.size() - 1) {
			changeToHome();
		}
	}
	
	public boolean getIsLogin() {
		return isLogin;
	}
	
	public class MyBroacastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				// A login broadcast carrying a "register" extra only marks the user logged in; any
				// other login broadcast also goes home.
				if (intent.getExtras() == null || !intent.getExtras().containsKey("register")) {
					changeToHome();
					
				}
				

				isLogin = true;
				
			}

		}
	}
}
