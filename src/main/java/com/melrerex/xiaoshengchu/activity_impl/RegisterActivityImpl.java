/*
 * Runs a sign-up screen that collects an account (a mobile number or an e-mail address), a
 * password and a nickname, checks them locally, then asks ApiCaller to send a verification code.
 * The constructor turns intent extras into flags and calls initialize, which runs initViews,
 * initData and loadData in that order, so initData's listeners replace the default close action
 * that initViews gives bt_cancle. registerHandler takes the code-sending reply and opens
 * VerifyMobileActivity with the entered values. loginHandler chains into userinfoHandler, which
 * stores the user and moves on to RegisterExActivity. A receiver for the "golddisplay" action
 * drives the GoldDisplay view, and userinfoHandler sends that broadcast itself.
 */
package com.melrerex.xiaoshengchu.activity_impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.activity.AskWebviewActivity;
import com.melrerex.xiaoshengchu.activity.HomeActivity;
import com.melrerex.xiaoshengchu.activity.ReadPaperActivity;
import com.melrerex.xiaoshengchu.activity.RegisterExActivity;
import com.melrerex.xiaoshengchu.activity.SettingActivity;
import com.melrerex.xiaoshengchu.activity.VerifyMobileActivity;
import com.melrerex.xiaoshengchu.component.GoldDisplay;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.util.StringUtil;
import com.melrerex.xiaoshengchu.web.ApiCaller;

public class RegisterActivityImpl extends BaseActivityImpl {
	EditText et_username;
	EditText et_password;
	EditText et_nickname;

	TextView tv_mobile;
	TextView tv_title;
	TextView tv_fogot;

	Button bt_add_info;
	Button bt_cancle;
	Button bt_return;
	LinearLayout ll_gold_container;
	GoldDisplay goldDisplay;

	ProgressDialog dialog;
	/**
	 * Defaults to empty rather than null, so the equals checks in initData are safe when the extra
	 * is absent.
	 */
	String FromTo = "";
	private boolean isFromGuideActivity = false;
	private boolean isFormSettingActivity = false;
	// true: register by mobile number, false: register by e-mail
	private boolean isMobile = true;
	private boolean isSendToEmail = false;

	public RegisterActivityImpl(Context context, View view, Intent intent) {
		super(context, view, intent);
		// Only the presence of each extra is tested and its value is ignored, so an extra put as
		// false still sets the flag to true.
		if (intent.hasExtra("isFromGuideActivity")) {
			isFromGuideActivity = true;
		}

		if (intent.hasExtra("isFormSettingActivity")) {
			isFormSettingActivity = true;
		}
		
		if (intent.hasExtra("isSendToEmail")) {
			isSendToEmail = true;
		}

		if (intent.hasExtra("FromTo")) {
			FromTo = intent.getStringExtra("FromTo");
		}
		// Runs after every flag is set, because initData and loadData branch on them.
		initialize();
	}

	@Override
	public void initialize() {
		initViews();
		initData();
		loadData();
		IntentFilter filter = new IntentFilter();
		filter.addAction("golddisplay");
		// The receiver is kept in registeredReceiver, and it only reacts to the "golddisplay"
		// action added to this filter.
		context.registerReceiver(registeredReceiver = new MyBroacastReceivier(), filter);
	}

	@Override
	public void initViews() {
		Button bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the soft keyboard before finishing, so it does not stay up over the
				// previous screen; bt_cancle and bt_return repeat the same steps.
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(),
						0);
				((Activity) context).finish();
			}
		});

		bt_cancle = (Button) findViewById(R.id.bt_cancle);
		bt_return = (Button) findViewById(R.id.bt_return);
		
		// This is only the default; initData may replace this listener according to where the
		// screen was opened from.
		bt_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(),
						0);
				((Activity) context).finish();
			}
		});
		
		bt_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(),
						0);
				((Activity) context).finish();
			}
		});

		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		et_nickname = (EditText) findViewById(R.id.et_nickname);

		bt_add_info = (Button) findViewById(R.id.bt_add_info);
		bt_add_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, RegisterExActivity.class);
				context.startActivity(intent);
			}
		});
		Button bt_register = (Button) findViewById(R.id.bt_register);
		bt_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checks run in order and only the first failure shows a toast. For example, a
				// 10-digit number fails the first check even when the password is also empty.
				// length() counts the raw characters, so "13800138000" passes but a number typed
				// with spaces fails.
				if (isMobile) {
					if (et_username.getText().toString().equals("")
							|| et_username.length() != 11) {
						Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT)
								.show();
					} else if (et_password.getText().toString().equals("")) {
						Toast.makeText(context, "密码不能为空", Toast.LENGTH_SHORT)
								.show();
					} else if (et_nickname.getText().toString().equals("")) {
						Toast.makeText(context, "昵称不能为空", Toast.LENGTH_SHORT)
								.show();
					} else if (et_password.getText().toString().length() < 6) {
						Toast.makeText(context, "密码长度不能小于6",
								Toast.LENGTH_SHORT).show();
					} else if (!MSApp.getInstance().isConnectNet()) {
						Toast.makeText(context, "网络没连接", Toast.LENGTH_SHORT)
								.show();
					} else {
						// dialog is created by initProgressDialog at the end of initViews, so it
						// already exists by the time a click arrives.
						if (dialog != null && !dialog.isShowing()) {
							dialog.show();
						}
						// The reply goes to registerHandler, which reads the fields again at that
						// point rather than using the values checked here.
						ApiCaller.sendCaptcha("sms", et_username.getText()
								.toString(), "2", registerHandler);
					}
				} else {
					if (et_username.getText().toString().equals("")
							|| !StringUtil.emailFormat(et_username.getText().toString())) {
						Toast.makeText(context, "请输入正确的邮箱地址", Toast.LENGTH_SHORT)
								.show();
					} else if (et_password.getText().toString().equals("")) {
						Toast.makeText(context, "密码不能为空", Toast.LENGTH_SHORT)
								.show();
					} else if (et_nickname.getText().toString().equals("")) {
						Toast.makeText(context, "昵称不能为空", Toast.LENGTH_SHORT)
								.show();
					} else if (et_password.getText().toString().length() < 6) {
						Toast.makeText(context, "密码长度不能小于6",
								Toast.LENGTH_SHORT).show();
					} else if (!MSApp.getInstance().isConnectNet()) {
						Toast.makeText(context, "网络没连接", Toast.LENGTH_SHORT)
								.show();
					} else {
						if (dialog != null && !dialog.isShowing()) {
							dialog.show();
						}
						ApiCaller.sendCaptcha("email", et_username.getText()
								.toString(), "2", registerHandler);
					}
				}
			}
		});

		tv_mobile = (TextView) findViewById(R.id.tv_mobile);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_fogot = (TextView) findViewById(R.id.tv_fogot);

		// isMobile starts as true, so the screen always opens in mobile mode.
		if (isMobile) {
			tv_mobile.setText("手机号码");
			tv_title.setText("手机注册");
			tv_fogot.setText("无法使用手机注册？");
		} else {
			tv_mobile.setText("邮箱");
			tv_title.setText("邮箱注册");
			tv_fogot.setText("使用手机注册    ");
		}

		// toggles between mobile and e-mail registration
		tv_fogot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isMobile) {
					isMobile = false;
				} else {
					isMobile = true;
				}
				// All three fields are cleared, so text typed for one mode is never checked under
				// the other mode's rules.
				et_password.setText("");
				et_nickname.setText("");
				et_username.setText("");
				if (isMobile) {
					tv_mobile.setText("手机号码");
					tv_title.setText("手机注册");
					tv_fogot.setText("无法使用手机注册？");
				} else {
					tv_mobile.setText("邮箱        ");
					tv_title.setText("邮箱注册");
					tv_fogot.setText("使用手机注册    ");
				}
				et_username.requestFocus();
			}
		});

		// GoldDisplay fills the container and stays idle until the receiver below calls
		// startDisplay.
		ll_gold_container = (LinearLayout) findViewById(R.id.ll_gold_container);
		goldDisplay = new GoldDisplay(context);
		ll_gold_container.addView(goldDisplay, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// This must run before any register click, because the click handlers and registerHandler
		// use dialog.
		initProgressDialog();
	}

	@Override
	public void initData() {
		// Each matching condition replaces the previous listener, so the last match wins. For
		// example, with isFromGuideActivity set and FromTo "Home_Activity", cancel opens
		// HomeActivity without finishing this screen.
		if (isSendToEmail) {
			bt_cancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(context,
							ReadPaperActivity.class);
					context.startActivity(mIntent);
				}
			});
		}
		if (isFromGuideActivity) {
			bt_cancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(context, HomeActivity.class);
					context.startActivity(mIntent);
					((Activity) context).finish();
				}
			});
		}
		if (isFormSettingActivity) {
			bt_cancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(context, SettingActivity.class);
					context.startActivity(mIntent);
					((Activity) context).finish();
				}
			});
		}
		if (FromTo.equals("Setting_Activity")) {
			bt_cancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(context, HomeActivity.class);
					context.startActivity(mIntent);
				}
			});
		}
		if (FromTo.equals("Home_Activity")) {
			bt_cancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(context, HomeActivity.class);
					context.startActivity(mIntent);
				}
			});
		}
		
		if (FromTo.equals("AskWebview_Activity")) {
			bt_cancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent mIntent = new Intent(context, AskWebviewActivity.class);
					context.startActivity(mIntent);
				}
			});
		}
	}

	@Override
	public void loadData() {
		// Logged-in users see the add-info button in place of cancel; INVISIBLE still keeps each
		// button's space in the layout. userinfoHandler calls this again once the new user is
		// stored.
		if (MSApp.getInstance().IsLogin()) {
			bt_add_info.setVisibility(View.VISIBLE);
			bt_cancle.setVisibility(View.INVISIBLE);
		} else {
			bt_add_info.setVisibility(View.INVISIBLE);
			bt_cancle.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {

	}

	private void initProgressDialog() {
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在注册...");
		// Being cancelable lets the user close the spinner, but the request keeps running and its
		// handler still fires.
		dialog.setCancelable(true);
	}

	@Override
	public void onStop() {
	}

	// captcha sent: continue to the verification screen
	ApiCaller.ResultHandler<Integer> registerHandler = new ApiCaller.ResultHandler<Integer>() {
		public void doResult(Integer result, MyError error) {
			// isMobile and the field contents are read when the reply arrives, not when the request
			// was sent.
			if (error.getErrorCode() == ErrorCode.OK) {
				dialog.dismiss();
				if (isMobile) {
					Toast.makeText(context, R.string.verify_mobile_success,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, R.string.verify_email_success,
							Toast.LENGTH_LONG).show();
				}
				// The next screen gets the mode and the entered values: "refresh" carries
				// isMobile, and the account goes under "mobile" or "email" to match the mode.
				Intent intent = new Intent(context, VerifyMobileActivity.class);
				intent.putExtra("fromto", FromTo);
				intent.putExtra("refresh", isMobile);
				if (isMobile) {
					intent.putExtra("mobile", et_username.getText().toString());
				} else {
					intent.putExtra("email", et_username.getText().toString());
				}
				if(isSendToEmail){
					intent.putExtra("isSendToEmail", "isSendToEmail");
				}
				if (isFormSettingActivity) {
					intent.putExtra("isFormSettingActivity", true);
				}
				intent.putExtra("nickname", et_nickname.getText().toString());
				intent.putExtra("password", et_password.getText().toString());
				((Activity) context).startActivityForResult(intent, 103);
			}
			else {
				// The server message is used when it is not empty; otherwise the default failure
				// text is shown.
				String toastContent = "注册失败";
				if (!error.getMessage().equals("")) {
					toastContent = error.getMessage();
				}
				Toast.makeText(context, toastContent, Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			// Runs after both success and failure, so the keyboard is hidden either way.
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_username.getWindowToken(), 0);
		}
	};

	/**
	 * On success it continues only if the app now reports a logged-in state: it calls persistLoad,
	 * then requests user info with the stored token. On failure it only dismisses the spinner.
	 */
	ApiCaller.ResultHandler<Integer> loginHandler = new ApiCaller.ResultHandler<Integer>() {
		public void doResult(Integer result, MyError error) {
			if (error.getErrorCode() == ErrorCode.OK) {
				if (MSApp.getInstance().IsLogin()) {
					MSApp.getInstance().persistLoad();
					ApiCaller.getUserInfo(MSApp.getInstance().appSettings.token,
							userinfoHandler);
				}
			} else {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}
	};

	/**
	 * On success it shows a toast and broadcasts a gold count of "3", which the receiver below
	 * shows as "+3". The rest of the work waits 1000 ms.
	 */
	ApiCaller.ResultHandler<User> userinfoHandler = new ApiCaller.ResultHandler<User>() {

		@Override
		public void doResult(final User result, MyError error) {
			if (error.getErrorCode() == ErrorCode.OK) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent("golddisplay");
				intent.putExtra("goldcount", "3");
				context.sendBroadcast(intent);
				getContentView().postDelayed(new Runnable() {

					@Override
					public void run() {
						// Inside the delayed task the order is: notify listeners, store the user,
						// refresh the buttons, hide the keyboard, open RegisterExActivity, then
						// finish.
						Intent intent = new Intent("login");
						intent.putExtra("register", "register");
						// A copy of the "login" intent carries the "register" extra, and a
						// separate plain "register" broadcast follows it.
						context.sendBroadcast(new Intent(intent));
						context.sendBroadcast(new Intent("register"));
						LogicControl.inserOrUpdateUser(result);
						loadData();
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getContentView()
								.getWindowToken(), 0);
						Intent exIntent = new Intent(context,
								RegisterExActivity.class);
						// Passes the guide-entry flag on, so RegisterExActivity knows where the
						// user entered from.
						if (isFromGuideActivity) {
							exIntent.putExtra("isFromGuideActivity", true);
						}
						context.startActivity(exIntent);
						((Activity) context).finish();
					}
				}, 1000);
			} else {
				// On failure the spinner is dismissed and the screen is closed without any toast.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				((Activity) context).finish();
			}
		}
	};

	/**
	 * Registered in initialize; it runs on the main thread, so it can update the GoldDisplay view
	 * directly.
	 */
	public class MyBroacastReceivier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again, so only "golddisplay" intents reach the extras lookup.
			if (intent != null && intent.getAction() != null
					&& intent.getAction().equals("golddisplay")) {
				Bundle b = intent.getExtras();
				// The count arrives as a String and is prefixed with "+", so the extra "3"
				// displays as "+3".
				String count = b.getString("goldcount");
				goldDisplay.setGoldCount("+" + count);
				goldDisplay.startDisplay(0);
			}
		}

	}

}
