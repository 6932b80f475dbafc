package com.melrerex.xiaoshengchu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.melrerex.xiaoshengchu.activity_impl.PapersActivityImpl;
import com.melrerex.xiaoshengchu.view.PapersView;

public class PapersActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = new PapersView(this);
		setContentView(view);
		baseActivityImpl = new PapersActivityImpl(this, view, getIntent());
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
		((PapersActivityImpl) baseActivityImpl).onActivityResult(requestCode, resultCode, data);
	}
}
