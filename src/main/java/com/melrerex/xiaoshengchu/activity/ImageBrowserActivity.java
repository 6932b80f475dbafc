/*
 * Full-screen viewer that loads the image named by the intent's "url" extra into a zoomable
 * PhotoView with Universal Image Loader, and closes on any tap.
 */
package com.melrerex.xiaoshengchu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.photoview.PhotoView;
import com.melrerex.xiaoshengchu.photoview.PhotoViewAttacher;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageBrowserActivity extends BaseActivity{
	private LinearLayout ll_whole;
	private PhotoView pt_image;
	private String url;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a field because initUrl reads it later.
		intent=getIntent();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_browser);
		init();
		// init must run first, since url stays null until initUrl sets it.
		loadURL(url);
	}
		
	private void init(){
		initView();
		initUrl();
	}
	private void initUrl(){
		url=intent.getStringExtra("url");
	}
	private void initView() {

		pt_image = (PhotoView) findViewById(R.id.pt_image);
		ll_whole=(LinearLayout) findViewById(R.id.ll_whole);
		// A tap on the background, a click on the view and a tap on the photo each finish the
		// screen.
		ll_whole.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageBrowserActivity.this.finish();
			}
		});
		pt_image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageBrowserActivity.this.finish();
			}
		});
		pt_image.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
			
			@Override
			public void onPhotoTap(View view, float x, float y) {
				
				ImageBrowserActivity.this.finish();
			}
		});
	}

	private void loadURL(final String url) {
		// Goes through the shared ImageLoader instance, which fills pt_image once the image is
		// loaded.
		ImageLoader.getInstance().displayImage(url,pt_image);

	}
}
