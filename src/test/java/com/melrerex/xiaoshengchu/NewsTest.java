/*
 * Drives the news list screen and the article screen under Robolectric against a stub server. The
 * list test checks tabs, paging, pull-to-refresh, search, the "new" markers, a late reply for
 * another tab and offline reading of cached items; the article test checks loading and sharing.
 * Each test gets the server in @Before and calls Server.awaitReplies in @After. startOffline stops
 * that server and brings it back in a finally block. PapersTest also uses the static list helpers
 * here.
 */
package com.melrerex.xiaoshengchu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.activity.ContentActivity;
import com.melrerex.xiaoshengchu.activity.NewsActivity;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.Category;
import com.melrerex.xiaoshengchu.model.News;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = Server.get();
	}

	@After
	public void letRepliesLand() throws Exception {
		Server.awaitReplies();
	}

	/** The news rows the list shows (its pull row, header and footer left out). */
	static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static String firstTitle(ListView list) {
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		return ((TextView) row.findViewById(R.id.tv_title)).getText().toString();
	}

	/** The "new" markers under the three tabs: N shown, . not. */
	static String markers(Activity news) {
		// One character per tab, left to right, so ".NN" means the first tab has no marker and the
		// other two do.
		String shown = "";
		for (int id : new int[] { R.id.ll_new1, R.id.ll_new2, R.id.ll_new3 }) {
			shown += news.findViewById(id).getVisibility() == View.VISIBLE ? "N" : ".";
		}
		return shown;
	}

	static void search(Activity news, String keyword) {
		EditText box = (EditText) news.findViewById(R.id.ed_search);
		// Focus, then the text, then the IME search action reproduce a keyboard search; idle(0)
		// lets the posted work run before the caller checks the list.
		box.requestFocus();
		box.setText(keyword);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Screens.idle(0);
	}

	@Test
	public void browseByCategoryPageAndSearch() throws Exception {
		NewsActivity news = Screens.start(NewsActivity.class, new Intent());
		final ListView list = (ListView) news.findViewById(R.id.lv_list);
		Server.idleUntil(() -> rows(list) == 10);
		assertEquals("学生帮", ((TextView) news.findViewById(R.id.tv_title)).getText().toString());
		Screens.withText(news, "高考资讯");
		// The open first tab shows no marker; the two others do.
		assertEquals(".NN", markers(news));
		assertEquals("2015高考报名开始", firstTitle(list));
		assertTrue(news.findViewById(R.id.ll_segment_new_container).getLayoutParams().width > 0);
		// Child 0 is the pull row, kept at zero height while no refresh is under way.
		TextView pullRow = (TextView) list.getChildAt(0);
		assertEquals(0, pullRow.getHeight());

		// Scrolling to the last item loads page 2, whose four items bring the list from 10 to 14
		// rows.
		list.setSelection(list.getAdapter().getCount() - 1);
		Server.idleUntil(() -> rows(list) == 14);
		list.setSelection(0);
		Screens.idle(100);
		// Reaching the end a second time gets no further items, so the footer shows the retry text
		// and the count stays at 14.
		list.setSelection(list.getAdapter().getCount() - 1);
		Server.idleUntil(() -> "没有更多数据,点击重试".equals(((TextView) news.findViewById(R.id.tv_fail)).getText().toString()));
		assertEquals(14, rows(list));
		// Tapping the footer, the parent of tv_fail, retries the load, and the request sent asks
		// for page 3.
		Screens.click((View) news.findViewById(R.id.tv_fail).getParent());
		Screens.settle(300);
		assertTrue(server.lastRequest.contains("page=3"));

		long now = SystemClock.uptimeMillis();
		list.setSelection(0);
		Screens.idle(100);
		// A drag from y = 10 to y = 400 at the top of the list starts a refresh; it reloads page 1
		// only, so rows fall back to 10 and the pull row collapses and clears its text.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 400, 0));
		assertEquals("正在刷新...", pullRow.getText().toString());
		Server.idleUntil(() -> rows(list) == 10);
		Screens.idle(100);
		assertEquals(0, pullRow.getHeight());
		assertEquals("", pullRow.getText().toString());

		// An empty keyword is refused with a toast instead of a search.
		search(news, "");
		assertEquals("关键字不能为空", ShadowToast.getTextOfLatestToast());
		Screens.settle(500);
		search(news, "志愿");
		Server.idleUntil(() -> rows(list) == 1);
		assertEquals("高考志愿填报日程", firstTitle(list));
		Screens.click(news.findViewById(R.id.btn_cancle));
		Server.idleUntil(() -> rows(list) == 10);

		// With the stored updatetime of the second category reset to 0, a fresh screen shows a
		// marker under the second tab only. Opening that tab loads its four items and clears the
		// marker.
		Category second = LogicControl.getCategorys().get(1);
		second.setUpdatetime("0");
		LogicControl.updateCategory(second);
		final NewsActivity again = Screens.start(NewsActivity.class, new Intent());
		final ListView list2 = (ListView) again.findViewById(R.id.lv_list);
		Server.idleUntil(() -> rows(list2) == 10);
		assertEquals(".N.", markers(again));
		Screens.click(again.findViewById(R.id.ll_container).findViewWithTag(1));
		Server.idleUntil(() -> rows(list2) == 4);
		assertEquals("志愿填报五大误区", firstTitle(list2));
		assertEquals("...", markers(again));
		// A page-1 reply for the tab left, landing late, changes nothing.
		ApiCaller.ResultHandler<ArrayList<News>> replies = ReflectionHelpers.getField(
				ReflectionHelpers.getField(again, "baseActivityImpl"), "newsHandler");
		// The handler is read by reflection from baseActivityImpl and fed an OK reply holding a
		// category 1 item; the list must keep the second tab's first title.
		replies.doResult(new ArrayList<News>(Arrays.asList(News.jsonObject2Model(new org.json.JSONObject(
				"{id:'1',catid:'1',title:'2015高考报名开始',inputtime:'1'}")))), new MyError(ErrorCode.OK, "ok"));
		assertEquals("志愿填报五大误区", firstTitle(list2));

		// Clicking the first item passes the open tab's name as the title extra and the News
		// itself as the serializable news extra.
		list2.performItemClick(null, list2.getHeaderViewsCount(), 0);
		Intent article = shadowOf(again).getNextStartedActivity();
		assertEquals("志愿填报", article.getStringExtra("title"));
		assertEquals("志愿填报五大误区", ((News) article.getSerializableExtra("news")).getTitle());

		// With no network, the fresh screen still lists the cached first item, and the article it
		// opens is titled with the first category.
		NewsActivity cached = startOffline(NewsActivity.class, new Intent());
		Screens.withText(cached, "学习方法");
		ListView cachedList = (ListView) cached.findViewById(R.id.lv_list);
		assertEquals("2015高考报名开始", firstTitle(cachedList));
		cachedList.performItemClick(null, cachedList.getHeaderViewsCount(), 0);
		assertEquals("高考资讯", shadowOf(cached).getNextStartedActivity().getStringExtra("title"));
	}

	@Test
	public void readAndShareAnArticle() throws Exception {
		News item = News.jsonObject2Model(new org.json.JSONObject(
				"{id:'15',catid:'2',title:'志愿填报五大误区',link:'http://apps.example/page/news?catid=2&id=15'}"));
		Intent intent = new Intent().putExtra("news", item).putExtra("title", "志愿填报");
		ContentActivity content = Screens.start(ContentActivity.class, intent);
		assertEquals("志愿填报", ((TextView) content.findViewById(R.id.tv_title)).getText().toString());
		WebView page = (WebView) content.findViewById(R.id.wv_web);
		assertEquals(item.getLink(), shadowOf(page).getLastLoadedUrl());
		Screens.idle(0);

		OnekeyShare.last = null;
		Screens.click(content.findViewById(R.id.bt_share));
		OnekeyShare share = OnekeyShare.last;
		// The shared text ends with the link plus "&share=1&level=gaokao", joined with & since the
		// link already carries a query; the image path must name an existing file.
		assertTrue(share.text.endsWith(item.getLink() + "&share=1&level=gaokao"));
		assertTrue(new File(share.imagePath).isFile());
		HashMap<String, Object> reply = new HashMap<String, Object>();
		reply.put("name", "weibo-user");
		// Sharing to Sina Weibo with a user map must leave the share object's result at complete.
		share.share(SinaWeibo.NAME, reply);
		assertEquals("complete", share.result);

		com.melrerex.xiaoshengchu.model.Paper paper = com.melrerex.xiaoshengchu.model.Paper.jsonObject2Model(
				new org.json.JSONObject("{id:'4',title:'2013年深圳高三数学试卷2（名校）',link:'http://apps.example/page/paper?id=4'}"));
		// Given a paper extra instead of a news one, the share title is the paper's title.
		ContentActivity paperPage = Screens.start(ContentActivity.class, new Intent().putExtra("paper", paper));
		Screens.click(paperPage.findViewById(R.id.bt_share));
		assertEquals(paper.getTitle(), OnekeyShare.last.title);

		// Starting the article with no network must still raise the no-network toast, which
		// startOffline waits for.
		startOffline(ContentActivity.class, intent);
	}

	/** Starts the screen with no network and no server, until it says so; then both come back. */
	<T extends Activity> T startOffline(Class<T> screen, Intent intent) throws Exception {
		// The network goes off before the server stops. The finally block restarts the server and
		// turns the network back on even if the toast never appears, so a failed wait does not
		// leave later tests offline.
		Screens.offline(true);
		server.stop();
		try {
			T started = Screens.start(screen, intent);
			Server.idleUntil(() -> "网络没有连接".equals(ShadowToast.getTextOfLatestToast()));
			return started;
		} finally {
			Server.restart();
			Screens.offline(false);
		}
	}
}
