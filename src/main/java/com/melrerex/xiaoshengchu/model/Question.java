/*
 * Builds questions from org.json data: jsonArray2ModelList hands each object element to
 * jsonObject2Model, which copies the string fields, keeping their defaults for missing keys. When
 * an answer object is present, it is stored twice: as its JSON text in answer, and as an Answer
 * built by Answer.jsonObject2Model in answerModel. Only askid has a setter.
 */
package com.melrerex.xiaoshengchu.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A homework question or a consultation. status is "0" while waiting, "1" once answered and "-1"
 * when rejected; answer holds the answer object's JSON text, "" while there is none.
 */
public class Question implements Serializable {
	private String askid = "";
	private String content = "";
	private String image = "";
	private String inputtime = "";
	private String status = "0";
	private String subject = "";
	private String subjectid = "";
	private String share_link = "";
	private String answer = "";
	/**
	 * Null when the reply has no answer object, the same case in which answer stays ""; callers of
	 * getAnswerModel must allow for null.
	 */
	private Answer answerModel;

	public static Question jsonObject2Model(JSONObject json) {
		Question question = new Question();
		question.askid = json.optString("askid", question.askid);
		question.content = json.optString("content", question.content);
		question.image = json.optString("image", question.image);
		question.inputtime = json.optString("inputtime", question.inputtime);
		question.status = json.optString("status", question.status);
		question.subject = json.optString("subject", question.subject);
		question.subjectid = json.optString("subjectid", question.subjectid);
		question.share_link = json.optString("share_link", question.share_link);
		// optJSONObject gives null for a missing key and for a value that is not an object, such
		// as a string, so then both answer fields keep their defaults.
		JSONObject answer = json.optJSONObject("answer");
		if (answer != null) {
			question.answer = answer.toString();
			question.answerModel = Answer.jsonObject2Model(answer);
		}
		return question;
	}

	public static ArrayList<Question> jsonArray2ModelList(JSONArray jsonArray) {
		ArrayList<Question> list = new ArrayList<Question>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.optJSONObject(i);
			if (json != null) {
				list.add(jsonObject2Model(json));
			}
		}
		return list;
	}

	public String getAskid() {
		return askid;
	}

	public void setAskid(String askid) {
		this.askid = askid;
	}

	public String getContent() {
		return content;
	}

	public String getImage() {
		return image;
	}

	public String getInputtime() {
		return inputtime;
	}

	public String getStatus() {
		return status;
	}

	public String getSubject() {
		return subject;
	}

	public String getSubjectid() {
		return subjectid;
	}

	public String getShare_link() {
		return share_link;
	}

	public String getAnswer() {
		return answer;
	}

	public Answer getAnswerModel() {
		return answerModel;
	}
}
