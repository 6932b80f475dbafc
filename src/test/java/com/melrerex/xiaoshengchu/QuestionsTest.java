/*
 * Robolectric tests that drive the question and consultation screens against the stub server on
 * port 80: browsing classmates' questions by subject and opening their details, asking with a
 * camera or gallery picture, paging through one's own questions, and changing the avatar. Each
 * test gets the shared server in its set-up, and afterwards waits for replies still in flight and
 * closes the screens it left open. The static helpers question, withGold, takePhoto and
 * secondPageThenTheTabAgain build the account and server state that the tests need. withGold must
 * run before a screen that shows or spends gold is started.
 */
package com.melrerex.xiaoshengchu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.activity.AskWebviewActivity;
import com.melrerex.xiaoshengchu.activity.ImageBrowserActivity;
import com.melrerex.xiaoshengchu.activity.MyQuestionsActivity;
import com.melrerex.xiaoshengchu.activity.MyWishesActivity;
import com.melrerex.xiaoshengchu.activity.QuestionActivity;
import com.melrerex.xiaoshengchu.activity.QuestionDetailActivity;
import com.melrerex.xiaoshengchu.activity.QuestionWriteActivity;
import com.melrerex.xiaoshengchu.activity.QuestionsActivity;
import com.melrerex.xiaoshengchu.activity.WishActivity;
import com.melrerex.xiaoshengchu.activity.WishDetailActivity;
import com.melrerex.xiaoshengchu.activity.WishWriteActivity;
import com.melrerex.xiaoshengchu.activity.WishesActivity;
import com.melrerex.xiaoshengchu.component.MyIndicator;
import com.melrerex.xiaoshengchu.component.PullRefreshListViewUtil;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.model.Question;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {

	/**
	 * The first call starts the server on port 80; later calls return the same instance, so the
	 * seed data is shared by every test in the run.
	 */
	@Before
	public void startServer() throws Exception {
		Server.get();
	}

	/**
	 * Without this, a reply or a countdown tick could land in the next test before its application
	 * exists.
	 */
	@After
	public void letRepliesLand() throws Exception {
		Server.awaitReplies();
	}

	/**
	 * Blocks by idling the main looper until the handler runs, then returns its result without
	 * looking at the error; the empty first argument is passed where the other calls pass a token.
	 */
	static Question question(String askid) throws Exception {
		return Server.call((ApiCaller.ResultHandler<Question> h) -> ApiCaller.getQuestionDetail("", askid, h)).result;
	}

	/**
	 * Throws ClassCastException if the id is not a TextView.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A logged-in account with today's gold. */
	static void withGold(String mobile) throws Exception {
		// The token is read from the account that loggedIn sets up, and is needed for the gold
		// call below.
		final String token = AccountTest.loggedIn(true, mobile);
		// The returned gold count is discarded; the call is made for what it does to the
		// server-side account, and Server.call waits until it has answered.
		Server.call((ApiCaller.ResultHandler<Integer> h) -> ApiCaller.getTodayGold(token, h));
	}

	@Test
	public void classmatesQuestionsBySubjectAndTheirDetails() throws Exception {
		QuestionsActivity questions = Screens.start(QuestionsActivity.class, new Intent());
		final ListView list = (ListView) questions.findViewById(R.id.lv_list);
		// The list starts empty, so settling 300 ms of real time lets any first replies land
		// before checking that no subject has been chosen yet.
		Screens.settle(300);
		assertEquals(0, NewsTest.rows(list));
		Screens.click(Screens.withText(questions, "数学"));
		// The seed data holds two maths questions, so two rows mean the subject's page has
		// arrived.
		Server.idleUntil(() -> NewsTest.rows(list) == 2);
		// The adapter counts the pull-to-refresh header, so the first data row sits at position
		// getHeaderViewsCount() and not at 0.
		assertEquals("这道三角函数题怎么解？sin2x=cosx", ((TextView) list.getAdapter()
				.getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.tv_content)).getText().toString());
		// Tapping the first data row makes the screen start the detail screen, with the Question
		// carried as the serializable extra "question".
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		Intent opened = shadowOf(questions).getNextStartedActivity();
		assertEquals("1", ((Question) opened.getSerializableExtra("question")).getAskid());

		QuestionDetailActivity answered = Screens.start(QuestionDetailActivity.class, opened);
		Screens.settle(300);
		Screens.withText(answered, "先用二倍角公式化成2sinxcosx=cosx，再分情况讨论。");
		Screens.withText(answered, "注意cosx=0的情况");
		// A question with an answer can be shared; the question with askid 3 below has none, so it
		// gets the "暂无解答" title and a hidden share button.
		assertEquals(View.VISIBLE, answered.findViewById(R.id.bt_share).getVisibility());

		QuestionDetailActivity waiting = Screens.start(QuestionDetailActivity.class, new Intent().putExtra("question", question("3")));
		Screens.settle(300);
		assertEquals("暂无解答", text(waiting, R.id.tv_title));
		assertEquals(View.INVISIBLE, waiting.findViewById(R.id.bt_share).getVisibility());

		// No titles, no tabs.
		MyIndicator tabs = (MyIndicator) questions.findViewById(R.id.idc_subjects);
		// The first child of the indicator container holds one view per tab, so an empty row after
		// setData(null) means no tabs.
		ViewGroup row = (ViewGroup) ((ViewGroup) tabs.findViewById(R.id.indicator)).getChildAt(0);
		tabs.setData(null);
		assertEquals(0, row.getChildCount());

		// Offline, a fresh list screen can only show rows from what the earlier load cached, hence
		// at least 2; the network is restored afterwards so later tests reach the server.
		Screens.offline(true);
		QuestionsActivity cached = Screens.start(QuestionsActivity.class, new Intent());
		assertTrue(NewsTest.rows((ListView) cached.findViewById(R.id.lv_list)) >= 2);
		Screens.offline(false);
	}

	@Test
	public void askAQuestionAndFindItUnderMine() throws Exception {
		withGold("13900000091");
		// The host is a TabActivity, and its "tab2" child is the writing screen.
		TabActivity host = Screens.start(QuestionActivity.class, new Intent());
		QuestionWriteActivity write = (QuestionWriteActivity) host.getLocalActivityManager().getActivity("tab2");
		Screens.settle(300);
		// Shows the 3 gold credited by withGold.
		assertEquals("3", text(write, R.id.tv_gold_count));
		AccountTest.type(write, R.id.et_content, "这道题怎么做？");
		// Sending with text but no subject is refused with the prompt to choose a subject.
		AccountTest.clickFor(write, R.id.bt_send, "请选择学科");
		Screens.click(write.findViewById(R.id.ll_select));
		ListView subjects = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_list);
		// Row 1 of the subject popup is maths, as the label check that follows shows.
		subjects.performItemClick(subjects.getChildAt(1), 1, 1);
		assertEquals("数学", text(write, R.id.tv_subject));
		takePhoto(write, R.id.ll_take_photo);
		// With the text cleared and a photo attached, send stays clickable, so a photo alone is
		// enough to ask.
		AccountTest.type(write, R.id.et_content, "");
		assertTrue(write.findViewById(R.id.bt_send).isClickable());
		AccountTest.clickFor(write, R.id.bt_send, "提交成功");
		assertEquals("", text(write, R.id.et_content));
		assertEquals("请选择学科", text(write, R.id.tv_subject));
		// The switch to the third tab is posted to the main thread and only happens once the
		// looper runs.
		Screens.idle(0);
		assertEquals(2, host.getTabHost().getCurrentTab());
		MyQuestionsActivity mine = (MyQuestionsActivity) host.getLocalActivityManager().getActivity("tab3");
		final ListView list = (ListView) mine.findViewById(R.id.lv_list);
		Server.idleUntil(() -> NewsTest.rows(list) == 1);
		// Gold still reads 3 after asking.
		assertEquals("3", text(mine, R.id.tv_gold));
		// The list's adapter wraps the QuestionAdapter in a HeaderViewListAdapter, so the question
		// is read from the wrapped adapter.
		Question asked = (Question) ((com.melrerex.xiaoshengchu.adapter.QuestionAdapter) ((android.widget.HeaderViewListAdapter)
				list.getAdapter()).getWrappedAdapter()).getItem(0);
		// An image URL under the server's files path shows that the photo was uploaded with the
		// question.
		assertTrue(asked.getImage().startsWith("http://apps.example/files/"));
		Screens.click(mine.findViewById(R.id.ll_charge));
		Intent charge = shadowOf(mine).getNextStartedActivity();
		assertEquals(AskWebviewActivity.class.getName(), charge.getComponent().getClassName());
		assertTrue(charge.getStringExtra("url").startsWith("https://apps.example/pay.html?level=gaokao&token="));
		secondPageThenTheTabAgain(mine, Define.TYPE_HOMEWORK);
	}

	@Test
	public void consultationsAndImages() throws Exception {
		withGold("13900000092");
		WishesActivity wishes = Screens.start(WishesActivity.class, new Intent());
		final ListView list = (ListView) wishes.findViewById(R.id.lv_list);
		Server.idleUntil(() -> NewsTest.rows(list) == 2);
		// Question 5 is one the seed data marks as rejected, so its title reads "审核未过" and it
		// cannot be shared.
		WishDetailActivity rejected = Screens.start(WishDetailActivity.class, new Intent().putExtra("question", question("5")));
		Screens.settle(300);
		assertEquals("审核未过", text(rejected, R.id.tv_title));
		assertEquals(View.INVISIBLE, rejected.findViewById(R.id.bt_share).getVisibility());

		TabActivity host = Screens.start(WishActivity.class, new Intent());
		WishWriteActivity write = (WishWriteActivity) host.getLocalActivityManager().getActivity("tab2");
		AccountTest.type(write, R.id.et_content, "想报计算机专业，怎么选学校？");
		AccountTest.clickFor(write, R.id.bt_send, "提交成功");
		MyWishesActivity mine = (MyWishesActivity) host.getLocalActivityManager().getActivity("tab3");
		final ListView my = (ListView) mine.findViewById(R.id.lv_list);
		Server.idleUntil(() -> NewsTest.rows(my) == 1);
		secondPageThenTheTabAgain(mine, Define.TYPE_VOLUNTARY);
		// With an invalid token saved, the tab2_selected broadcast makes the list reload and fail;
		// the row already shown stays and the empty view stays hidden.
		MSApp.getInstance().appSettings.token = "expired";
		MSApp.getInstance().persistSave();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("tab2_selected"));
		Screens.settle(500);
		assertEquals(1, NewsTest.rows(my));
		assertEquals(View.GONE, mine.findViewById(R.id.tv_empty).getVisibility());

		ImageBrowserActivity image = Screens.start(ImageBrowserActivity.class,
				new Intent().putExtra("url", "http://apps.example/img/answer.png"));
		// Tapping anywhere on the picture closes the browser.
		Screens.click(image.findViewById(R.id.ll_whole));
		assertTrue(image.isFinishing());
	}

	/** With one question a page, loads page 2 of the two asked, then the tab is chosen again: page 1 alone shows. */
	static void secondPageThenTheTabAgain(Activity mine, String type) throws Exception {
		final String token = MSApp.getInstance().appSettings.token;
		// Added straight through the API, with subject "2" and no image, then landReplies waits
		// until it has been stored.
		Server.call((ApiCaller.ResultHandler<Integer> h) -> ApiCaller.submitQuestion(token, "再问一个", type, "2", null, h));
		Server.landReplies();
		// The paging helper is the screen's private pullListView field, read by reflection; a page
		// size of 1 makes loadMore fetch page 2, which holds the second question.
		PullRefreshListViewUtil paging = ReflectionHelpers.getField(mine, "pullListView");
		paging.setPageSize(1);
		paging.loadMore();
		final ListView list = (ListView) mine.findViewById(R.id.lv_list);
		Server.idleUntil(() -> NewsTest.rows(list) == 2);
		// Choosing the tab again reloads from page 1, so with one item per page the list drops
		// back to a single row.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("tab2_selected"));
		Server.idleUntil(() -> NewsTest.rows(list) == 1);
	}

	/** Takes a photo through the screen's "拍照" menu item: the camera writes a PNG where asked. */
	static void takePhoto(Activity screen, int opener) throws Exception {
		// The opener shows a dialog whose list has the camera item at position 0.
		Screens.click(screen.findViewById(opener));
		ListView items = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		// The screen chose where the camera should write through EXTRA_OUTPUT, so an 8x8 PNG is
		// written to that path in place of a real camera.
		android.net.Uri photo = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		java.io.FileOutputStream out = new java.io.FileOutputStream(photo.getPath());
		out.write(Screens.pngOf(8, 8));
		out.close();
		// Old toasts are cleared so that a later check sees only toasts raised after the result.
		ShadowToast.reset();
		// The result carries no data Intent, so the screen has to read the picture from the output
		// path it chose.
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void changeMyAvatarWithTheCamera() throws Exception {
		withGold("13900000093");
		MyQuestionsActivity mine = Screens.start(MyQuestionsActivity.class, new Intent());
		// A visible empty view means the first load of this new account's questions has finished.
		Server.idleUntil(() -> mine.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
		takePhoto(mine, R.id.iv_head);
		Server.idleUntil(() -> "修改头像成功".equals(ShadowToast.getTextOfLatestToast()));
		String avatar = Server.get().user("13900000093").get("avatar").getAsString();
		assertTrue(avatar.startsWith("http://apps.example/files/"));
		// After the upload, the app downloads the new avatar into the local file named for its
		// URL.
		Server.idleUntil(() -> new java.io.File(com.melrerex.xiaoshengchu.define.Define.getFilenameForUrl(avatar)).isFile());
	}

	/** The device's gallery: a picture the user picks, with its file path as MediaStore gives it. */
	public static class Gallery extends android.content.ContentProvider {
		/**
		 * Set before the provider is queried; every query answers with this path.
		 */
		static String picked;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the uri, selection and order, and returns one row whose DATA column is the
		 * picked path.
		 */
		public android.database.Cursor query(android.net.Uri uri, String[] columns, String selection, String[] args, String order) {
			android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] { android.provider.MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picked });
			return cursor;
		}

		public String getType(android.net.Uri uri) {
			return "image/png";
		}

		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void askWithAPictureFromTheGallery() throws Exception {
		withGold("13900000094");
		QuestionWriteActivity write = Screens.start(QuestionWriteActivity.class, new Intent());
		Screens.settle(300);
		java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "holiday.png");
		java.io.FileOutputStream out = new java.io.FileOutputStream(picture);
		out.write(Screens.pngOf(8, 8));
		out.close();
		Gallery.picked = picture.getPath();
		org.robolectric.Robolectric.setupContentProvider(Gallery.class, "media");
		android.net.Uri uri = android.net.Uri.parse("content://media/external/images/media/7");
		// Opening the URI gives these PNG bytes, while querying it gives the picked path from
		// Gallery.
		shadowOf(write.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(Screens.pngOf(8, 8)));

		Screens.click(write.findViewById(R.id.ll_take_photo));
		ListView items = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
		// Position 1 of the dialog list is the gallery item.
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
		ShadowActivity.IntentForResult gallery = shadowOf(write).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(write).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// The picked picture is copied under its own name into the app's picture folder.
		assertTrue(new java.io.File(MSApp.getInstance().getPicPath() + "holiday.png").isFile());
		Screens.click(write.findViewById(R.id.ll_select));
		ListView subjects = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_list);
		// Row 2 of the subject popup is English.
		subjects.performItemClick(subjects.getChildAt(2), 2, 2);
		AccountTest.clickFor(write, R.id.bt_send, "提交成功");
		String token = MSApp.getInstance().appSettings.token;
		// Reads page 1 of this account's homework questions with 10 per page; the newest asked
		// question is expected first.
		Question mine = Server.call((ApiCaller.ResultHandler<java.util.ArrayList<Question>> h) ->
				ApiCaller.getMyQuestionList(token, "homework", 1, 10, h)).result.get(0);
		assertTrue(mine.getImage().startsWith("http://apps.example/files/"));
		assertEquals("英语", mine.getSubject());
	}
}
