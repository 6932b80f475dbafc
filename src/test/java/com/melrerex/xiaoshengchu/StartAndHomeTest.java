/*
 * Robolectric tests for starting the app and for its home screen: the splash screen leads to the
 * guide on the first start and to home later, and going back during the splash opens nothing.
 * Screens unregister their broadcast receivers when closed, and home tiles ignore a second quick
 * tap. A logged-in home shows the user and today's gold and opens the grade picker, the exam, the
 * web pages and screens named by pushed notices. Each test gets the shared stub server first, and
 * afterwards lets replies land and closes the screens it left open.
 */
package com.melrerex.xiaoshengchu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.activity.AskWebviewActivity;
import com.melrerex.xiaoshengchu.activity.ContentActivity;
import com.melrerex.xiaoshengchu.activity.ExamActivity;
import com.melrerex.xiaoshengchu.activity.GuideActivity;
import com.melrerex.xiaoshengchu.activity.HomeActivity;
import com.melrerex.xiaoshengchu.activity.ListPickerActivity;
import com.melrerex.xiaoshengchu.activity.LoginActivity;
import com.melrerex.xiaoshengchu.activity.NewsActivity;
import com.melrerex.xiaoshengchu.activity.QuestionActivity;
import com.melrerex.xiaoshengchu.activity.QuestionDetailActivity;
import com.melrerex.xiaoshengchu.activity.QuestionWriteActivity;
import com.melrerex.xiaoshengchu.activity.RegisterExActivity;
import com.melrerex.xiaoshengchu.activity.SettingActivity;
import com.melrerex.xiaoshengchu.activity.TextQuestionsActivity;
import com.melrerex.xiaoshengchu.activity.WelcomeActivity;
import com.melrerex.xiaoshengchu.activity.WishActivity;
import com.melrerex.xiaoshengchu.activity.WishWriteActivity;
import com.melrerex.xiaoshengchu.model.News;
import com.melrerex.xiaoshengchu.model.Question;
import com.melrerex.xiaoshengchu.photoview.HackyViewPager;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {

	/**
	 * Starts the shared stub server on port 80 once; later tests reuse it.
	 */
	@Before
	public void startServer() throws Exception {
		Server.get();
	}

	/**
	 * Lets replies in flight land and closes open screens, so nothing spills into the next test.
	 */
	@After
	public void letRepliesLand() throws Exception {
		Server.awaitReplies();
	}

	/**
	 * Each call takes one intent off the application's queue of started screens, so a null
	 * afterwards means no further screen was started.
	 */
	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Keeps only the part after the last dot, e.g. ".activity.HomeActivity" becomes
	 * "HomeActivity"; null when no screen was started.
	 */
	static String nextScreen() {
		Intent next = next();
		return next == null ? null : next.getComponent().getShortClassName().replaceAll(".*\\.", "");
	}

	@Test
	public void firstStartShowsTheGuideThenHomeAndLaterStartsGoHome() throws Exception {
		Activity splash = Screens.start(WelcomeActivity.class, new Intent());
		// After 850 ms of looper time the splash has not moved on yet; 300 ms more and it has
		// started the guide.
		Screens.pause();
		assertNull(next());
		Screens.idle(300);
		Activity guide = Screens.follow();
		assertTrue(guide instanceof GuideActivity);
		HackyViewPager pages = (HackyViewPager) guide.findViewById(R.id.viewPager);
		assertEquals(3, pages.getAdapter().getCount());
		// The guide has three pages; the skip button is looked up on the last one.
		pages.setCurrentItem(2);
		Screens.idle(500);
		Screens.click(Screens.withText(guide, "跳过"));
		Screens.idle(400);
		assertEquals("HomeActivity", nextScreen());

		// On a later start, the splash goes to home and not to the guide.
		Screens.start(WelcomeActivity.class, new Intent());
		Screens.idle(1200);
		assertEquals("HomeActivity", nextScreen());
		assertTrue(splash.isFinishing());

		// Back during the splash: no screen opens after it.
		Robolectric.buildActivity(WelcomeActivity.class, new Intent()).setup().pause().stop().destroy();
		Screens.idle(1200);
		assertNull(next());
	}

	@Test
	public void closedScreensUnregisterTheirReceivers() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Class<? extends Activity> screen : Arrays.asList(HomeActivity.class, QuestionActivity.class,
				WishActivity.class, LoginActivity.class, RegisterExActivity.class, SettingActivity.class)) {
			int before = app.getRegisteredReceivers().size();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, new Intent()).setup();
			// Each tab of a TabActivity is selected so that its child screen is created and
			// registers its own receivers too.
			for (int tab = 0; controller.get() instanceof TabActivity && tab < 3; tab++) {
				((TabActivity) controller.get()).getTabHost().setCurrentTab(tab);
			}
			Screens.idle(0);
			assertTrue(screen.getSimpleName(), app.getRegisteredReceivers().size() > before);
			controller.pause().stop().destroy();
			// After destroy, the receiver count must fall back to exactly where it was before this
			// screen was set up.
			assertEquals(screen.getSimpleName(), before, app.getRegisteredReceivers().size());
		}
	}

	@Test
	public void homeLoggedOutOpensItsScreensAndIgnoresAQuickSecondTap() throws Exception {
		HomeActivity home = Screens.start(HomeActivity.class, new Intent());
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_nologin).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.ll_login).getVisibility());
		Screens.click(home.findViewById(R.id.iv_news));
		// The papers tap comes straight after the news tap, inside home's 800 ms guard, so only
		// the news screen opens.
		Screens.click(home.findViewById(R.id.iv_papers));
		assertEquals("NewsActivity", nextScreen());
		assertNull(next());
		// Each pause waits out the guard so that the next tap counts.
		Screens.pause();
		Screens.click(home.findViewById(R.id.iv_papers));
		assertEquals("TextQuestionsActivity", nextScreen());
		Screens.pause();
		Screens.click(home.findViewById(R.id.ll_setting));
		assertEquals("SettingActivity", nextScreen());
		Screens.pause();
		Screens.click(home.findViewById(R.id.ll_nologin));
		assertEquals("LoginActivity", nextScreen());
	}

	@Test
	public void homeLoggedInShowsTheUserAndTodaysGoldAndOpensItsTiles() throws Exception {
		final String token = ApiCallerTest.register(true, "13900000011");
		HomeActivity home = Screens.start(HomeActivity.class, new Intent());
		Server.idleUntil(() -> "小明".equals(((TextView) home.findViewById(R.id.tv_nickname)).getText().toString()));
		Server.idleUntil(() -> "+3".equals(((Button) home.findViewById(R.id.bt_goldcount)).getText().toString()));
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_login).getVisibility());
		Screens.pause();

		// With no grade chosen yet, the question tile first asks for one through
		// ListPickerActivity, with request code 104.
		Screens.click(home.findViewById(R.id.ll_question_item));
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		Intent picker = pick.intent;
		assertEquals(ListPickerActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(104, pick.requestCode);
		Intent chosen = new Intent().putExtra("choosed", "高二").putExtra("id", "11").putExtra("scienceid", "2");
		// Hands back grade "11" as the picker would; home then opens the exam and saves the grade
		// on the server.
		shadowOf(home).receiveResult(picker, Activity.RESULT_OK, chosen);
		Screens.idle(0);
		assertEquals("ExamActivity", nextScreen());
		final StubServer server = Server.get();
		Server.idleUntil(() -> "11".equals(server.user("13900000011").get("gradeid").getAsString()));

		Screens.pause();
		// Once the grade is known, the same tile goes straight to the exam.
		Screens.click(home.findViewById(R.id.ll_question_item));
		assertEquals("ExamActivity", nextScreen());
		Screens.pause();
		Screens.click(home.findViewById(R.id.ll_wish_item));
		Intent lecture = next();
		assertEquals(AskWebviewActivity.class.getName(), lecture.getComponent().getClassName());
		// The lecture page URL ends with the user's token.
		assertTrue(lecture.getStringExtra("url").endsWith("&token=" + token));
		Screens.pause();
		Screens.click(home.findViewById(R.id.ll_yugao_item));
		assertTrue(next().getBooleanExtra("forFangxue", false));

		Activity again = Screens.start(HomeActivity.class, new Intent());
		// A second home on the same day shows no gold count.
		Screens.idle(1000);
		assertEquals("", ((Button) again.findViewById(R.id.bt_goldcount)).getText().toString());
	}

	@Test
	public void homeOpensWhatAPushedNoticeNames() throws Exception {
		// org.json accepts the single-quoted, unquoted-key form, so this builds a News with id,
		// catid and title.
		News news = News.jsonObject2Model(new JSONObject("{id:'1',catid:'1',title:'t'}"));
		Screens.start(HomeActivity.class, new Intent().putExtra("news", news));
		assertEquals(news.getTitle(), ((News) next().getSerializableExtra("news")).getTitle());
		Screens.start(HomeActivity.class, new Intent().putExtra("question", new Question()));
		assertEquals("QuestionDetailActivity", nextScreen());
		// Each pushed extra, whether news, question or test_question, makes home start the screen
		// that shows it.
		Screens.start(HomeActivity.class, new Intent().putExtra("test_question", true));
		assertEquals("ExamActivity", nextScreen());
	}

	@Test
	public void questionAndWishHostsStartWithThreeTabs() throws Exception {
		TabActivity questions = Screens.start(QuestionActivity.class, new Intent());
		assertEquals(3, questions.getTabHost().getTabWidget().getTabCount());
		assertTrue(questions.getLocalActivityManager().getActivity("tab2") instanceof QuestionWriteActivity);
		// The third tab's label must be on screen; withText fails if it is not.
		Screens.withText(questions, "我的提问");
		TabActivity wishes = Screens.start(WishActivity.class, new Intent());
		assertEquals(3, wishes.getTabHost().getTabWidget().getTabCount());
		assertTrue(wishes.getLocalActivityManager().getActivity("tab2") instanceof WishWriteActivity);
		Screens.withText(wishes, "同学咨询");
	}
}
