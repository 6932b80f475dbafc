package com.melrerex.xiaoshengchu.activity;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;

import com.melrerex.xiaoshengchu.activity_impl.GuideActivityImpl;
import com.melrerex.xiaoshengchu.view.GuideView;

public class GuideActivity extends BaseActivity {

	/** A swipe to the left; on the last page it leads home (GuideActivityImpl.slideLeft). */
	private GestureDetector swipes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = new GuideView(this);
		setContentView(view);
		baseActivityImpl = new GuideActivityImpl(this, view, getIntent());
		swipes = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (velocityX < 0 && Math.abs(velocityX) > Math.abs(velocityY)) {
					((GuideActivityImpl) baseActivityImpl).slideLeft();
				}
				return false;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		swipes.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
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
