/*
 * Walks the paper screens under Robolectric against the stub server. It covers choosing a subject,
 * paging, searching, switching tabs and setting or clearing filters. It also covers reading a
 * paper page by page with answers toggled, hiding the toolbar and sharing a page, and sending a
 * paper by email after logging in from the reader and binding an email or a mobile. The tests
 * reuse NewsTest's list helpers and AccountTest's typing helpers, and fetch paper details through
 * ApiCaller before starting the reader. Each test gets the server in @Before and calls
 * Server.awaitReplies in @After.
 */
package com.melrerex.xiaoshengchu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.activity.PapersActivity;
import com.melrerex.xiaoshengchu.activity.ReadPaperActivity;
import com.melrerex.xiaoshengchu.activity.TextQuestionsActivity;
import com.melrerex.xiaoshengchu.model.Paper;
import com.melrerex.xiaoshengchu.photoview.HackyViewPager;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import cn.sharesdk.onekeyshare.OnekeyShare;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PapersTest {

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = Server.get();
	}

	@After
	public void letRepliesLand() throws Exception {
		Server.awaitReplies();
	}

	static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
	}

	/** Picks row of the list on screen, by its place among the list's items. */
	static void tap(Activity activity, int row) {
		ListView list = (ListView) activity.findViewById(R.id.lv_list);
		// Adding the header count makes row 0 the first item rather than a header; idle(0) lets
		// the click's work run before the caller looks.
		list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
		Screens.idle(0);
	}

	@Test
	public void papersBySubjectTabSearchAndFilters() throws Exception {
		TextQuestionsActivity subjects = Screens.start(TextQuestionsActivity.class, new Intent());
		// Row 1 of the subject list opens the papers screen, which Screens.follow returns; its
		// first page has 10 items and scrolling to the end adds 3 more.
		tap(subjects, 1);
		final PapersActivity papers = (PapersActivity) Screens.follow();
		final ListView list = (ListView) papers.findViewById(R.id.lv_list);
		Server.idleUntil(() -> NewsTest.rows(list) == 10);
		assertEquals("2013年广州高二数学试卷1（名校）", NewsTest.firstTitle(list));
		list.setSelection(list.getAdapter().getCount() - 1);
		Server.idleUntil(() -> NewsTest.rows(list) == 13);

		// The search narrows the list to the one matching paper; cancel then goes back to the full
		// list.
		NewsTest.search(papers, "试卷2");
		Server.idleUntil(() -> NewsTest.rows(list) == 1);
		assertEquals("2013年深圳高三数学试卷2（名校）", NewsTest.firstTitle(list));
		Screens.click(papers.findViewById(R.id.btn_cancle));
		Screens.settle(300);

		// Tab tag 1 lists papers whose titles end in （统考）, and tag 0 returns to those ending in
		// （名校）.
		Screens.click(papers.findViewById(R.id.ll_container).findViewWithTag(1));
		Server.idleUntil(() -> NewsTest.rows(list) == 10 && NewsTest.firstTitle(list).endsWith("（统考）"));
		Screens.click(papers.findViewById(R.id.ll_container).findViewWithTag(0));
		Server.idleUntil(() -> NewsTest.firstTitle(list).endsWith("（名校）"));

		Screens.click(papers.findViewById(R.id.bt_filter));
		final Activity filters = Screens.startAsked(papers);
		// The filter screen receives typeid 1 and lists four filter groups.
		assertEquals("1", filters.getIntent().getStringExtra("typeid"));
		Server.idleUntil(() -> ((ListView) filters.findViewById(R.id.lv_list)).getAdapter().getCount() == 4);
		// Each pair is a group row, then an item row in the screen that group opens: item 0 of
		// group 0 and item 0 of group 3. Afterwards the filter screen shows 广州 and 2013.
		for (int[] choice : new int[][] { { 0, 0 }, { 3, 0 } }) {
			tap(filters, choice[0]);
			Activity group = Screens.startAsked(filters);
			tap(group, choice[1]);
			Screens.answer(group);
		}
		Screens.withText(filters, "广州");
		Screens.withText(filters, "2013");
		// Confirming hands the choice back to the papers screen, which reloads with the two
		// matching papers.
		Screens.click(filters.findViewById(R.id.bt_ok));
		Screens.answer(filters);
		Server.idleUntil(() -> NewsTest.rows(list) == 2);
		assertEquals("2013年广州高二数学试卷1（名校）", NewsTest.firstTitle(list));

		Screens.click(papers.findViewById(R.id.bt_filter));
		Activity again = Screens.startAsked(papers);
		// Clearing the filters from a reopened filter screen brings back the 10-item first page.
		Screens.click(again.findViewById(R.id.bt_clear));
		Server.idleUntil(() -> NewsTest.rows(list) == 10);
	}

	static Paper paper(String id) throws Exception {
		// Fetches the detail through the stub server, so the paper carries the preview_q and
		// preview_a url lists that the tests index.
		return Server.call((ApiCaller.ResultHandler<Paper> h) -> ApiCaller.getPaperDetail(id, h)).result;
	}

	/** Waits for the page now shown to get its image, then draws the screen as a device would. */
	static void drawPage(ReadPaperActivity reader, String url) throws Exception {
		HackyViewPager pages = (HackyViewPager) reader.findViewById(R.id.viewPager);
		// Pages are found by a tag equal to their image url, so the url picks which page to wait
		// on.
		final android.widget.ImageView page = (android.widget.ImageView) pages.findViewWithTag(url);
		Server.idleUntil(() -> page.getDrawable() != null);
		Screens.shot(reader, "reader");
	}

	@Test
	public void readAPaperAndShareAPage() throws Exception {
		Paper paper = paper("4");
		ReadPaperActivity reader = Screens.start(ReadPaperActivity.class, new Intent().putExtra("paper", paper));
		// The title reads 试卷详情, then the 1-based page and the count: 1/3 for the first of three.
		assertTrue(title(reader).startsWith("试卷详情1/3"));
		HackyViewPager pages = (HackyViewPager) reader.findViewById(R.id.viewPager);
		assertEquals(3, pages.getAdapter().getCount());
		// Visiting pages 0, 1, 2, 1, 0 checks that the title follows each move in both directions,
		// each time with the question image loaded.
		for (int page : new int[] { 0, 1, 2, 1, 0 }) {
			pages.setCurrentItem(page);
			Screens.idle(100);
			assertTrue(title(reader).startsWith("试卷详情" + (page + 1) + "/3"));
			drawPage(reader, paper.getPreview_qArrayList().get(page).get("url"));
		}
		// The first toggle switches to answer images, labels the button 只显示题目 and returns to page
		// 1; the second toggle restores the question images and the label 题目和答案.
		Screens.click(reader.findViewById(R.id.bt_paper_tips));
		assertEquals("只显示题目", ((TextView) reader.findViewById(R.id.bt_paper_tips)).getText().toString());
		assertTrue(title(reader).startsWith("试卷详情1/3"));
		drawPage(reader, paper.getPreview_aArrayList().get(0).get("url"));
		Screens.click(reader.findViewById(R.id.bt_paper_tips));
		assertEquals("题目和答案", ((TextView) reader.findViewById(R.id.bt_paper_tips)).getText().toString());
		drawPage(reader, paper.getPreview_qArrayList().get(0).get("url"));

		com.melrerex.xiaoshengchu.photoview.PhotoView shown = (com.melrerex.xiaoshengchu.photoview.PhotoView)
				pages.findViewWithTag(paper.getPreview_qArrayList().get(0).get("url"));
		// A tap at the centre hides the toolbar and a second tap shows it again; the 1500 ms
		// settle gives each change time to finish.
		shown.getOnPhotoTapListener().onPhotoTap(shown, 0.5f, 0.5f);
		Screens.settle(1500);
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.rl_toolbar).getVisibility());
		shown.getOnPhotoTapListener().onPhotoTap(shown, 0.5f, 0.5f);
		Screens.settle(1500);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.rl_toolbar).getVisibility());

		pages.setCurrentItem(1);
		Screens.idle(100);
		String second = paper.getPreview_qArrayList().get(1).get("url");
		drawPage(reader, second);
		OnekeyShare.last = null;
		// Sharing from the second page names its file share_temp2.png, and its pixels must equal
		// the image downloaded from that page's url.
		Screens.click(reader.findViewById(R.id.bt_share));
		assertTrue(OnekeyShare.last.text.contains(paper.getShare_link()));
		assertTrue(OnekeyShare.last.imagePath.endsWith("/share_temp2.png"));
		android.graphics.Bitmap sharedImage = android.graphics.BitmapFactory.decodeFile(OnekeyShare.last.imagePath);
		assertTrue(sharedImage.sameAs(android.graphics.BitmapFactory.decodeStream(new java.net.URL(second).openStream())));
	}

	/** Logs in from the reader's send button (request 103), as the account just made. */
	static void logInFromTheReader(ReadPaperActivity reader, boolean mobile, String account) throws Exception {
		Screens.click(reader.findViewById(R.id.bt_send_to_email));
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the login dialog starts a screen for a result. The account is then registered
		// on the server, and result code 201 is delivered as though that screen had finished.
		Screens.click(login.getButton(AlertDialog.BUTTON_POSITIVE));
		ShadowActivity.IntentForResult asked = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(103, asked.requestCode);
		ApiCallerTest.register(mobile, account);
		// Clearing toasts lets later checks see only toasts raised after the login.
		ShadowToast.reset();
		shadowOf(reader).receiveResult(asked.intent, 201, new Intent());
		Screens.idle(0);
	}

	/** Binds the contact on the screen the reader opened, with the code from the outbox. */
	static void bind(ReadPaperActivity reader, String contact, String sent) throws Exception {
		Activity bind = Screens.startAsked(reader);
		AccountTest.type(bind, R.id.et_mobile, contact);
		// Each click must raise the given toast; the code typed is the last one the server sent to
		// this contact.
		AccountTest.clickFor(bind, R.id.bt_get_code, sent);
		AccountTest.type(bind, R.id.et_code, Server.get().lastCode(contact));
		AccountTest.clickFor(bind, R.id.bt_ok, "修改成功");
		ShadowToast.reset();
		Screens.answer(bind);
		// The helper returns only once the send-success toast appears after binding.
		Server.idleUntil(() -> "发送成功,请到帐户邮箱查收".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sendAPaperToMyEmail() throws Exception {
		ReadPaperActivity reader = Screens.start(ReadPaperActivity.class, new Intent().putExtra("paper", paper("2")));
		logInFromTheReader(reader, true, "13900000071");
		drawPage(reader, paper("2").getPreview_qArrayList().get(0).get("url"));
		// The account made with a mobile number has no email, so the reader asks to bind one.
		AlertDialog askBind = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("绑定邮箱", shadowOf(askBind).getTitle().toString());
		Screens.click(askBind.getButton(AlertDialog.BUTTON_POSITIVE));
		// The outbox size is taken before binding. The mail at mails + 1, the second one after
		// that point, must go to the newly bound address.
		int mails = server.outbox.size();
		bind(reader, "reader71@mail.example.cn", "验证码已发送到您的邮箱，请注意查收");
		assertEquals("reader71@mail.example.cn", server.outbox.get(mails + 1).get("to").getAsString());

		// Marking the app logged out makes the next reader ask for a login again.
		MSApp.getInstance().appSettings.login = "false";
		ReadPaperActivity second = Screens.start(ReadPaperActivity.class, new Intent().putExtra("paper", paper("2")));
		// An email account can send at once. After that send and the two in the loop, a fourth
		// send asks to verify a mobile first.
		logInFromTheReader(second, false, "reader72@mail.example.cn");
		Server.idleUntil(() -> "发送成功,请到帐户邮箱查收".equals(ShadowToast.getTextOfLatestToast()));
		for (int i = 0; i < 2; i++) {
			AccountTest.clickFor(second, R.id.bt_send_to_email, "发送成功,请到帐户邮箱查收");
			ShadowToast.reset();
		}
		Screens.click(second.findViewById(R.id.bt_send_to_email));
		Server.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "需验证手机开启权限".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
		Screens.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		// Binding that mobile stores it on the server record of the email account.
		bind(second, "13900000072", "验证码已通过短信发送，请注意查收");
		assertEquals("13900000072", server.user("reader72@mail.example.cn").get("mobile").getAsString());
	}
}
