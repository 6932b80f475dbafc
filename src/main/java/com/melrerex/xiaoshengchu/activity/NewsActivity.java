package com.melrerex.xiaoshengchu.activity;

import android.os.Bundle;
import android.view.Window;

import com.melrerex.xiaoshengchu.activity_impl.NewsActivityImpl;
import com.melrerex.xiaoshengchu.view.NewsView;

public class NewsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = new NewsView(this, getIntent());
		setContentView(view);
		baseActivityImpl = new NewsActivityImpl(this, view, getIntent());
	}

	@Override
	protected void onStart() {
		super.onStart();
		baseActivityImpl.onStart();
	}

	@Override
	protected void onStop() {
		baseActivityImpl.onStop();
		super.onStop();
	}
}
