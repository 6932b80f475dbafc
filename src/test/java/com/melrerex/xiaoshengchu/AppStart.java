package com.melrerex.xiaoshengchu;

import android.app.Activity;
import android.content.Intent;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.activity.GuideActivity;
import com.melrerex.xiaoshengchu.activity.WelcomeActivity;
import com.melrerex.xiaoshengchu.photoview.HackyViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): the stub server, then a launcher entry (-Dstart=WelcomeActivity, or
 * QuestionActivity, WishActivity), each screen it reaches drawn to target/screens/. From the
 * splash it waits the splash out; from the guide it takes "跳过" to home.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Server.get();
		String entry = System.getProperty("start", "WelcomeActivity");
		Class<?> screen = Class.forName("com.melrerex.xiaoshengchu.activity." + entry);
		Activity activity = Screens.start(screen.asSubclass(Activity.class), new Intent());
		Screens.idle(300);
		Screens.shot(activity, "1-" + entry);
		if (activity instanceof WelcomeActivity) {
			Screens.idle(1500);
			activity = Screens.follow();
			Screens.shot(activity, "2-" + activity.getClass().getSimpleName());
			if (activity instanceof GuideActivity) {
				HackyViewPager pages = (HackyViewPager) activity.findViewById(R.id.viewPager);
				pages.setCurrentItem(pages.getAdapter().getCount() - 1);
				Screens.idle(1000);
				Screens.shot(activity, "2-GuideActivity-last");
				Screens.click(Screens.withText(activity, "跳过"));
				Screens.idle(500);
				activity = Screens.follow();
				Screens.idle(300);
				Screens.shot(activity, "3-" + activity.getClass().getSimpleName());
			}
		}
		System.out.println("screens drawn to target/screens/");
	}
}
