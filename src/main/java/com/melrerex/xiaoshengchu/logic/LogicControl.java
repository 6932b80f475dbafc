package com.melrerex.xiaoshengchu.logic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.model.Category;
import com.melrerex.xiaoshengchu.model.Filter;
import com.melrerex.xiaoshengchu.model.Filters;
import com.melrerex.xiaoshengchu.model.News;
import com.melrerex.xiaoshengchu.model.Paper;
import com.melrerex.xiaoshengchu.model.Question;
import com.melrerex.xiaoshengchu.model.User;

import java.util.ArrayList;

/**
 * The local cache, kept in SQLite: one row per record, under its kind and key, with its group
 * (a news item's category, a filter's field) and the record as JSON. Lists come back in the
 * order the records were first stored; storing a record again replaces it in place.
 */
public class LogicControl {

	private static final String USER = "user", CATEGORY = "category", NEWS = "news",
			PAPER = "paper", QUESTION = "question", FILTERS = "filters", FILTER = "filter";
	private static final Gson gson = new Gson();
	private static Helper helper;
	/** The application the helper was opened for; a new one opens its own. */
	private static MSApp helperApp;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, Define.PROJECT_NAME + ".db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE cache (kind TEXT NOT NULL, key TEXT NOT NULL, "
					+ "parent TEXT NOT NULL, json TEXT NOT NULL, PRIMARY KEY (kind, key))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private static synchronized SQLiteDatabase db() {
		if (helper == null || helperApp != MSApp.getInstance()) {
			if (helper != null) {
				helper.close();
			}
			helperApp = MSApp.getInstance();
			helper = new Helper(helperApp);
		}
		return helper.getWritableDatabase();
	}

	private static synchronized void save(String kind, String key, String parent, Object model) {
		ContentValues values = new ContentValues();
		values.put("parent", parent);
		values.put("json", gson.toJson(model));
		SQLiteDatabase db = db();
		if (db.update("cache", values, "kind = ? AND key = ?", new String[] { kind, key }) == 0) {
			values.put("kind", kind);
			values.put("key", key);
			db.insert("cache", null, values);
		}
	}

	private static synchronized <T> ArrayList<T> load(String kind, String parent, Class<T> clazz) {
		ArrayList<T> list = new ArrayList<T>();
		String where = parent == null ? "kind = ?" : "kind = ? AND parent = ?";
		String[] args = parent == null ? new String[] { kind } : new String[] { kind, parent };
		Cursor cursor = db().query("cache", new String[] { "json" }, where, args, null, null,
				"rowid");
		try {
			while (cursor.moveToNext()) {
				list.add(gson.fromJson(cursor.getString(0), clazz));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/** Stores the profile of the user logged in now, under the login name. */
	public static void inserOrUpdateUser(User user) {
		String username = MSApp.getInstance().appSettings.username;
		save(USER, username, username, user);
	}

	/** The stored profile of that login name: a list of one, or empty. */
	public static ArrayList<User> getUserWithId(String username) {
		return load(USER, username, User.class);
	}

	public static void inserOrUpdateCategroy(Category category) {
		save(CATEGORY, category.getCatid(), "", category);
	}

	/** Stores the category's newest update time. */
	public static void updateCategory(Category category) {
		inserOrUpdateCategroy(category);
	}

	public static ArrayList<Category> getCategorys() {
		return load(CATEGORY, null, Category.class);
	}

	/**
	 * detail tells a reply of get_detail from a list row; both carry the same fields, so either
	 * replaces what is stored.
	 */
	public static void inserOrUpdateNews(News news, boolean detail) {
		save(NEWS, news.getCatid() + "/" + news.getId(), news.getCatid(), news);
	}

	public static ArrayList<News> getNewsWithCatId(String catid) {
		return load(NEWS, catid, News.class);
	}

	/** detail as for news. */
	public static void inserOrUpdatePaper(Paper paper, boolean detail) {
		save(PAPER, paper.getId(), "", paper);
	}

	public static ArrayList<Paper> getPapers() {
		return load(PAPER, null, Paper.class);
	}

	/** detail as for news. */
	public static void inserOrUpdateQuestion(Question question, boolean detail) {
		save(QUESTION, question.getAskid(), "", question);
	}

	public static ArrayList<Question> getQuestions() {
		return load(QUESTION, null, Question.class);
	}

	public static void inserOrUpdateFilters(Filters filters) {
		save(FILTERS, filters.getField(), "", filters);
	}

	public static ArrayList<Filters> getFilterss() {
		return load(FILTERS, null, Filters.class);
	}

	/** Stores one choice under its field (parentid), e.g. a grade under "gradeid". */
	public static void inserOrUpdateFilter(Filter filter) {
		save(FILTER, filter.getParentid() + "/" + filter.getId(), filter.getParentid(), filter);
	}

	public static ArrayList<Filter> getFiltersWithType(String parentid) {
		return load(FILTER, parentid, Filter.class);
	}
}
