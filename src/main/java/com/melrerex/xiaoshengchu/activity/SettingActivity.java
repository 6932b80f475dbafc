package com.melrerex.xiaoshengchu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.melrerex.xiaoshengchu.activity_impl.SettingActivityImpl;
import com.melrerex.xiaoshengchu.view.SettingView;

public class SettingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = new SettingView(this);
		setContentView(view);
		baseActivityImpl = new SettingActivityImpl(this, view, getIntent());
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
		((SettingActivityImpl) baseActivityImpl).onActivityResult(requestCode, resultCode, data);
	}
}
