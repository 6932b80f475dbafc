package com.melrerex.xiaoshengchu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.melrerex.xiaoshengchu.activity_impl.ReadPaperActivityImpl;
import com.melrerex.xiaoshengchu.view.ReadPaperView;

public class ReadPaperActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = new ReadPaperView(this);
		setContentView(view);
		baseActivityImpl = new ReadPaperActivityImpl(this, view, getIntent());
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		((ReadPaperActivityImpl) baseActivityImpl).onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		((ReadPaperActivityImpl) baseActivityImpl).onNewIntent(intent);
	}
}
