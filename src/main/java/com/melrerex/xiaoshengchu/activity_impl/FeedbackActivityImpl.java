/*
 * Collects free-text feedback and sends it through ApiCaller.feedback, with a progress dialog
 * shown while the request runs. The send button checks the text, posts the dialog, attaches the
 * login token when one exists, and passes feedbackHandler as the callback. That handler finishes
 * the screen on success or toasts an error, and on either outcome dismisses the dialog after a
 * delay. The dialog is built at the end of initViews, after the listeners that use it, so those
 * listeners guard against it being null.
 */
package com.melrerex.xiaoshengchu.activity_impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.web.ApiCaller;

public class FeedbackActivityImpl extends BaseActivityImpl {

	EditText et_content;
	ProgressDialog dialog;

	/**
	 * Calls initialize from the constructor, so the views must already be inside contentView when
	 * this object is created.
	 */
	public FeedbackActivityImpl(Context context, View contentView, Intent intent) {
		super(context, contentView, intent);

		initialize();

	}

	@Override
	public void initialize() {
		initViews();
		initData();
		loadData();
	}

	@Override
	public void initViews() {

		Button bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Closes the soft keyboard first and then finishes the hosting activity; the cast
				// below needs context to be an Activity.
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(),
						0);

				((Activity) context).finish();

			}
		});

		et_content = (EditText) findViewById(R.id.et_content);

		// Focus is requested from a runnable queued on the view with a delay rather than
		// immediately, so it runs after the constructor and initialize have returned.
		getContentView().postDelayed(new Runnable() {

			@Override
			public void run() {
				et_content.requestFocus();

			}
		}, 8);

		Button bt_send = (Button) findViewById(R.id.bt_send);
		bt_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only an exactly empty string is rejected; text made only of spaces is still
				// sent.
				if (et_content.getText().toString().equals("")) {
					Toast.makeText(context, "反馈内容不能为空!", Toast.LENGTH_SHORT)
							.show();

				} else {
					// Showing is posted to the view's queue, and the isShowing check keeps a
					// second tap from showing the dialog again while it is already up.
					getContentView().post(new Runnable() {

						@Override
						public void run() {
							if (dialog != null && !dialog.isShowing()) {
								dialog.show();

							}

						}
					});


					// An empty token is sent when no user is logged in.
					String token = "";
					if (MSApp.getInstance().IsLogin()) {
						token = MSApp.getInstance().appSettings.token;
					}
					MSApp.getInstance().persistLoad();
					ApiCaller.feedback(et_content.getText().toString(), token,
							feedbackHandler);

				}

			}
		});

		initProgressDialog();

	}

	private void initProgressDialog() {
		dialog = new ProgressDialog(context);
		dialog.setMessage("加载中...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);


	}

	@Override
	public void initData() {

	}

	@Override
	public void loadData() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	ApiCaller.ResultHandler<Integer> feedbackHandler = new ApiCaller.ResultHandler<Integer>() {

		@Override
		public void doResult(Integer result, MyError error) {

			// Success is decided only by the error code; the Integer result is not read.
			if (error.getErrorCode() == ErrorCode.OK) {

				String mesString = "发送成功";

				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);

				// The dialog goes before its screen does.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				((Activity) context).finish();

				Toast.makeText(context, mesString, Toast.LENGTH_SHORT).show();

			} else {

				String message = "发送失败";

				if (!error.getMessage().equals("")) {
					message = error.getMessage();

				}

				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

			}

			// Runs on both success and failure. It checks isShowing because the dialog is
			// cancelable, or dismissed on success, and may already be gone.
			getContentView().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();

					}

				}
			}, 300);

		}
	};

}
