/*
 * Runs the login screen. It checks the account and password, shows a progress dialog and calls
 * ApiCaller.login 300 ms later. On success it stores the user locally, then requests today's gold
 * count and the user profile. The steps are linked by broadcasts: the profile handler sends
 * "login" one second after its answer, and the gold handler sends "golddisplay". The receiver
 * registered in initialize finishes the activity on "login" or "logout" and animates the gold
 * count on "golddisplay". Flags read from the intent extras decide whether a result is set on
 * finishing, and they are forwarded to the register screen.
 */
package com.melrerex.xiaoshengchu.activity_impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.activity.FogotPasswordActivity;
import com.melrerex.xiaoshengchu.activity.RegisterActivity;
import com.melrerex.xiaoshengchu.component.GoldDisplay;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.util.StringUtil;
import com.melrerex.xiaoshengchu.web.ApiCaller;

public class LoginActivityImpl extends BaseActivityImpl {
	EditText et_username;
	EditText et_password;
	TextView tv_fogot;
	ProgressDialog dialog;
	GoldDisplay goldDisplay;
	LinearLayout ll_gold_container;

	private boolean isFromGuideActivity = false;
	private boolean isFormSettingActivity = false;

	boolean isSendToEmail = false;
	/**
	 * The value "Setting_Activity" makes the receiver set result 201 before finishing; it is also
	 * forwarded to the register screen.
	 */
	String FromTo = "";

	/**
	 * This constructor reads no extras, so every flag stays false and FromTo stays "".
	 */
	public LoginActivityImpl(Context context, int view_res, Intent intent) {
		super(context, view_res, intent);
		initialize();
	}

	public LoginActivityImpl(Context context, View view, Intent intent) {
		super(context, view, intent);
		// Extras are read before initialize, since the click handlers and the receiver use these
		// flags.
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
		initialize();
	}

	@Override
	public void initialize() {
		initViews();
		initData();
		loadData();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("login");
		intentFilter.addAction("logout");
		intentFilter.addAction("golddisplay");

		// The receiver is registered each time initialize runs and is kept in registeredReceiver.
		context.registerReceiver(registeredReceiver = new MyBroacastReceivier(), intentFilter);
	}

	public class MyBroacastReceivier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals("login")
						|| intent.getAction().equals("logout")) {
					// Result 201 carries the received broadcast intent and is set only when opened
					// for email or from settings; otherwise the activity finishes with no result
					// set.
					if (isSendToEmail) {
						((Activity) context).setResult(
								201, intent);
					} else if ("Setting_Activity".equals(FromTo)) {
						((Activity) context).setResult(
								201, intent);
					}

					((Activity) context).finish();
				} else if (intent.getAction().equals("golddisplay")) {
					// The count arrives as a string and is shown with a plus sign, so "5" is shown
					// as "+5".
					if (intent.getExtras().containsKey("goldcount")) {
						String count = intent.getExtras().getString(
								"goldcount");
						goldDisplay.setGoldCount("+" + count);
						goldDisplay.startDisplay(0);
					}
				}
			}
		}
	}

	@Override
	public void initViews() 
	{

		Button bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				// Hides the soft keyboard before finishing, using the content view's window token.
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);  
				  
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(),  
						0 );  
		        ((Activity)context).finish();
			}
		});
		Button bt_cancle = (Button) findViewById(R.id.bt_cancle);
		bt_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);  
				  
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(),  
						0 );  
			       ((Activity)context).finish();

			}
		});

		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);

		Button bt_login = (Button) findViewById(R.id.bt_login);
		bt_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 帐号须为邮箱或11位手机号
				if (et_username.getText().toString().equals("")
						|| !StringUtil.emailFormat(et_username.getText()
								.toString())) {
					if (et_username.getText().length() != 11) {
						Toast.makeText(context, "请输入正确格式的帐号",
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				if (et_password.getText().toString().equals("")) {
					Toast.makeText(context, "密码不能为空", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (!MSApp.getInstance().isConnectNet()) {
						Toast.makeText(context, "网络没连接", Toast.LENGTH_SHORT)
								.show();
					} else {
						// Shows the dialog only when it is not already showing, so repeated taps
						// do not reopen it.
						if (dialog != null && !dialog.isShowing()) {
							dialog.show();
						}

						// Login runs 300 ms after the tap from the view's message queue, and reads
						// both fields at that moment.
						getContentView().postDelayed(new Runnable() {

							@Override
							public void run() {
								ApiCaller.login(et_username.getText()
										.toString(), et_password.getText()
										.toString(), loginHandler);
							}
						}, 300);

					}

				}
			}
		});

		Button bt_register = (Button) findViewById(R.id.bt_register);
		bt_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, RegisterActivity.class);
				if (isFromGuideActivity) {
					intent.putExtra("isFromGuideActivity", true);
				}
				if (isFormSettingActivity) {
					intent.putExtra("isFormSettingActivity", true);
				}
				if (isSendToEmail) {
					// Forwarded as a string rather than a boolean; the register screen's
					// hasExtra-style check still detects it.
					intent.putExtra("isSendToEmail", "isSendToEmail");
				}
				intent.putExtra("FromTo", FromTo);
				((Activity) context).startActivityForResult(intent,
						103);
			}
		});

		tv_fogot = (TextView) findViewById(R.id.tv_fogot);
		tv_fogot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, FogotPasswordActivity.class);
				context.startActivity(intent);
			}
		});
		
		initProgressDialog();

		goldDisplay = new GoldDisplay(context);
		ll_gold_container = (LinearLayout) findViewById(R.id.ll_gold_container);
		// The gold animation view fills its container in both directions.
		ll_gold_container.addView(goldDisplay, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));

	}

	ApiCaller.ResultHandler<Integer> loginHandler = new ApiCaller.ResultHandler<Integer>() {

		@Override
		public void doResult(Integer status, MyError error) {

			// The success path acts only if MSApp also reports a logged-in state. The keyboard is
			// hidden and the dialog is dismissed below in every case.
			if (error.getErrorCode() == ErrorCode.OK) {
				// 登陆成功
				if (MSApp.getInstance().IsLogin()) {
					Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show();
					
					User user = new User();
					MSApp.getInstance().persistLoad();
					if (MSApp.getInstance().appSettings.username.length() == 11
							&& !MSApp.getInstance().appSettings.username
									.contains("@")) {
						user.setMobile(MSApp.getInstance().appSettings.username);

					} else {
						user.setEmail(MSApp.getInstance().appSettings.username);
					}

					LogicControl.inserOrUpdateUser(user);

					// Both follow-up requests use the stored token; the profile answer is what
					// finally triggers the "login" broadcast that closes this screen.
					ApiCaller.getTodayGold(
							MSApp.getInstance().appSettings.token,
							getGoldCountHandler);
					
					// 拿取个人资料
					ApiCaller.getUserInfo(MSApp.getInstance().appSettings.token, userinfoHandler);

				}

			} else {
				// An error with an empty message shows no toast.
				if (!error.getMessage().equals("")) {
					String message = error.getMessage();
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			}

			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);  
			  
			imm.hideSoftInputFromWindow(et_username.getWindowToken(),  
					0 );  
		    if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	};
	
	ApiCaller.ResultHandler<User> userinfoHandler = new ApiCaller.ResultHandler<User>() {

		@Override
		public void doResult(User result, MyError error) {
			if (error.getErrorCode() == ErrorCode.OK) {
				if (result != null) {
					// 保存数据到数据库
					System.out.println("存入数据库的数据：" + "邮箱"
							+ result.getEmail() + "；手机：" + result.getMobile()
							+ "；年级ID：" + result.getGradeid());
					LogicControl.inserOrUpdateUser(result);
				}
			}
			// "login" is broadcast one second after the profile answer whether or not it
			// succeeded, so the screen still closes after a failed profile fetch.
			getContentView().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					context.sendBroadcast(new Intent("login"));
				}
			}, 1000);
		}
	};

	private ApiCaller.ResultHandler<Integer> getGoldCountHandler = new ApiCaller.ResultHandler<Integer>() {

		@Override
		public void doResult(Integer result, MyError error) {
			if (error.getErrorCode() == ErrorCode.OK) {
				// Only a positive count is broadcast, so a zero gold day shows no animation.
				if (result > 0) {
					Intent intent = new Intent("golddisplay");
					intent.putExtra("goldcount", result + "");
					context.sendBroadcast(intent);
				}
			}
		}
	};

	private void initProgressDialog() {
		// Created once in initViews and reused for every login attempt.
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在登录...");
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
}
