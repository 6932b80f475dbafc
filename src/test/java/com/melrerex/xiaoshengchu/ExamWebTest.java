/*
 * Drives the exam screens and the web pages behind them under Robolectric, against the stub
 * server. withGrade logs a user in and edits the grade and science ids in the cached profile, and
 * those ids decide what ExamActivity lists. command delivers a js-call URL carrying a JSON command
 * to the page's WebViewClient. lastScript reads the last URL the WebView loaded, which is where
 * the activity's javascript: reply ends up. Activities started by clicks are taken from the
 * started-activity queue, either through Screens.follow or by reading the intent directly.
 */
package com.melrerex.xiaoshengchu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.activity.AskWebviewActivity;
import com.melrerex.xiaoshengchu.activity.ExamActivity;
import com.melrerex.xiaoshengchu.activity.ExamContentActivity;
import com.melrerex.xiaoshengchu.activity.LoginActivity;
import com.melrerex.xiaoshengchu.activity.TestExamWebviewActivity;
import com.melrerex.xiaoshengchu.activity.VideoWebviewActivity;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.InfoArticle;
import com.melrerex.xiaoshengchu.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.sharesdk.onekeyshare.OnekeyShare;

@RunWith(RobolectricTestRunner.class)
public class ExamWebTest {

	@Before
	public void startServer() throws Exception {
		Server.get();
	}

	@After
	public void letRepliesLand() throws Exception {
		// Waits out replies still in flight after each test.
		Server.awaitReplies();
	}

	/** A logged-in user whose stored profile has this grade. */
	static String withGrade(String account, String gradeid, String scienceid) throws Exception {
		// The profile is edited in the local cache, not on the server, so screens that read the
		// cached user see the new grade.
		String token = AccountTest.loggedIn(true, account);
		User user = LogicControl.getUserWithId(account).get(0);
		user.setGradeid(gradeid);
		user.setScienceid(scienceid);
		LogicControl.inserOrUpdateUser(user);
		return token;
	}

	/**
	 * Builds a fresh row view from the adapter for that position, so the list does not need to be
	 * laid out.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void pickSubjectUnitAndChapterItem() throws Exception {
		withGrade("13900000081", "12", "2");
		ExamActivity exam = Screens.start(ExamActivity.class, new Intent());
		final ListView subjects = (ListView) exam.findViewById(R.id.lv_list);
		// Grade 12 with science id 2 is expected to list six subjects. idleUntil waits until the
		// reply has filled the adapter.
		Server.idleUntil(() -> subjects.getAdapter() != null && subjects.getAdapter().getCount() == 6);
		View physics = row(subjects, 3);
		assertEquals("物理", ((TextView) physics.findViewById(R.id.exam_subject_text)).getText().toString());
		// The row icon is identified by the drawable resource it was created from.
		assertEquals(R.drawable.wuli, shadowOf(((ImageView) physics.findViewById(R.id.exam_subject_icon)).getDrawable()).getCreatedFromResId());
		subjects.performItemClick(physics, 3, 3);
		Activity units = Screens.follow();
		final ListView unitList = (ListView) units.findViewById(R.id.lv_list);
		Server.idleUntil(() -> unitList.getAdapter() != null && unitList.getAdapter().getCount() == 3);
		// In the unit list, row 2 is drawn red and row 0 black.
		assertEquals(Color.RED, ((TextView) row(unitList, 2).findViewById(R.id.exam_subject_text)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) row(unitList, 0).findViewById(R.id.exam_subject_text)).getCurrentTextColor());
		unitList.performItemClick(row(unitList, 0), 0, 0);
		Activity chapter = Screens.follow();
		assertEquals("第1单元", ((TextView) chapter.findViewById(R.id.tv_title)).getText().toString());
		final ListView items = (ListView) chapter.findViewById(R.id.lv_list);
		Server.idleUntil(() -> items.getAdapter() != null && items.getAdapter().getCount() == 3);
		// Two clicks in a row yield only the article intent. The second click starts nothing,
		// which the null after settle confirms.
		items.performItemClick(row(items, 0), 0, 0);
		items.performItemClick(row(items, 1), 1, 1);
		Server.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ExamContentActivity.class.getName(), article.getComponent().getClassName());
		Screens.settle(300);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Clicked again on its own, item 1 opens the test page.
		items.performItemClick(row(items, 1), 1, 1);
		Server.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent test = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TestExamWebviewActivity.class.getName(), test.getComponent().getClassName());

		// The captured intent is replayed to start the article screen, and its mInfoArticle extra
		// gives the link the WebView must load.
		ExamContentActivity content = Screens.start(ExamContentActivity.class, article);
		assertEquals("文章详情", ((TextView) content.findViewById(R.id.tv_title)).getText().toString());
		InfoArticle info = (InfoArticle) article.getSerializableExtra("mInfoArticle");
		assertEquals(info.link, shadowOf((WebView) content.findViewById(R.id.wv_web)).getLastLoadedUrl());
		// The share helper's last field is cleared so that the assertion sees only this click's
		// share.
		OnekeyShare.last = null;
		Screens.click(content.findViewById(R.id.bt_share));
		assertEquals(info.title, OnekeyShare.last.title);

		// Grade 11 with science id 1 lists five subjects, and the fifth row has no icon.
		withGrade("13900000086", "11", "1");
		ExamActivity arts = Screens.start(ExamActivity.class, new Intent());
		final ListView artsSubjects = (ListView) arts.findViewById(R.id.lv_list);
		Server.idleUntil(() -> artsSubjects.getAdapter() != null && artsSubjects.getAdapter().getCount() == 5);
		assertNull(((ImageView) row(artsSubjects, 4).findViewById(R.id.exam_subject_icon)).getDrawable());

		withGrade("13900000082", "3", "0");
		Screens.start(ExamActivity.class, new Intent());
		// Grade 3 gets a dialog whose message starts with the notice text, instead of a subject
		// list.
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("该功能暂时只对五、六年级开放"));
		MSApp.getInstance().appSettings.token = "expired";
		ShadowToast.reset();
		// With the token set to "expired", the failing reply produces the 获取数据失败 toast.
		Screens.start(ExamActivity.class, new Intent());
		Server.idleUntil(() -> "获取数据失败".equals(ShadowToast.getTextOfLatestToast()));
		MSApp.getInstance().appSettings.login = "false";
		Screens.start(ExamActivity.class, new Intent());
	}

	static void command(WebView page, String json) {
		// Delivers the JSON as a js-call URL, then calls Screens.idle(0) so that the reply has
		// been loaded before lastScript reads it.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "js-call://" + json);
		Screens.idle(0);
	}

	static String lastScript(WebView page) {
		// Replies are javascript: URLs loaded into the same WebView, so the last loaded URL is the
		// latest reply.
		return shadowOf(page).getLastLoadedUrl();
	}

	@Test
	public void testPageBridge() throws Exception {
		String token = withGrade("13900000083", "12", "2");
		// The id extra 5 is what getPointId later reports to the page.
		TestExamWebviewActivity test = Screens.start(TestExamWebviewActivity.class, new Intent().putExtra("id", "5"));
		final WebView page = (WebView) test.findViewById(R.id.wv_web);
		Screens.idle(100);
		// The page is index.html in the picture directory, and that file must exist before the
		// first load.
		String index = MSApp.getInstance().getPicPath() + "index.html";
		assertTrue(new File(index).isFile());
		assertEquals("file://" + index, lastScript(page));
		command(page, "{\"cmd\":\"getLevel\",\"arg\":\"\"}");
		assertEquals("javascript:JSBridge.setLevel('gaokao');", lastScript(page));
		command(page, "{\"cmd\":\"getInfo\",\"arg\":\"\"}");
		// getInfo replies with the token and the cached grade id as a JSON object.
		assertEquals("javascript:JSBridge.setInfo({\"token\":\"" + token + "\",\"gradeId\":\"12\"});", lastScript(page));
		command(page, "{\"cmd\":\"getPointId\",\"arg\":\"\"}");
		assertTrue(lastScript(page).startsWith("javascript:JSBridge.setPointId(") && lastScript(page).contains("5"));
		command(page, "{\"cmd\":\"route\",\"arg\":\"\"}");
		assertEquals("javascript:JSBridge.route('points');", lastScript(page));

		// A 4 by 4 PNG is sent inline as Base64, and showing it makes the expanded image view
		// visible.
		String png = Base64.encodeToString(Screens.pngOf(4, 4), Base64.NO_WRAP);
		command(page, "{\"cmd\":\"showImage\",\"arg\":{\"base64String\":\"" + png + "\"}}");
		Server.idleUntil(() -> test.findViewById(R.id.expanded_image).getVisibility() == View.VISIBLE);

		ShadowToast.reset();
		// A fallback URL that cannot be fetched produces the network toast instead of an image.
		command(page, "{\"cmd\":\"showImage\",\"arg\":{\"fallbackUrl\":\"http://nowhere.example/a.png\"}}");
		Server.idleUntil(() -> "网络不给力！".equals(ShadowToast.getTextOfLatestToast()));
		// The back key is passed to the page as backPressed.
		test.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:JSBridge.backPressed();", lastScript(page));

		OnekeyShare.last = null;
		// The snapshot box is much larger than the WebView. A beat of 0.8 appears as 80% in the
		// share text, and the saved image file must exist.
		command(page, "{\"cmd\":\"snapshotAndShare\",\"arg\":{\"x\":10,\"y\":10,\"width\":5000,\"height\":5000,\"beat\":0.8}}");
		assertTrue(OnekeyShare.last.text.startsWith("哇，我今天击败了全广州 80%的学生！"));
		assertTrue(page.getWidth() > 10 && new File(OnekeyShare.last.imagePath).isFile());

		// requestUrl opens the video screen. Pausing and then resuming it must pass onResume on to
		// its WebView.
		command(page, "{\"cmd\":\"requestUrl\",\"arg\":\"http://lectures.example/video\"}");
		Intent video = shadowOf(test).getNextStartedActivity();
		assertEquals(VideoWebviewActivity.class.getName(), video.getComponent().getClassName());
		ActivityController<VideoWebviewActivity> player = Robolectric.buildActivity(VideoWebviewActivity.class, video).setup();
		WebView videoPage = (WebView) player.get().findViewById(R.id.wv_web);
		player.pause().resume();
		assertTrue(shadowOf(videoPage).wasOnResumeCalled());

		// exit finishes the test page.
		command(page, "{\"cmd\":\"exit\",\"arg\":\"\"}");
		assertTrue(test.isFinishing());
	}

	@Test
	public void afterSchoolAndLecturePages() throws Exception {
		String token = withGrade("13900000084", "12", "2");
		// The forFangxue screen loads the local index page with its toolbar hidden.
		AskWebviewActivity fangxue = Screens.start(AskWebviewActivity.class,
				new Intent().putExtra("forFangxue", true).putExtra("title", "放学十三分钟"));
		WebView page = (WebView) fangxue.findViewById(R.id.wv_web);
		assertEquals("file://" + MSApp.getInstance().getPicPath() + "index.html", lastScript(page));
		assertEquals(View.GONE, fangxue.findViewById(R.id.rl_toolbar).getVisibility());
		command(page, "{\"cmd\":\"getInfo\",\"arg\":\"\"}");
		assertTrue(lastScript(page).contains(token));
		ShadowToast.reset();
		// This fallback URL loads, so the expanded image appears.
		command(page, "{\"cmd\":\"showImage\",\"arg\":{\"fallbackUrl\":\"http://apps.example/img/page.png\"}}");
		Server.idleUntil(() -> fangxue.findViewById(R.id.expanded_image).getVisibility() == View.VISIBLE);

		String url = "https://lectures.example/course/?level=gaokao&token=" + token;
		AskWebviewActivity lecture = Screens.start(AskWebviewActivity.class,
				new Intent().putExtra("url", url).putExtra("title", "免费讲座"));
		WebView lecturePage = (WebView) lecture.findViewById(R.id.wv_web);
		assertEquals(url, lastScript(lecturePage));
		// A link on the lecture host loads in place.
		shadowOf(lecturePage).getWebViewClient().shouldOverrideUrlLoading(lecturePage, "https://lectures.example/course/2");
		assertEquals("https://lectures.example/course/2", lastScript(lecturePage));
		// A link to another host leaves the page unchanged and is handed to a started activity
		// with that URL as its data.
		shadowOf(lecturePage).getWebViewClient().shouldOverrideUrlLoading(lecturePage, "http://other.example/");
		assertEquals("https://lectures.example/course/2", lastScript(lecturePage));
		assertEquals("http://other.example/", shadowOf(lecture).getNextStartedActivity().getDataString());
		assertEquals(View.VISIBLE, lecture.findViewById(R.id.rl_toolbar).getVisibility());
		// A download is handed to an ACTION_VIEW intent, and the lecture screen finishes.
		shadowOf((WebView) lecture.findViewById(R.id.wv_web)).getDownloadListener()
				.onDownloadStart("http://apps.example/files/notes.pdf", "", "", "application/pdf", 10);
		assertEquals(Intent.ACTION_VIEW, shadowOf(lecture).getNextStartedActivity().getAction());
		assertTrue(lecture.isFinishing());

		// With login off, getInfo asks for login with a result. After logging in, result code 201
		// leads to a grade choice, and picking row 0 sends grade id 10.
		MSApp.getInstance().appSettings.login = "false";
		TestExamWebviewActivity test = Screens.start(TestExamWebviewActivity.class, new Intent().putExtra("id", "5"));
		WebView testPage = (WebView) test.findViewById(R.id.wv_web);
		command(testPage, "{\"cmd\":\"getInfo\",\"arg\":\"\"}");
		org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(test).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		String newToken = AccountTest.loggedIn(true, "13900000085");
		shadowOf(test).receiveResult(login.intent, 201, new Intent());
		AccountTest.pick(test, 0);
		assertEquals("javascript:JSBridge.setInfo({\"token\":\"" + newToken + "\",\"gradeId\":\"10\"});", lastScript(testPage));

		// Logged in with no stored profile: the grade picked reaches each page.
		String bare = ApiCallerTest.register(true, "13900000087");
		for (Activity screen : new Activity[] { Screens.start(TestExamWebviewActivity.class, new Intent()),
				Screens.start(AskWebviewActivity.class, new Intent().putExtra("forFangxue", true).putExtra("title", "")) }) {
			WebView bridge = (WebView) screen.findViewById(R.id.wv_web);
			command(bridge, "{\"cmd\":\"getInfo\",\"arg\":\"\"}");
			AccountTest.pick(screen, 0);
			// startsWith is used, so nothing after the grade id is checked.
			assertTrue(lastScript(bridge).startsWith("javascript:JSBridge.setInfo({\"token\":\"" + bare + "\",\"gradeId\":\"10\""));
		}
	}
}
