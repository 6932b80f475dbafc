package com.melrerex.xiaoshengchu.activity;

import android.os.Bundle;
import android.view.Window;

import com.melrerex.xiaoshengchu.activity_impl.LoginActivityImpl;
import com.melrerex.xiaoshengchu.view.LoginView;

public class LoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = new LoginView(this);
		setContentView(view);
		baseActivityImpl = new LoginActivityImpl(this, view, getIntent());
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
