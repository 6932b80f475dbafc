/*
 * Builds a tip row from the same answer_item layout that AnswerItemView inflates and fills it from
 * an Answer and a state code. setAnser works like AnswerItemView's, but it always uses the plain
 * answer ribbon for state "1" and takes no override flags. setTime gives special labels only to
 * today and yesterday.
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
import com.melrerex.xiaoshengchu.activity.FeedbackActivity;
import com.melrerex.xiaoshengchu.activity.ImageBrowserActivity;
import com.melrerex.xiaoshengchu.component.RoundedImageView;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.model.Answer;
import com.melrerex.xiaoshengchu.util.DateTools;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TipsItemView extends LinearLayout {

	Context context;

	TextView tv_subject; // 科目
	TextView tv_time; // 时间
	TextView tv_content; // 描述
	RoundedImageView iv_attach; // 图片
	ImageView iv_state; // 状态
	LinearLayout ll_state;
	TextView tv_feedback; // 反馈

	public TipsItemView(Context context_) {
		super(context_);
		this.context = context_;
		// answer_item supplies tv_feedback, which the constructor wires to open FeedbackActivity.
		View view = LayoutInflater.from(context).inflate(R.layout.answer_item, null);
		addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		tv_subject = (TextView) findViewById(R.id.tv_subject);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_content = (TextView) findViewById(R.id.tv_content);
		iv_attach = (RoundedImageView) findViewById(R.id.iv_attach);
		iv_attach.setCornerRadius((int) (2 * Define.DENSITY));
		iv_state = (ImageView) findViewById(R.id.iv_state);
		ll_state = (LinearLayout) findViewById(R.id.ll_state);
		tv_feedback = (TextView) findViewById(R.id.tv_feedback);
		tv_feedback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FeedbackActivity.class);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * state must be non-null because equals is called on it; any other value leaves content and
	 * ribbon as they were, with the feedback link and picture hidden.
	 */
	public void setAnser(final Answer answer, String state) {

		tv_feedback.setVisibility(View.GONE);
		iv_attach.setVisibility(View.GONE);

		// 状态, 1回答，0未回答，-1无答案或提问不清晰，
		// 1, 有回答，展示回答文本，如果有图，展示图，
		if (state.equals("1")) {
			if (answer != null) {
				tv_content.setText(answer.getContent());
				setTime(answer.getTime());
				// An empty image string hides the picture; a non-null image is required for this
				// check.
				if (answer.getImage().equals("")) {
					iv_attach.setVisibility(View.GONE);
				} else {
					iv_attach.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(answer.getImage(), iv_attach);
					iv_attach.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, ImageBrowserActivity.class);
							intent.putExtra("url", answer.getImage());
							context.startActivity(intent);
						}
					});

				}
			}

			iv_state.setImageResource(R.drawable.ribbon_answer_left);

		} else if (state.equals("0")) {
			tv_content.setText("专家正在解答中，等候时间可能稍长，建议您先浏览Apps的其他内容…");
			iv_state.setImageResource(R.drawable.ribbon_gray_left);
		} else if (state.equals("-1")) {
			tv_content.setText("很遗憾，问题不清晰或不完整，请查看问题或者照片的清晰度。如有任何使用上的疑问，请随时反馈给我们，谢谢你的支持！");
			tv_feedback.setVisibility(View.VISIBLE);
			iv_state.setImageResource(R.drawable.ribbon_org_left);
		}
	}

	public void setTime(String timestr) {

		// Null or empty strings skip formatting and are passed to tv_time as is.
		if (timestr == null || timestr.equals("")) {
		} else {

			try {
				long time = Long.parseLong(timestr);
				// Input is Unix seconds; for example, "120" becomes 120000 milliseconds.
				time = time * 1000;
				// Full yyyy-MM-dd stays for anything before yesterday, with no this-year short
				// form. Today shows 今天 rather than a clock time, and a string that fails to parse
				// is shown raw.
				timestr = DateTools.timestampToStr(time, "yyyy-MM-dd");
				if (DateTools.isToday(time)) {
					timestr = "今天";
				} else if (DateTools.isNDaysAgo(time, 1)) {
					timestr = "昨天";
				}

			} catch (Exception e) {

			}
		}

		tv_time.setText(timestr);
	}

}
