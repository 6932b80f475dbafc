/*
 * Checks two kinds of local persistence. One is the MSApp settings, which persistSave writes and
 * persistLoad reads back into a fresh Settings object. The other is the LogicControl cache, where
 * repeating an insert-or-update call for the same key leaves one row rather than two. Models are
 * built from JSON with their static parsers and then read back through the cache's getters.
 */
package com.melrerex.xiaoshengchu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.Category;
import com.melrerex.xiaoshengchu.model.Filter;
import com.melrerex.xiaoshengchu.model.Filters;
import com.melrerex.xiaoshengchu.model.News;
import com.melrerex.xiaoshengchu.model.Paper;
import com.melrerex.xiaoshengchu.model.Question;
import com.melrerex.xiaoshengchu.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppAndCacheTest {

	@Test
	public void settingsSurviveSaveAndLoad() {
		MSApp app = MSApp.getInstance();
		// The test expects first-run to be "true" and no login before anything is saved.
		assertEquals("true", app.appSettings.appfirstrun);
		assertTrue(!app.IsLogin());
		app.appSettings.token = "t1";
		app.appSettings.username = "13800000000";
		app.appSettings.login = "true";
		app.appSettings.push = "0";
		app.appSettings.appfirstrun = "false";
		app.persistSave();
		// Swapping in a new Settings before loading proves that the values come from storage, not
		// from the object still in memory.
		app.appSettings = new MSApp.Settings();
		app.persistLoad();
		assertEquals("t1", app.appSettings.token);
		assertEquals("13800000000", app.appSettings.username);
		assertEquals("0", app.appSettings.push);
		assertEquals("false", app.appSettings.appfirstrun);
		assertTrue(app.IsLogin());
		// The picture path ends with a slash so file names can be appended to it, and the
		// directory exists.
		assertTrue(app.getPicPath().endsWith("/") && new File(app.getPicPath()).isDirectory());
		assertTrue(app.getUniqueDeviceId().length() > 0);
	}

	@Test
	public void cacheUpsertsAndReadsBackEachKindByKey() throws Exception {
		// The user row is looked up by the current username, so the username is set before the
		// insert.
		MSApp.getInstance().appSettings.username = "a@b.cn";
		User user = new User();
		user.setNickname("one");
		LogicControl.inserOrUpdateUser(user);
		user.setNickname("two");
		LogicControl.inserOrUpdateUser(user);
		// Two upserts leave one row, and it holds the later nickname.
		assertEquals(1, LogicControl.getUserWithId("a@b.cn").size());
		assertEquals("two", LogicControl.getUserWithId("a@b.cn").get(0).getNickname());
		assertEquals(0, LogicControl.getUserWithId("other").size());

		for (Category c : Category.jsonArray2ModelList(new JSONArray(
				"[{catid:'1',catname:'A'},{catid:'2',catname:'B'}]"))) {
			LogicControl.inserOrUpdateCategroy(c);
		}
		Category first = LogicControl.getCategorys().get(0);
		first.setUpdatetime("150");
		LogicControl.updateCategory(first);
		// Updating the first category's update time keeps the count at two and leaves B in second
		// place.
		assertEquals(2, LogicControl.getCategorys().size());
		assertEquals("150", LogicControl.getCategorys().get(0).getUpdatetime());
		assertEquals("B", LogicControl.getCategorys().get(1).getCatname());

		LogicControl.inserOrUpdateNews(News.jsonObject2Model(new JSONObject("{id:'5',catid:'1',title:'x'}")), false);
		LogicControl.inserOrUpdateNews(News.jsonObject2Model(new JSONObject("{id:'5',catid:'1',title:'y'}")), true);
		LogicControl.inserOrUpdateNews(News.jsonObject2Model(new JSONObject("{id:'5',catid:'2',title:'z'}")), false);
		// After three writes of id 5, category 1 holds one row, titled y from the write flagged
		// true. The last write, under category 2, does not change that row.
		assertEquals(1, LogicControl.getNewsWithCatId("1").size());
		assertEquals("y", LogicControl.getNewsWithCatId("1").get(0).getTitle());

		LogicControl.inserOrUpdatePaper(Paper.jsonObject2Model(new JSONObject("{id:'9',title:'p'}")), false);
		LogicControl.inserOrUpdatePaper(Paper.jsonObject2Model(new JSONObject("{id:'9',title:'q'}")), true);
		// The write flagged true replaces the title under the same id, and only one paper remains.
		assertEquals("q", LogicControl.getPapers().get(0).getTitle());
		assertEquals(1, LogicControl.getPapers().size());

		LogicControl.inserOrUpdateQuestion(Question.jsonObject2Model(new JSONObject(
				"{askid:'3',status:'1',answer:{content:'c',tips:'t'}}")), true);
		// The nested answer object is parsed into its own model and reached through
		// getAnswerModel.
		assertEquals("t", LogicControl.getQuestions().get(0).getAnswerModel().getTips());

		for (Filters f : Filters.jsonArray2ModelList(new JSONArray(
				"[{field:'areaid',name:'地区',list:[{id:'1',name:'广州'}]}]"))) {
			LogicControl.inserOrUpdateFilters(f);
		}
		// Each filter group keeps its nested list of options as models.
		assertEquals("广州", LogicControl.getFilterss().get(0).getFilters().get(0).getName());

		for (Filter f : Filter.jsonArray2ModelList(new JSONArray("[{gradeid:'10',name:'高一'},{gradeid:'11',name:'高二'}]"),
				Filter.FIELD_NAME_GRADEID, "name", Filter.FIELD_NAME_GRADEID)) {
			LogicControl.inserOrUpdateFilter(f);
			LogicControl.inserOrUpdateFilter(f);
		}
		// Each grade filter is upserted twice, yet two remain. Lookup is by type, and the areaid
		// group was stored as Filters, so no Filter of that type exists.
		assertEquals(2, LogicControl.getFiltersWithType(Filter.FIELD_NAME_GRADEID).size());
		assertEquals(0, LogicControl.getFiltersWithType("areaid").size());
	}
}
