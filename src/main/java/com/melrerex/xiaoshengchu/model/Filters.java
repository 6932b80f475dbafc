package com.melrerex.xiaoshengchu.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/** A filter group of the paper lists: the field it sets, its name and its choices ("list"). */
public class Filters implements Serializable {
	private static final String[] IDENTITIES = { "家长", "学生", "老师", "其他" };

	private String field = "";
	private String name = "";
	private ArrayList<Filter> filters = new ArrayList<Filter>();

	public static ArrayList<Filters> jsonArray2ModelList(JSONArray jsonArray) {
		ArrayList<Filters> list = new ArrayList<Filters>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.optJSONObject(i);
			if (json != null) {
				Filters filters = new Filters();
				filters.field = json.optString("field", filters.field);
				filters.name = json.optString("name", filters.name);
				filters.filters = Filter.jsonArray2ModelList(json.optJSONArray("list"), "id",
						"name", filters.field);
				list.add(filters);
			}
		}
		return list;
	}

	/** The identity with this id ("1" to "4"); any other id gives a filter with an empty name. */
	public static Filter getIdentifyFilter(String id) {
		Filter filter = new Filter();
		filter.setId(id);
		for (int i = 0; i < IDENTITIES.length; i++) {
			if (String.valueOf(i + 1).equals(id)) {
				filter.setName(IDENTITIES[i]);
			}
		}
		return filter;
	}

	public String getField() {
		return field;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Filter> getFilters() {
		return filters;
	}
}
