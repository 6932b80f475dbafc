package com.melrerex.xiaoshengchu.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melrerex.gaokao.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

/**
 * Coin animation over a gold count: the coin rises from below the container to its centre while
 * fading in, then moves to the top while fading out.
 */
public class GoldDisplay extends LinearLayout {

	LinearLayout container;
	LinearLayout ll_coin_container;
	Button bt_goldcount;

	Context context;

	public GoldDisplay(Context context) {
		super(context);
		this.context = context;
		initialize();
	}

	public GoldDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initialize();
	}

	public void initialize() {

		View view = LayoutInflater.from(context).inflate(R.layout.gold, null);
		addView(view, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		initViews();

	}

	public void initViews() {
		container = (LinearLayout) findViewById(R.id.container);
		ll_coin_container = (LinearLayout) findViewById(R.id.ll_coin_container);
		bt_goldcount = (Button) findViewById(R.id.bt_goldcount);

		// The coin starts invisible, and reset() always leaves it at alpha 0.
		ViewHelper.setAlpha(ll_coin_container, 0.0f);


	}

	public void setGoldCount(String goldcount) {
		bt_goldcount.setText(goldcount);
	}

	/**
	 * reset() runs first, so each display starts below the container at alpha 0. Sizes come from
	 * getWidth()/getHeight(), so before layout every target is 0.
	 */
	void startDisplay() {
		reset();

		// Centres the coin, e.g. container 300x200 and coin 60x40 give (120, 80).
		int targetX = (container.getWidth() - ll_coin_container.getWidth()) / 2;
		int targetY = container.getHeight() / 2 - ll_coin_container.getHeight()
				/ 2;
		// ViewPropertyAnimator.animate returns the view's one animator, so these separate calls
		// build a single 500 ms animation.
		ViewPropertyAnimator.animate(ll_coin_container).setDuration(500);
		ViewPropertyAnimator.animate(ll_coin_container).alpha(1.0f);
				ViewPropertyAnimator.animate(ll_coin_container).x(targetX).y(targetY);

				// Once the coin reaches the centre, fade it out while moving it to the top
				ViewPropertyAnimator.animate(ll_coin_container).setListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
						
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						// Second leg keeps the same x and goes to y 0 over 500 ms. The listener is
						// swapped before alpha/x/y start this leg.
						int targetX = (container.getWidth() - ll_coin_container.getWidth()) / 2;
						int targetY =0;
						ViewPropertyAnimator.animate(ll_coin_container).setDuration(500);
						ViewPropertyAnimator.animate(ll_coin_container).setListener(new Animator.AnimatorListener() {
							
							@Override
							public void onAnimationStart(Animator animation) {
								
							}
							
							@Override
							public void onAnimationRepeat(Animator animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animator animation) {
								// The animator keeps its listener, so it is dropped before reset
								// animates again; otherwise each reset would end in another reset.
								ViewPropertyAnimator.animate(ll_coin_container).setListener(null);
								reset();
								
							}
							
							@Override
							public void onAnimationCancel(Animator animation) {
								
							}
						});
						ViewPropertyAnimator.animate(ll_coin_container).alpha(0.0f);
						ViewPropertyAnimator.animate(ll_coin_container).x(targetX).y(targetY);
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
						
					}
				});
	}

	
	/**
	 * delay is in milliseconds and is posted on this view's queue, so it can also be used to wait
	 * for layout.
	 */
	public void startDisplay(int delay) {
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				startDisplay();
			}
		}, delay);
	}

	/**
	 * Instant move (duration 0) to horizontal centre and y = container height, just below the
	 * visible area, at alpha 0.
	 */
	void reset() {
		int targetX = (container.getWidth() - ll_coin_container.getWidth()) / 2;
		int targetY =container.getHeight();
		ViewPropertyAnimator.animate(ll_coin_container).setDuration(0);
		ViewPropertyAnimator.animate(ll_coin_container).alpha(0.0f);
		ViewPropertyAnimator.animate(ll_coin_container).x(targetX).y(targetY);
	}
}
