package com.melrerex.xiaoshengchu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melrerex.xiaoshengchu.model.Question;

import java.util.ArrayList;

/** Rows of QuestionItemView; show and showsub are handed to each row (state area, subject). */
public class QuestionAdapter extends BaseAdapter {

	private final Context context;
	private ArrayList<Question> questionList;
	private final boolean show;
	private final boolean showsub;

	public QuestionAdapter(Context context, ArrayList<Question> questionList, boolean show, boolean showsub) {
		this.context = context;
		this.questionList = questionList;
		this.show = show;
		this.showsub = showsub;
	}

	public void setQuestionList(ArrayList<Question> questionList) {
		this.questionList = questionList;
	}

	@Override
	public int getCount() {
		return questionList == null ? 0 : questionList.size();
	}

	@Override
	public Object getItem(int position) {
		return questionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		QuestionItemView itemView = convertView instanceof QuestionItemView ? (QuestionItemView) convertView
				: new QuestionItemView(context);
		itemView.setQuestion(questionList.get(position), show, showsub);
		return itemView;
	}
}
