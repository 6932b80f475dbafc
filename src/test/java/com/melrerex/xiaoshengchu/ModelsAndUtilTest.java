/*
 * Checks, under Robolectric, how the model classes build themselves from server JSON and what they
 * give for absent fields. It also checks how MyJSONObject reads missing, null and non-array
 * values, and how DateTools and StringUtil judge days, years, email addresses and file names. Each
 * test builds its own input, so the tests share no state and can run in any order.
 */
package com.melrerex.xiaoshengchu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrerex.xiaoshengchu.model.Filter;
import com.melrerex.xiaoshengchu.model.Filters;
import com.melrerex.xiaoshengchu.model.Paper;
import com.melrerex.xiaoshengchu.model.Question;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.util.DateTools;
import com.melrerex.xiaoshengchu.util.MyJSONObject;
import com.melrerex.xiaoshengchu.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ModelsAndUtilTest {

	@Test
	public void modelsParseTheReplyShapesAndDefaultWhatIsMissing() throws Exception {
		// gold arrives as a JSON number yet reads back as the string "12"; email, absent from the
		// reply, reads as an empty string rather than null.
		User user = User.jsonObject2Model(new JSONObject(
				"{ret:0,nickname:'小明',mobile:'13800000000',gold:12,gradeid:'12',scienceid:'2'}"));
		assertEquals("小明", user.getNickname());
		assertEquals("12", user.getGold());
		assertEquals("", user.getEmail());
		// A bare User must give a gold string that parses as an int, here 0.
		assertEquals(0, Integer.parseInt(new User().getGold()));

		Paper paper = Paper.jsonArray2ModelList(new JSONArray(
				"[{id:'7',title:'t',subjectid:'2',preview_q:[{url:'http://x/q1.png'}],preview_a:[{url:'a1'},{url:'a2'}]}]")).get(0);
		assertEquals("http://x/q1.png", paper.getPreview_qArrayList().get(0).get("url"));
		assertEquals(2, paper.getPreview_aArrayList().size());
		assertEquals("", paper.getAreaid());
		// Passes only if the default difficulty is a numeric string; otherwise parseFloat throws
		// and the test fails.
		Float.parseFloat(paper.getDifficulty());

		Question waiting = Question.jsonObject2Model(new JSONObject("{askid:'1',status:'0'}"));
		assertEquals("", waiting.getAnswer());
		assertNull(waiting.getAnswerModel());
		Question answered = Question.jsonObject2Model(new JSONObject(
				"{askid:'2',status:'1',answer:{content:'c',image:'i',time:'100',tips:'t'}}"));
		assertEquals("c", answered.getAnswerModel().getContent());
		assertFalse(answered.getAnswer().equals(""));

		Filters group = Filters.jsonArray2ModelList(new JSONArray(
				"[{field:'year',name:'年份',list:[{id:'2014',name:'2014'}]}]")).get(0);
		// Each filter inside a group takes the group's field, here year, as its parentid.
		assertEquals("year", group.getFilters().get(0).getParentid());
		Filter grade = Filter.jsonArray2ModelList(new JSONArray("[{gradeid:'10',name:'高一'}]"),
				Filter.FIELD_NAME_GRADEID, "name", Filter.FIELD_NAME_GRADEID).get(0);
		assertEquals("10", grade.getId());
		assertEquals("高一", grade.getName());
		// Identity "2" maps to the student filter; an empty id yields a filter whose name is
		// empty, not null.
		assertEquals("学生", Filters.getIdentifyFilter("2").getName());
		assertEquals("", Filters.getIdentifyFilter("").getName());
	}

	@Test
	public void myJsonObjectReadsMissingKeysAsEmpty() throws Exception {
		MyJSONObject json = new MyJSONObject(new JSONObject("{ret:3003,token:null,list:[1]}"));
		assertEquals("3003", json.getString("ret"));
		assertEquals("", json.getString("token"));
		assertEquals("", json.getString("gold"));
		// getJSONArray gives null both for an absent key and for a key whose value is a number
		// rather than an array.
		assertNull(json.getJSONArray("none"));
		assertNull(json.getJSONArray("ret"));
		assertEquals(1, json.getJSONArray("list").length());
	}

	@Test
	public void dateToolsTellTodayYesterdayAndThisYear() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long midnight = c.getTimeInMillis();
		// Midnight counts as today, while one millisecond earlier belongs to yesterday, which
		// isNDaysAgo with n = 1 accepts and rejects for midnight itself.
		assertTrue(DateTools.isToday(midnight));
		assertFalse(DateTools.isToday(midnight - 1));
		assertTrue(DateTools.isNDaysAgo(midnight - 1, 1));
		assertFalse(DateTools.isNDaysAgo(midnight, 1));
		c.set(Calendar.DAY_OF_YEAR, 1);
		assertTrue(DateTools.isThisYear(c.getTimeInMillis()));
		assertFalse(DateTools.isThisYear(c.getTimeInMillis() - 1));
		// 12 * 3600 * 1000 ms is noon UTC on the epoch day, so the local date stays 1970-01-01 in
		// any zone from twelve hours behind UTC to under twelve hours ahead.
		assertEquals("1970-01-01", DateTools.timestampToStr(12 * 3600 * 1000L, "yyyy-MM-dd"));
	}

	@Test
	public void stringUtilChecks() {
		assertTrue(StringUtil.emailFormat("a.b@mail.example.cn"));
		assertFalse(StringUtil.emailFormat("13800000000"));
		// A domain with no dot, such as a@b, is rejected, as are a bare phone number and the empty
		// string.
		assertFalse(StringUtil.emailFormat("a@b"));
		assertFalse(StringUtil.emailFormat(""));
		assertEquals("p.png", StringUtil.getNamePart("http://h/x/p.png"));
		assertEquals("", StringUtil.getNamePart(null));
		assertTrue(StringUtil.isAllWhiteSpace(" \t"));
		assertFalse(StringUtil.isAllWhiteSpace(" a "));
	}
}
