/*
 * Shows a swipeable pager of images loaded by URL, with a row of dot indicators. setData rebuilds
 * the dots and installs a new adapter for the given URL list. The adapter inflates one zoomable
 * page per URL and recycles each page's bitmap when the page is destroyed. The page-change
 * listener moves the white dot and tracks currentPage. Page selections and taps go to a
 * ViewPaperGalleryCallback, and the dot row stays hidden until setIndexVisible(true).
 */
package com.melrerex.xiaoshengchu.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.photoview.HackyViewPager;
import com.melrerex.xiaoshengchu.photoview.PhotoView;
import com.melrerex.xiaoshengchu.photoview.PhotoViewAttacher;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ViewPaperGallery extends LinearLayout
{
	HackyViewPager		viewPager;
	ArrayList<String>	list;
	ArrayList<String>	list2;
	ImageView[]			imageViews;
	View				main;
	View				group;
	ImageView			imageView;
	Context				context;
	
	public ViewPaperGallery(Context context)
	{
		super(context);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View viewpaper = inflater.inflate(R.layout.view_paper_gallery, null);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addView(viewpaper, params);
		initialize();
	}
	
	public ViewPaperGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View viewpaper = inflater.inflate(R.layout.view_paper_gallery, null);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addView(viewpaper, params);
		initialize();
	}
	
	private void initialize()
	{
		group = findViewById(R.id.viewGroup);
		viewPager = (HackyViewPager) findViewById(R.id.viewPager);
		viewPager.setPageMargin((int) (10 * Define.DENSITY));
		viewPager.setPageMarginDrawable(R.drawable.page_margin);
		// Keeps one page on each side of the current one alive; pages further away go through
		// destroyItem.
		viewPager.setOffscreenPageLimit(1);
		group.setVisibility(INVISIBLE);
	}
	
	public void setCurrentItem(int item, boolean smoothScroll)
	{
		viewPager.setCurrentItem(item, smoothScroll);
	}
	
	public void setData(ArrayList<String> list, ArrayList<String> list2)
	{
		
		((ViewGroup) group).removeAllViews();
		viewPager.removeAllViews();
		((ViewGroup) group).removeAllViews();
		viewPager.removeAllViews();
		currentPage = 0;
		
		// A null or empty list on either side turns both into empty lists, so the pager shows no
		// pages and no dots even if the other list had entries.
		if (list == null || list2 == null || list.size() < 1 || list2.size() < 1)
		{
			list = new ArrayList<String>();
			list2 = new ArrayList<String>();
		}
		
		this.list = list;
		this.list2 = list2;
		
		// One dot per URL, 8 by 8 scaled by Define.DENSITY with a margin of 2 on each side; the
		// first dot starts white to match page 0.
		imageViews = new ImageView[list.size()];
		for (int i = 0; i < list.size(); i++)
		{
			imageView = new ImageView(context);
			
			imageView.setLayoutParams(new LayoutParams((int) (8 * Define.DENSITY), (int) (8 * Define.DENSITY)));
			LayoutParams lParams = (LayoutParams) imageView.getLayoutParams();
			lParams.setMargins((int) (2 * Define.DENSITY), (int) (2 * Define.DENSITY),
					(int) (2 * Define.DENSITY), (int) (2 * Define.DENSITY));
			imageViews[i] = imageView;
			if (i == 0)
				imageViews[i].setBackgroundResource(R.drawable.guide_dot_white2);
			else
				imageViews[i].setBackgroundResource(R.drawable.guide_dot_black2);
			
			((ViewGroup) group).addView(imageView);
		}
		
		// A fresh adapter on each call makes the pager build its pages again from the new list.
		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(new MyListener());
		viewPager.setCurrentItem(0);
		
	}
	
	private int	currentPage	= 0;
	
	class MyAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return list.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
		
		@Override
		public int getItemPosition(Object object)
		{
			return super.getItemPosition(object);
		}
		
		@Override
		public void destroyItem(View container, int position, Object object)
		{
			View view = (View) object;
			
			if (view != null)
			{
				ImageView iv_page = (ImageView) view.findViewById(R.id.iv_page);
				if (iv_page != null)
				{
					// The page's bitmap is recycled before its view is removed; a page swiped back
					// into range is rebuilt by instantiateItem, which loads its URL again.
					BitmapDrawable drawable = (BitmapDrawable) iv_page.getDrawable();
					if (drawable != null)
					{
						Bitmap bitmap = drawable.getBitmap();
						if (bitmap != null && !bitmap.isRecycled())
						{
							((BitmapDrawable) iv_page.getDrawable()).getBitmap().recycle(); // 回收图片所占的内存
							System.gc(); // 提醒系统及时回收
						}
					}
				}
				((ViewPager) container).removeView(view);
			}
		}
		
		@Override
		public Object instantiateItem(View container, final int position)
		{
			View view = LayoutInflater.from(context).inflate(R.layout.image_page, null);
			// The page and its photo view both take the width Define.widthPx and the full height.
			view.setLayoutParams(new LinearLayout.LayoutParams(Define.widthPx, LayoutParams.FILL_PARENT));
			((LinearLayout.LayoutParams) view.getLayoutParams()).gravity = Gravity.CENTER;
			// Captured for the listeners below, so either a photo tap or a click on the page
			// reports this position to onPageClick.
			final int index = position;
			
			PhotoView photoView = (PhotoView) view.findViewById(R.id.iv_page);
			photoView.setLayoutParams(new LinearLayout.LayoutParams(Define.widthPx,
					LayoutParams.FILL_PARENT));
			photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			final String url = list.get(position);
			photoView.setTag(url);
			ImageLoader.getInstance().displayImage(url, photoView);
			// The page is added only when it has no parent yet, since a view cannot sit under two
			// parents.
			if (view.getParent() == null)
				((ViewPager) container).addView(view);
			
			photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener()
			{
				
				@Override
				public void onPhotoTap(View view, float x, float y)
				{
					if (callback != null)
					{
						callback.onPageClick(index);
					}
					
				}
			});
			
			view.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					if (callback != null)
					{
						callback.onPageClick(index);
					}
					
				}
			});
			
			return view;
			
		}
		
		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}
		
		@Override
		public Parcelable saveState()
		{
			// Returning null keeps no adapter state when the pager saves its state, and
			// restoreState ignores whatever it receives.
			return null;
		}
		
		@Override
		public void startUpdate(View container)
		{
		}
		
		@Override
		public void finishUpdate(View container)
		{
		}
		
	}
	
	class MyListener implements ViewPager.OnPageChangeListener
	{
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}
		
		@Override
		public void onPageSelected(int position)
		{
			
			// The adapter's positions already run below list.size(), so pageIndex equals position;
			// for example, with three images, selecting position 2 turns dot 2 white and dots 0
			// and 1 black.
			int pageIndex = position % list.size();
			for (int i = 0; i < imageViews.length; i++)
			{
				imageViews[pageIndex].setBackgroundResource(R.drawable.guide_dot_white2);
				if (pageIndex != i)
				{
					imageViews[i].setBackgroundResource(R.drawable.guide_dot_black2);
				}
			}
			// The callback receives the raw pager position.
			if (callback != null)
				callback.onPageSeleted(position);
			// currentPage tracks the selected page and is reset to 0 by setData.
			currentPage = pageIndex;
		}
		
		@Override
		public void onPageScrollStateChanged(int state)
		{
		}
	}
	
	public void setIndexVisible(boolean isVisible)
	{
		if (isVisible)
		group.setVisibility(VISIBLE);
		else
		group.setVisibility(INVISIBLE);
	}
	
	public interface ViewPaperGalleryCallback
	{
		public void onPageSeleted(int position);
		
		public void onPageClick(int position);
	}
	
	ViewPaperGalleryCallback	callback;
	
	public void setViewPaperGalleryCallback(ViewPaperGalleryCallback callback)
	{
		this.callback = callback;
		
	}
	
}
