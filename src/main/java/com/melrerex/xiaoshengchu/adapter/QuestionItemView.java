/*
 * Builds one question row from the question_item layout and fills it from a Question: content,
 * subject label, relative time, status ribbon and an optional picture that opens
 * ImageBrowserActivity on tap. setQuestion drives setTime and setState, while the show flag
 * controls the status area independently of whether a question was given.
 */
package com.melrerex.xiaoshengchu.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.activity.ImageBrowserActivity;
import com.melrerex.xiaoshengchu.component.RoundedImageView;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.model.Question;
import com.melrerex.xiaoshengchu.util.DateTools;
import com.nostra13.universalimageloader.core.ImageLoader;

public class QuestionItemView extends LinearLayout {

	Context context;

	TextView tv_subject; // 科目
	TextView tv_time; // 时间
	TextView tv_content; // 描述
	RoundedImageView iv_attach; // 图片
	ImageView iv_state; // 状态
	LinearLayout ll_state;

	public QuestionItemView(Context context_) {
		super(context_);
		this.context = context_;
		View view = LayoutInflater.from(context).inflate(R.layout.question_item, null);
		addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		tv_subject = (TextView) findViewById(R.id.tv_subject);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_content = (TextView) findViewById(R.id.tv_content);
		iv_attach = (RoundedImageView) findViewById(R.id.iv_attach);
		iv_attach.setCornerRadius((int) (2 * Define.DENSITY));
		iv_state = (ImageView) findViewById(R.id.iv_state);
		ll_state = (LinearLayout) findViewById(R.id.ll_state);
	}

	/**
	 * With a null question, the text, time, ribbon and picture keep whatever they showed before;
	 * only ll_state visibility is updated.
	 */
	public void setQuestion(final Question question, boolean show, boolean showsub) {
		if (question != null) {
			tv_content.setText(question.getContent());
			tv_subject.setText(question.getSubject());

			// The subject label shows only when showsub is true and both subject id and subject
			// name are non-null and non-blank after trimming. Otherwise INVISIBLE keeps its space
			// in the layout.
			if (showsub && question.getSubjectid() != null && question.getSubject() != null
					&& !question.getSubjectid().trim().equals("") && !question.getSubject().trim().equals("")) {
				tv_subject.setVisibility(View.VISIBLE);
			} else {
				tv_subject.setVisibility(View.INVISIBLE);
			}

			setTime(question.getInputtime());
			setState(question.getStatus());
			// getImage must be non-null here; an empty string hides the picture.
			if (question.getImage().equals("")) {
				iv_attach.setVisibility(View.GONE);
			} else {
				iv_attach.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(question.getImage(), iv_attach);
				iv_attach.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ImageBrowserActivity.class);
						intent.putExtra("url", question.getImage());
						context.startActivity(intent);
					}
				});

			}
		}

		ll_state.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	public void setTime(String timestr) {

		if (timestr == null || timestr.equals("")) {
		} else {

			try {
				long time = Long.parseLong(timestr);
				// Converts seconds to milliseconds, so "90" becomes 90000; a parse failure leaves
				// the raw string as the label.
				time = time * 1000;
				timestr = DateTools.timestampToStr(time, "yyyy-MM-dd");
				// A time later than the device clock reads 刚刚; this is checked first, so a future
				// time gets 刚刚 even when it falls today.
				if (time > System.currentTimeMillis()) {
					timestr = "刚刚";
				} else if (DateTools.isToday(time)) {
					timestr = DateTools.timestampToStr(time, "HH:mm");
				} else if (DateTools.isNDaysAgo(time, 1)) {
					timestr = "昨天";
				} else if (DateTools.isThisYear(time)) {
					timestr = DateTools.timestampToStr(time, "MM-dd");
				}

			} catch (Exception e) {

			}
		}

		tv_time.setText(timestr);
	}

	public void setState(String state) {
		// Grey is set first, so a null or unrecognised state still shows ribbon_grey; "-1" uses
		// ribbon_org and "1" uses ribbon_grn.
		iv_state.setImageResource(R.drawable.ribbon_grey);
		if (state != null) {

			if (state.equals("0")) {
				iv_state.setImageResource(R.drawable.ribbon_grey);
			} else if (state.equals("-1")) {
				iv_state.setImageResource(R.drawable.ribbon_org);
			} else if (state.equals("1")) {
				iv_state.setImageResource(R.drawable.ribbon_grn);
			}
		}
	}

}
