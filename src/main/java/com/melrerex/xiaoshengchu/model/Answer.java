package com.melrerex.xiaoshengchu.model;

import org.json.JSONObject;

import java.io.Serializable;

/** The answer to a question: its text, an optional image, its time (unix seconds) and tips. */
public class Answer implements Serializable {
	private String content = "";
	private String image = "";
	private String time = "";
	private String tips = "";

	static Answer jsonObject2Model(JSONObject json) {
		Answer answer = new Answer();
		answer.content = json.optString("content", answer.content);
		answer.image = json.optString("image", answer.image);
		answer.time = json.optString("time", answer.time);
		answer.tips = json.optString("tips", answer.tips);
		return answer;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImage() {
		return image;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTips() {
		return tips;
	}
}
