package com.melrerex.xiaoshengchu.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/** A news category; updatetime is the newest time seen for it, in unix seconds. */
public class Category implements Serializable {
	private String catid = "";
	private String catname = "";
	private String updatetime = "0";

	public static ArrayList<Category> jsonArray2ModelList(JSONArray jsonArray) {
		ArrayList<Category> list = new ArrayList<Category>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.optJSONObject(i);
			if (json != null) {
				Category category = new Category();
				category.catid = json.optString("catid", category.catid);
				category.catname = json.optString("catname", category.catname);
				list.add(category);
			}
		}
		return list;
	}

	public String getCatid() {
		return catid;
	}

	public String getCatname() {
		return catname;
	}

	public String getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(String updatetime) {
		this.updatetime = updatetime;
	}
}
