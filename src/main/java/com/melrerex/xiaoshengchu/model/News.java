/*
 * Builds news items from org.json data: jsonArray2ModelList passes each object element to
 * jsonObject2Model, which copies seven fields as strings. A key missing from the object keeps the
 * field's default, "0" for inputtime and is_top and "" for the rest, and afterwards the fields are
 * read only through getters.
 */
package com.melrerex.xiaoshengchu.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

public class News implements Serializable {
	private String id = "";
	private String catid = "";
	private String title = "";
	private String description = "";
	private String inputtime = "0";
	private String is_top = "0";
	private String link = "";

	public static News jsonObject2Model(JSONObject json) {
		News news = new News();
		news.id = json.optString("id", news.id);
		news.catid = json.optString("catid", news.catid);
		news.title = json.optString("title", news.title);
		news.description = json.optString("description", news.description);
		news.inputtime = json.optString("inputtime", news.inputtime);
		news.is_top = json.optString("is_top", news.is_top);
		news.link = json.optString("link", news.link);
		return news;
	}

	public static ArrayList<News> jsonArray2ModelList(JSONArray jsonArray) {
		ArrayList<News> list = new ArrayList<News>();
		// jsonArray must not be null; elements that are not objects are skipped, so the result can
		// be shorter than the array.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.optJSONObject(i);
			if (json != null) {
				list.add(jsonObject2Model(json));
			}
		}
		return list;
	}

	public String getId() {
		return id;
	}

	public String getCatid() {
		return catid;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getInputtime() {
		return inputtime;
	}

	public String getIs_top() {
		return is_top;
	}

	public String getLink() {
		return link;
	}
}
