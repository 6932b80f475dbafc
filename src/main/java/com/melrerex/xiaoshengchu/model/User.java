/*
 * Builds the user profile from one org.json object: jsonObject2Model copies nine fields as
 * strings, and a missing key keeps the default, "0" for gold and "" for the rest. Seven fields
 * have setters, so a parsed profile can be edited in place; avatar and gold have only getters.
 */
package com.melrerex.xiaoshengchu.model;

import org.json.JSONObject;

import java.io.Serializable;

/** The logged-in user's profile; gold is a count of coins. */
public class User implements Serializable {
	private String nickname = "";
	private String email = "";
	private String mobile = "";
	private String avatar = "";
	/**
	 * Kept as text: a reply without gold reads "0", and one with "gold": 3 reads "3", since
	 * optString turns the number into its text.
	 */
	private String gold = "0";
	private String grade = "";
	private String gradeid = "";
	private String scienceid = "";
	private String identity = "";

	/**
	 * json must not be null; each key is read on its own, so a partial object yields a User with
	 * defaults for every other field.
	 */
	public static User jsonObject2Model(JSONObject json) {
		User user = new User();
		user.nickname = json.optString("nickname", user.nickname);
		user.email = json.optString("email", user.email);
		user.mobile = json.optString("mobile", user.mobile);
		user.avatar = json.optString("avatar", user.avatar);
		user.gold = json.optString("gold", user.gold);
		user.grade = json.optString("grade", user.grade);
		user.gradeid = json.optString("gradeid", user.gradeid);
		user.scienceid = json.optString("scienceid", user.scienceid);
		user.identity = json.optString("identity", user.identity);
		return user;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getGold() {
		return gold;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getGradeid() {
		return gradeid;
	}

	public void setGradeid(String gradeid) {
		this.gradeid = gradeid;
	}

	public String getScienceid() {
		return scienceid;
	}

	public void setScienceid(String scienceid) {
		this.scienceid = scienceid;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}
}
