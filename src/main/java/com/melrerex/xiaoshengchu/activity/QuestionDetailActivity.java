/*
 * Shows one question with its answer and optional tips, and lets the user share a screenshot of
 * it. The question comes from the launching intent, or is an empty one if the intent has none, and
 * is drawn at once. It is then refetched from the server; detailHandler replaces the field with
 * the fresh copy, saves it through LogicControl and redraws. Views are built in initViews before
 * loadData fills them, so that order must hold.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.tencent.qq.QQ;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.adapter.AnswerItemView;
import com.melrerex.xiaoshengchu.adapter.QuestionItemView;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.Answer;
import com.melrerex.xiaoshengchu.model.Question;
import com.melrerex.xiaoshengchu.util.BitmapUtils;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import java.io.File;
import java.util.HashMap;

public class QuestionDetailActivity extends BaseActivity {
	Button bt_share;
	TextView tv_title;

	LinearLayout ll_question, ll_answer, ll_tips;
	QuestionItemView questionItemView;
	/**
	 * tipsItemView is created once and only attached to ll_tips while the answer carries non-empty
	 * tips.
	 */
	AnswerItemView answerItemView, tipsItemView;

	ProgressDialog dialog;

	Context context;
	Question question;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.question_detail);
		if (this.getIntent() != null && getIntent().getExtras().containsKey("question")) {
			question = (Question) getIntent().getExtras().getSerializable("question");
		}
		initialize();
	}

	/**
	 * initData runs before the server request so that question.getAskid() has a non-null question
	 * even when the intent held none.
	 */
	public void initialize() {
		initViews();
		initData();
		loadData();
		// fetch the full question detail from the server
		ApiCaller.getQuestionDetail(MSApp.getInstance().appSettings.token, question.getAskid(), detailHandler);

	}

	private void initViews() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		Button bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The soft keyboard is hidden using the content view's window token before the
				// screen closes.
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
				((Activity) context).finish();
			}
		});
		Button bt_share = (Button) findViewById(R.id.bt_share);
		bt_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ll_container view is captured as a bitmap and written to share_temp.png
				// under the app picture path, replacing any earlier file. It is then reloaded
				// through loadBitmap with 440 and written back to the same path, so the shared
				// file is the reloaded image.
				View container = findViewById(R.id.ll_container);
				Bitmap bitmap = BitmapUtils.shotScreen(container);
				String shareImage = MSApp.getInstance().getPicPath() + "share_temp.png";
				if (new File(shareImage).exists())
					new File(shareImage).delete();
				BitmapUtils.saveBitmap(shareImage, bitmap);

				Bitmap scaledBitmap = BitmapUtils.loadBitmap(context, shareImage, 440);
				BitmapUtils.saveBitmap(shareImage, scaledBitmap);

				ShareSDK.initSDK(context);
				final OnekeyShare onekeyShare = new OnekeyShare();
				String conteString = "给大家推荐一个可以问作业的APP，不用谢我，请叫我雷锋。 (*/ω＼)";
				String url = question.getShare_link();


				onekeyShare.setTitle(getResources().getString(R.string.app_name));
				// The share text is the fixed message followed directly by the question's share
				// link.
				onekeyShare.setText(conteString + url);
				onekeyShare.setImagePath(shareImage);
				onekeyShare.setTitleUrl(url);
				onekeyShare.setUrl(url);
				onekeyShare.setFilePath(shareImage);
				onekeyShare.setSiteUrl(url);
				onekeyShare.setComment(conteString + url);
				onekeyShare.setNotification(R.drawable.icon_small, "正在分享...");
				onekeyShare.setCallback(new PlatformActionListener() {
					@Override
					public void onError(Platform platform, int action, Throwable throwable) {
						// errors from QQ and Renren are not reported
						if (!platform.getName().equals(QQ.NAME) && !platform.getName().equals(Renren.NAME)) {
							// Errors from every other platform are passed on to OnekeyShare's own
							// handler; completion and cancel are always passed on.
							onekeyShare.onError(platform, action, throwable);
						}

					}

					@Override
					public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
						onekeyShare.onComplete(platform, action, hashMap);
					}

					@Override
					public void onCancel(Platform platform, int action) {
						onekeyShare.onCancel(platform, action);
					}
				});

				onekeyShare.show(context);

			}
		});
		if (question != null) {
			// Status "0" sets the "no answer yet" title and status "-1" sets the "review not
			// passed" title. Both hide the share button; other statuses keep the layout's title.
			if (question.getStatus().equals("0")) {
				tv_title.setText("暂无解答");
				bt_share.setVisibility(View.INVISIBLE);
			} else if (question.getStatus().equals("-1")) {
				tv_title.setText("审核未过");
				bt_share.setVisibility(View.INVISIBLE);
			}
		}
		ll_question = (LinearLayout) findViewById(R.id.ll_question);

		ll_answer = (LinearLayout) findViewById(R.id.ll_answer);
		ll_tips = (LinearLayout) findViewById(R.id.ll_tips);
		questionItemView = new QuestionItemView(context);
		ll_question.addView(questionItemView);

		answerItemView = new AnswerItemView(context);
		ll_answer.addView(answerItemView);
		tipsItemView = new AnswerItemView(context);
		initProgressDialog();

	}

	View getContentView() {
		return findViewById(R.id.ll_content_view);
	}

	private void initProgressDialog() {
		dialog = new ProgressDialog(context);
		dialog.setMessage("加载中...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
	}

	ApiCaller.ResultHandler<Question> detailHandler = new ApiCaller.ResultHandler<Question>() {

		@Override
		public void doResult(Question q,  MyError error) {
			// A non-OK error code or a null question only shows the error message and closes the
			// loading dialog if it is open; the shown question stays unchanged.
			if (error.getErrorCode() != ErrorCode.OK || (q == null)) {
				Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
				if ((dialog != null) && dialog.isShowing()) {
					dialog.dismiss();
				}
			} else {
				// The fetched question takes the askid of the current one before replacing it, so
				// the stored and shown record keep that ID.
				q.setAskid(QuestionDetailActivity.this.question.getAskid());
				question = q;
				LogicControl.inserOrUpdateQuestion(QuestionDetailActivity.this.question, true);
				loadData();
			}
		}
	};

	private void loadData() {
		if (question != null) {
			questionItemView.setQuestion(question, false, true);
			// An answer is shown with status "1" only when the answer text is non-empty, the
			// answer model exists and the status is "1". Statuses "0" and "-1" are passed through
			// with no answer, and any other case falls back to "0".
			if ((!question.getAnswer().equals("")) && (question.getAnswerModel() != null) && question.getStatus().equals("1")) {
				answerItemView.setAnser(question.getAnswerModel(), "1", true,false);
			} else if (question.getStatus().equals("0") || question.getStatus().equals("-1")) {
				answerItemView.setAnser(null, question.getStatus(), true,false);
			} else {

				answerItemView.setAnser(null, "0", true,false);
			}
			if ((!question.getAnswer().equals("")) && (question.getAnswerModel() != null) && question.getStatus().equals("1") && !question.getAnswerModel().getTips().equals("")) {
				// ll_tips is cleared before tipsItemView is added, because adding the same view
				// again while it still has that parent would throw on a second loadData.
				ll_tips.removeAllViews();
				// The tips are shown through a new Answer holding the answer's time and its tips
				// text as content.
				Answer a = new Answer();
				a.setTime(question.getAnswerModel().getTime());
				a.setContent(question.getAnswerModel().getTips());
				tipsItemView.setAnser(a, "1", false,true);
				ll_tips.addView(tipsItemView);
			} else {
				ll_tips.removeAllViews();
			}
		} else {
			ll_answer.removeAllViews();
		}
	}

	public void initData() {
		if (question == null) {
			question = new Question();
		}
	}
}
