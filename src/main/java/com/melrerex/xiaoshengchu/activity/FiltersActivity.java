package com.melrerex.xiaoshengchu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.melrerex.xiaoshengchu.activity_impl.FiltersActivityImpl;
import com.melrerex.xiaoshengchu.view.FiltersView;

public class FiltersActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = new FiltersView(this);
		setContentView(view);
		baseActivityImpl = new FiltersActivityImpl(this, view, getIntent());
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
		((FiltersActivityImpl) baseActivityImpl).onActivityResult(requestCode, resultCode, data);
	}
}
