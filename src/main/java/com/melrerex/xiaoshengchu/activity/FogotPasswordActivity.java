/*
 * Collects an email address, checks that it is filled in and well formed with
 * StringUtil.emailFormat, then calls ApiCaller.forgotPassword with it and the device id. The reply
 * goes to fogotHandler. On ErrorCode.OK it hides the keyboard, finishes and shows a toast asking
 * the user to check their mailbox. Otherwise it shows the server's message or a generic failure
 * toast.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.util.StringUtil;
import com.melrerex.xiaoshengchu.web.ApiCaller;
import com.melrerex.xiaoshengchu.web.ApiCaller.ResultHandler;

public class FogotPasswordActivity extends BaseActivity {
	Context context;
	EditText et_email;

	/**
	 * Looks only at the error code; the Integer result is ignored.
	 */
	ResultHandler<Integer> fogotHandler = new ResultHandler<Integer>() {
			@Override
			public void doResult(Integer result, MyError error) {
				if (error.getErrorCode() == ErrorCode.OK) {
					String mesString="请登陆邮箱并设置新密码";
					// The keyboard is hidden before finishing so it does not stay on screen over
					// the previous activity.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(et_email.getWindowToken(), 0); 
					((Activity) context).finish();
					Toast.makeText(context, mesString, Toast.LENGTH_SHORT).show();
				} else {
					String message = "操作失败";
					// An empty server message falls back to the generic "操作失败".
					if (!error.getMessage().equals("")) {
						message = error.getMessage();
					}
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			}

	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.fogot_password);
		et_email = (EditText) findViewById(R.id.et_email);

		Button bt_cancle = (Button) findViewById(R.id.bt_cancle);
		bt_cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_email.getWindowToken(), 0);
				finish();
			}
		});
		Button bt_ok = (Button) findViewById(R.id.bt_ok);
		bt_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty check comes before the format check, so each case gets its own toast
				// and no request is sent.
				if (et_email.getText().toString().equals("")) {
					Toast.makeText(context, "邮箱不能为空", Toast.LENGTH_SHORT).show();
				} else if (!StringUtil.emailFormat(et_email.getText()
						.toString())) {
					Toast.makeText(context, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
				} else {
				ApiCaller.forgotPassword(et_email.getText().toString(),
						MSApp.getInstance().getUniqueDeviceId(), fogotHandler);
				}
			}
		});

	}
}
