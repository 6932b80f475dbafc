package com.melrerex.xiaoshengchu.component;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.activity.LoginActivity;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.photoview.HackyViewPager;

import java.util.ArrayList;

/**
 * Guide pager of full-width images with one indicator dot per page. The third page holds the login
 * and skip buttons.
 */
public class GuideGallery extends LinearLayout {

	HackyViewPager viewPager;
	View group;
	ImageView imageView;
	ImageView[] imageViews;
	private int currentPage = 0;
	ArrayList<String> list;
	ArrayList<String> list2;
	View main;

	Context context;

	public GuideGallery(Context context) {
		super(context);
		this.context = context;
		addView(LayoutInflater.from(context).inflate(
				R.layout.view_paper_gallery, null), new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		initialize();
	}

	public GuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		addView(LayoutInflater.from(context).inflate(
				R.layout.view_paper_gallery, null), new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		initialize();
	}

	private void initialize() {

		group = findViewById(R.id.viewGroup);
		// Dots stay hidden until setIndexVisible(true).
		group.setVisibility(View.INVISIBLE);

		viewPager = (HackyViewPager) findViewById(R.id.viewPager);
		// 15 dp gap between pages. One page on each side of the current one is kept.
		viewPager.setPageMargin((int)(15 * Define.DENSITY));
		viewPager.setPageMarginDrawable(R.drawable.page_margin2);
		viewPager.setOffscreenPageLimit(1); 
		

	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		viewPager.setCurrentItem(item, smoothScroll);
	}

	/**
	 * Entries of list are read as drawable resource ids. list2 is only checked for emptiness and
	 * stored. If either is null or empty, both become empty, giving no pages and no dots.
	 */
	@SuppressWarnings("deprecation")
	public void setData(ArrayList<String> list, ArrayList<String> list2) {
		((ViewGroup) group).removeAllViews();
		viewPager.removeAllViews();
		((ViewGroup) group).removeAllViews();
		viewPager.removeAllViews();
		currentPage = 0;
		
		if (list == null || list2 == null || list.size() < 1 || list2.size() < 1) {
			list = new ArrayList<String>();
			list2 = new ArrayList<String>();
		}
		
		
		
		this.list = list;
		this.list2 = list2;
		imageViews = new ImageView[list.size()];
		
		// One page indicator dot per page; the first one starts highlighted
		for (int i = 0; i < list.size(); i++) {
			imageView = new ImageView(context);
			// 8 dp square dot with 2 dp on every side, so each dot takes 12 dp of the row.
			imageView.setLayoutParams(new LayoutParams((int) (8 * Define.DENSITY), (int)(8 * Define.DENSITY)));
			LayoutParams lParams = (LayoutParams) imageView.getLayoutParams();
			lParams.setMargins((int) (2 * Define.DENSITY), (int) (2 * Define.DENSITY), (int) (2 * Define.DENSITY), (int) (2 * Define.DENSITY));
			imageViews[i] = imageView;
			if (i == 0)
				imageViews[i].setBackgroundResource(R.drawable.guide_dot_white2);
			else
				imageViews[i].setBackgroundResource(R.drawable.guide_dot_black2);
			((ViewGroup) group).addView(imageView);
		}

		// A new adapter on every call, so earlier pages are not reused.
		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(new MyListener());
		viewPager.setCurrentItem(0);

	}

	public void setIndexVisible(boolean visible) {
		if (visible) {
			group.setVisibility(View.VISIBLE);
		} else {
			group.setVisibility(View.INVISIBLE);
		}
	}

	class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public int getItemPosition(Object object) {

			return super.getItemPosition(object);
		}

		/**
		 * A page view that scrolls out of range leaves the pager; it is built again when needed.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewGroup) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {

			View view = LayoutInflater.from(context).inflate(R.layout.guide_02,
					null);
			// Positions 0 and 1 hide the bottom bar. Positions above 2 keep whatever the layout
			// sets.
			if (position == 0) {
				LinearLayout ll_bottom = (LinearLayout) view
						.findViewById(R.id.ll_bottom);
				ll_bottom.setVisibility(View.INVISIBLE);
			} else if (position == 1) {
				LinearLayout ll_bottom = (LinearLayout) view
						.findViewById(R.id.ll_bottom);
				ll_bottom.setVisibility(View.INVISIBLE);
			} else if (position == 2) {
				// Last page shows the login and skip buttons
				LinearLayout ll_bottom = (LinearLayout) view
						.findViewById(R.id.ll_bottom);
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ll_bottom
						.getLayoutParams();
				// One eighth of the screen height, e.g. 1920 px gives 240 px.
				layoutParams.bottomMargin = Define.heightPx / 8 * 1;
				Button bt_login = (Button) view.findViewById(R.id.bt_login);
				bt_login.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, LoginActivity.class);
						// Lets LoginActivity know it was opened from the guide.
						intent.putExtra("isFromGuideActivity", true);
						context.startActivity(intent);
					}
				});
				Button bt_skip = (Button) view.findViewById(R.id.bt_skip);
				bt_skip.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (callback != null) {
							callback.onSkip();
						}
					}
				});
			}
			final int index = position;
			
			ImageView photoView = (ImageView) view
					.findViewById(R.id.iv_page);
			// Image is as wide as the screen in pixels and stretched by FIT_XY, ignoring its
			// aspect ratio.
			photoView.setLayoutParams(new FrameLayout.LayoutParams(Define.widthPx, LayoutParams.MATCH_PARENT));
			photoView.setScaleType(ImageView.ScaleType.FIT_XY);

			// Each entry must be a decimal integer string, or Integer.valueOf throws
			// NumberFormatException.
			photoView.setImageResource(Integer.valueOf(list.get(position)));
			// Only added when not already attached, since a view can have one parent.
			if (view.getParent() == null)
				((ViewPager) container).addView(view);

			// Clicks on the image and on the page root both report the same page position.
			photoView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (callback != null) {
						callback.onPageClick(index);
					}
				}
			});
			
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (callback != null) {
						callback.onPageClick(index);
					}
				}
			});

			return view;
			

		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state across restores.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

		@Override
		public void finishUpdate(View container) {

		}

	}

	class MyListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// pageIndex stays within 0..size-1. The callback still receives the raw position.
			int pageIndex = position % list.size();
			for (int i = 0; i < imageViews.length; i++) {
				// Done on every pass, so after the loop only dot pageIndex is white and all others
				// are black.
				imageViews[pageIndex].setBackgroundResource(R.drawable.guide_dot_white2);
				if (pageIndex != i) {
					imageViews[i]
							.setBackgroundResource(R.drawable.guide_dot_black2);
				}
			}
			if (callback != null) {
				callback.onPageSeleted(position);
			}

			currentPage = pageIndex;
		}
	}

	public interface ViewPaperGalleryCallback {

		void onPageClick(int position);

		void onPageSeleted(int position);

		void onSkip();
	}

	ViewPaperGalleryCallback callback;

	public void setViewPaperGalleryCallback(ViewPaperGalleryCallback callback) {
		this.callback = callback;
	}

}
