/*
 * Builds exam papers from org.json data: jsonArray2ModelList skips elements that are not objects
 * and passes each object to jsonObject2Model, which copies every scalar field as a string and
 * turns the two preview arrays into page lists through pages. A key missing from the object leaves
 * the field at its declared default. Only areaid, gradeid, subjectid, schoolid and year have
 * setters; the other fields are set only by parsing.
 */
package com.melrerex.xiaoshengchu.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An exam paper. Its page images come in preview_q (questions) and preview_a (questions with
 * answers), each page an object whose "url" names the image. An empty filter field means "any".
 */
public class Paper implements Serializable {
	private String id = "";
	private String title = "";
	private String areaid = "";
	private String gradeid = "";
	private String subjectid = "";
	private String schoolid = "";
	private String year = "";
	/**
	 * These three default to "0" and the rest to "". Worked: parsing {"id":"7"} gives id "7",
	 * difficulty "0", title "" and two empty page lists.
	 */
	private String difficulty = "0";
	private String is_hot = "0";
	private String is_new = "0";
	private String link = "";
	private String share_link = "";
	/**
	 * One map per page object, holding each of its keys with its value as text; empty, never null,
	 * after parsing.
	 */
	private ArrayList<HashMap<String, String>> preview_q = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> preview_a = new ArrayList<HashMap<String, String>>();

	public static Paper jsonObject2Model(JSONObject json) {
		Paper paper = new Paper();
		paper.id = json.optString("id", paper.id);
		paper.title = json.optString("title", paper.title);
		paper.areaid = json.optString("areaid", paper.areaid);
		paper.gradeid = json.optString("gradeid", paper.gradeid);
		paper.subjectid = json.optString("subjectid", paper.subjectid);
		paper.schoolid = json.optString("schoolid", paper.schoolid);
		paper.year = json.optString("year", paper.year);
		paper.difficulty = json.optString("difficulty", paper.difficulty);
		paper.is_hot = json.optString("is_hot", paper.is_hot);
		paper.is_new = json.optString("is_new", paper.is_new);
		paper.link = json.optString("link", paper.link);
		paper.share_link = json.optString("share_link", paper.share_link);
		// optJSONArray gives null for a missing or non-array value, and pages turns that into an
		// empty list.
		paper.preview_q = pages(json.optJSONArray("preview_q"));
		paper.preview_a = pages(json.optJSONArray("preview_a"));
		return paper;
	}

	private static ArrayList<HashMap<String, String>> pages(JSONArray jsonArray) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		// The null test in the loop condition is what lets a null array yield an empty list.
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.optJSONObject(i);
			if (json != null) {
				HashMap<String, String> map = new HashMap<String, String>();
				for (Iterator<String> keys = json.keys(); keys.hasNext();) {
					String key = keys.next();
					// optString turns a number or boolean into its text, so every map value is a
					// String.
					map.put(key, json.optString(key));
				}
				list.add(map);
			}
		}
		return list;
	}

	public static ArrayList<Paper> jsonArray2ModelList(JSONArray jsonArray) {
		ArrayList<Paper> list = new ArrayList<Paper>();
		// Here jsonArray must not be null, unlike in pages; non-object elements are dropped, so
		// the list can be shorter than the array.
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

	public String getTitle() {
		return title;
	}

	public String getAreaid() {
		return areaid;
	}

	public void setAreaid(String areaid) {
		this.areaid = areaid;
	}

	public String getGradeid() {
		return gradeid;
	}

	public void setGradeid(String gradeid) {
		this.gradeid = gradeid;
	}

	public String getSubjectid() {
		return subjectid;
	}

	public void setSubjectid(String subjectid) {
		this.subjectid = subjectid;
	}

	public String getSchoolid() {
		return schoolid;
	}

	public void setSchoolid(String schoolid) {
		this.schoolid = schoolid;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public String getDifficulty() {
		return difficulty;
	}

	public String getIs_hot() {
		return is_hot;
	}

	public String getIs_new() {
		return is_new;
	}

	public String getLink() {
		return link;
	}

	public String getShare_link() {
		return share_link;
	}

	public ArrayList<HashMap<String, String>> getPreview_qArrayList() {
		return preview_q;
	}

	public ArrayList<HashMap<String, String>> getPreview_aArrayList() {
		return preview_a;
	}
}
