package com.melrerex.xiaoshengchu.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/** One choice of a filter group; parentid names the group's field, e.g. "gradeid". */
public class Filter implements Serializable {
	public static final String FIELD_NAME_GRADEID = "gradeid";

	private String id = "";
	private String name = "";
	private String parentid = "";

	/** Reads each item's id and name under the given keys; every filter gets parentid. */
	public static ArrayList<Filter> jsonArray2ModelList(JSONArray jsonArray, String idKey,
			String nameKey, String parentid) {
		ArrayList<Filter> list = new ArrayList<Filter>();
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.optJSONObject(i);
			if (json != null) {
				Filter filter = new Filter();
				filter.id = json.optString(idKey, filter.id);
				filter.name = json.optString(nameKey, filter.name);
				filter.parentid = parentid;
				list.add(filter);
			}
		}
		return list;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentid() {
		return parentid;
	}
}
