/*
 * Exercises the web API wrapper end to end against a stub server that is obtained before each test
 * and drained after each one. Each call goes through Server.call. It hands the lambda a result
 * handler and returns an object whose error carries the error code and whose result carries the
 * parsed value. Accounts are created by register, which reads the captcha the stub server recorded
 * and leaves the app logged in; the token it returns is passed to the later calls. The last test
 * skips the wrapper and sends raw GsonRequests through the shared request queue, feeding ids from
 * each reply into the next URL.
 */
package com.melrerex.xiaoshengchu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.Response;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.model.ChapterText;
import com.melrerex.xiaoshengchu.model.Info;
import com.melrerex.xiaoshengchu.model.InfoArticle;
import com.melrerex.xiaoshengchu.model.InfoChapter;
import com.melrerex.xiaoshengchu.model.InfoUnit;
import com.melrerex.xiaoshengchu.model.News;
import com.melrerex.xiaoshengchu.model.Paper;
import com.melrerex.xiaoshengchu.model.Question;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import me.storm.volley.data.GsonRequest;
import me.storm.volley.data.RequestManager;
import stubserver.StubServer;

/**
 * Runs under Robolectric, so MSApp, ApiCaller and the request queue have a simulated Android
 * runtime to work in.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiCallerTest {

	/**
	 * Kept so a test can read what the stub server recorded, such as the last captcha sent to an
	 * account.
	 */
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		// Obtained before every test so that each call the test makes has a server to answer it.
		server = Server.get();
	}

	@After
	public void letRepliesLand() throws Exception {
		// Waits out replies still in flight, so they are handled before the next test starts.
		Server.awaitReplies();
	}

	/** Registers a new account through the captcha in the outbox; the app is then logged in. */
	static String register(final boolean mobile, final String account) throws Exception {
		// Asks for a captcha by SMS or email, depending on mobile. The request must succeed, or
		// the stub server has no code recorded for the account.
		assertEquals(ErrorCode.OK, Server.call((ApiCaller.ResultHandler<Integer> h) ->
				ApiCaller.sendCaptcha(mobile ? "sms" : "email", account, "2", h)).error.getErrorCode());
		// The code is read straight from the stub server, so no real phone or inbox is needed.
		final String code = Server.get().lastCode(account);
		// A successful registration logs the app in. That is why the token is read from the app
		// settings rather than from the call's result.
		assertEquals(ErrorCode.OK, Server.call((ApiCaller.ResultHandler<Integer> h) ->
				ApiCaller.registerWithCaptcha(mobile, code, account, "小明", "secret1", h)).error.getErrorCode());
		return MSApp.getInstance().appSettings.token;
	}

	@Test
	public void registerLoginProfileAndLogout() throws Exception {
		register(true, "13900000001");
		// A second captcha request for a number that is already registered is refused with
		// MobileExitst.
		assertEquals(ErrorCode.MobileExitst, Server.call((ApiCaller.ResultHandler<Integer> h) ->
				ApiCaller.sendCaptcha("sms", "13900000001", "2", h)).error.getErrorCode());
		assertEquals(ErrorCode.PasswordError, Server.call((ApiCaller.ResultHandler<Integer> h) ->
				ApiCaller.login("13900000001", "wrong", h)).error.getErrorCode());
		assertEquals(ErrorCode.OK, Server.call((ApiCaller.ResultHandler<Integer> h) ->
				ApiCaller.login("13900000001", "secret1", h)).error.getErrorCode());
		// Login stores a fresh token in the settings. It is captured here because logout later
		// clears the login state, while the token is still needed to prove it was revoked.
		final String token = MSApp.getInstance().appSettings.token;
		assertTrue(MSApp.getInstance().IsLogin());

		final User user = Server.call((ApiCaller.ResultHandler<User> h) -> ApiCaller.getUserInfo(token, h)).result;
		assertEquals("小明", user.getNickname());
		assertEquals("13900000001", user.getMobile());
		// Only the grade id and nickname change. The test expects grade id 12 to be read back as
		// the grade name 高三.
		user.setGradeid("12");
		user.setNickname("小红");
		assertEquals(ErrorCode.OK, Server.call((ApiCaller.ResultHandler<Integer> h) ->
				ApiCaller.setUserInfo(token, user, "", h)).error.getErrorCode());
		User changed = Server.call((ApiCaller.ResultHandler<User> h) -> ApiCaller.getUserInfo(token, h)).result;
		assertEquals("小红", changed.getNickname());
		assertEquals("高三", changed.getGrade());

		assertEquals(ErrorCode.OK, Server.call((ApiCaller.ResultHandler<Integer> h) ->
				ApiCaller.logout(token, h)).error.getErrorCode());
		assertTrue(!MSApp.getInstance().IsLogin());
		// After logout the old token is rejected by the server with TokenExpire, not merely
		// forgotten by the app.
		assertEquals(ErrorCode.TokenExpire, Server.call((ApiCaller.ResultHandler<User> h) ->
				ApiCaller.getUserInfo(token, h)).error.getErrorCode());
	}

	@Test
	public void todaysGoldOnceThenNothing() throws Exception {
		final String token = register(true, "13900000002");
		// The first claim of the day yields 3 gold and a repeat yields 0. The balance read back is
		// "3", so the second call added nothing.
		assertEquals(3, (int) Server.call((ApiCaller.ResultHandler<Integer> h) -> ApiCaller.getTodayGold(token, h)).result);
		assertEquals(0, (int) Server.call((ApiCaller.ResultHandler<Integer> h) -> ApiCaller.getTodayGold(token, h)).result);
		assertEquals("3", Server.call((ApiCaller.ResultHandler<User> h) -> ApiCaller.getUserInfo(token, h)).result.getGold());
	}

	@Test
	public void newsByCategoryWithKeywordAndSecondPage() throws Exception {
		ArrayList<News> first = Server.call((ApiCaller.ResultHandler<ArrayList<News>> h) ->
				ApiCaller.getNewsList("1", "", 1, 10, h)).result;
		ArrayList<News> second = Server.call((ApiCaller.ResultHandler<ArrayList<News>> h) ->
				ApiCaller.getNewsList("1", "", 2, 10, h)).result;
		// With page size 10, getting 10 items and then 4 means category 1 holds 14 news items.
		assertEquals(10, first.size());
		assertEquals(4, second.size());
		// Input times are numeric strings. Comparing them across the page boundary checks that
		// page 2 continues in descending time order.
		assertTrue(Long.parseLong(first.get(9).getInputtime()) >= Long.parseLong(second.get(0).getInputtime()));
		// A keyword narrows the same category to one match, and that match must still belong to
		// category 1.
		ArrayList<News> found = Server.call((ApiCaller.ResultHandler<ArrayList<News>> h) ->
				ApiCaller.getNewsList("1", "志愿", 1, 10, h)).result;
		assertEquals(1, found.size());
		assertEquals("1", found.get(0).getCatid());
	}

	@Test
	public void papersWithTwoFiltersAtOnce() throws Exception {
		final Paper filter = new Paper();
		filter.setSubjectid("2");
		filter.setAreaid("1");
		filter.setYear("2013");
		// Every paper returned must match all three fields set on the filter, so the filters
		// combine rather than replace one another.
		ArrayList<Paper> papers = Server.call((ApiCaller.ResultHandler<ArrayList<Paper>> h) ->
				ApiCaller.getPaperList("", 1, 1, 10, filter, h)).result;
		assertTrue(papers.size() > 0);
		for (Paper paper : papers) {
			assertEquals("2", paper.getSubjectid());
			assertEquals("1", paper.getAreaid());
			assertEquals("2013", paper.getYear());
		}
		// Previews come as a list of maps, and the first map must hold a url entry.
		assertNotNull(papers.get(0).getPreview_qArrayList().get(0).get("url"));
	}

	@Test
	public void sendPaperToEmailUntilNeedGranted() throws Exception {
		final String token = register(false, "reader@mail.example.cn");
		// Three sends in a row succeed, and the fourth is refused with NeedGranted.
		for (int i = 0; i < 3; i++) {
			assertEquals(ErrorCode.OK, Server.call((ApiCaller.ResultHandler<Integer> h) ->
					ApiCaller.sendPaperToEmail("1", token, h)).error.getErrorCode());
		}
		assertEquals(ErrorCode.NeedGranted, Server.call((ApiCaller.ResultHandler<Integer> h) ->
				ApiCaller.sendPaperToEmail("1", token, h)).error.getErrorCode());
		assertEquals(ErrorCode.PaperNotEXIST, Server.call((ApiCaller.ResultHandler<Integer> h) ->
				ApiCaller.sendPaperToEmail("999", token, h)).error.getErrorCode());
		// An address that never asked for a captcha has no code recorded, so lastCode returns
		// null.
		assertNull(server.lastCode("nobody@mail.example.cn"));
	}

	@Test
	public void askAQuestionWithAnImageAndFindIt() throws Exception {
		final String token = register(true, "13900000003");
		final File image = new File(MSApp.getInstance().getPicPath(), "q.png");
		FileOutputStream out = new FileOutputStream(image);
		// Writes only the PNG signature and a few bytes, since the upload just needs a file on
		// disk.
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		out.close();
		assertEquals(ErrorCode.OK, Server.call((ApiCaller.ResultHandler<Integer> h) ->
				ApiCaller.submitQuestion(token, "这题怎么做？", "homework", "2", image, h)).error.getErrorCode());
		// Empty content is rejected with QuestionEmpty and nothing is stored, which the count of
		// one below relies on.
		assertEquals(ErrorCode.QuestionEmpty, Server.call((ApiCaller.ResultHandler<Integer> h) ->
				ApiCaller.submitQuestion(token, "", "homework", "2", null, h)).error.getErrorCode());
		ArrayList<Question> mine = Server.call((ApiCaller.ResultHandler<ArrayList<Question>> h) ->
				ApiCaller.getMyQuestionList(token, "homework", 1, 10, h)).result;
		assertEquals(1, mine.size());
		// The stored image is a server URL, not the local file path.
		assertTrue(mine.get(0).getImage().startsWith("http://apps.example/files/"));
		final String askid = mine.get(0).getAskid();
		Question detail = Server.call((ApiCaller.ResultHandler<Question> h) ->
				ApiCaller.getQuestionDetail(token, askid, h)).result;
		assertEquals("这题怎么做？", detail.getContent());
		// The question was asked with subject id 2 and is expected to come back with the subject
		// name 数学.
		assertEquals("数学", detail.getSubject());
		// The public list for the subject must leave out the asker's own question.
		ArrayList<Question> others = Server.call((ApiCaller.ResultHandler<ArrayList<Question>> h) ->
				ApiCaller.getQuestionList(token, "2", "homework", 1, 10, h)).result;
		for (Question q : others) {
			assertTrue(!q.getAskid().equals(askid));
		}

		assertEquals(ErrorCode.OK, Server.call((ApiCaller.ResultHandler<Integer> h) ->
				ApiCaller.postQuestion(token, "2", "这题呢？", image.getPath(), h)).error.getErrorCode());
		// With an empty type the asker's list includes the new post, and it is expected in first
		// place.
		Question posted = Server.call((ApiCaller.ResultHandler<ArrayList<Question>> h) ->
				ApiCaller.getMyQuestionList(token, "", 1, 10, h)).result.get(0);
		assertEquals("这题呢？", posted.getContent());
		assertTrue(posted.getImage().startsWith("http://apps.example/files/"));
	}

	/**
	 * Sends a GsonRequest tagged "test" through the shared queue, then idles until the listener
	 * has stored a reply. A one-element array holds the reply because the anonymous listener can
	 * only write through a final local.
	 */
	static <T> T volley(String url, Class<T> clazz) throws Exception {
		final Object[] got = new Object[1];
		RequestManager.addRequest(new GsonRequest<T>(url, clazz, new Response.Listener<T>() {
			public void onResponse(T response) {
				got[0] = response;
			}
		}, null), "test");
		Server.idleUntil(() -> got[0] != null);
		return clazz.cast(got[0]);
	}

	@Test
	public void examSiteChainThroughGsonRequest() throws Exception {
		String token = register(true, "13900000004");
		Info subjects = volley("http://apps.exam-api.example/api/exam_site/get_subjects?token=" + token
				+ "&gradeid=12&scienceid=2", Info.class);
		// ret is compared as a string. A good token gets "0" here, while the bad token at the end
		// gets "3003".
		assertEquals("0", subjects.ret);
		assertEquals("物理", subjects.list.get(3).subjectname);
		InfoUnit units = volley("http://api.example/api/exam_site/get_units?token=" + token + "&gradeId=12&subjectid="
				+ subjects.list.get(3).subjectid, InfoUnit.class);
		assertEquals("第1单元 力学", units.list.get(0).unitname);
		InfoChapter chapters = volley("http://apps.exam-api.example/api/exam_site/get_unit_data?token=" + token
				+ "&unitid=" + units.list.get(0).unitid, InfoChapter.class);
		// The first chapter item is expected to have type 1, and its id is then used as the
		// article id.
		ChapterText article = chapters.list.get(0);
		assertEquals(1, article.type);
		InfoArticle text = volley("http://apps.exam-api.example/api/exam_site/get_article?token=" + token
				+ "&articleid=" + article.id, InfoArticle.class);
		assertTrue(text.link.startsWith("http://apps.example/page/article"));
		assertEquals("3003", volley("http://apps.exam-api.example/api/exam_site/get_subjects?token=bad", Info.class).ret);
	}
}
