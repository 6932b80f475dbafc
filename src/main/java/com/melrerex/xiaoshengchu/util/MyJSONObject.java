package com.melrerex.xiaoshengchu.util;

import org.json.JSONArray;
import org.json.JSONObject;

/** A JSONObject whose missing keys read as "" (strings) or null (arrays) instead of throwing. */
public class MyJSONObject {

	private final JSONObject json;

	public MyJSONObject(JSONObject json) {
		this.json = json;
	}

	public String getString(String key) {
		if (json.isNull(key)) {
			return "";
		}
		return json.optString(key, "");
	}

	public JSONArray getJSONArray(String key) {
		return json.optJSONArray(key);
	}
}
