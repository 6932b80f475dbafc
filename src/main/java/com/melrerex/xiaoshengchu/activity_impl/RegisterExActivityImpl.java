/*
 * Drives a profile-completion screen where the user picks a nickname, grade and identity through
 * child activities, enters a mobile number and SMS code, and submits. The shared user field is
 * loaded in initData, filled in by onActivityResult, and read by the submit chain. That chain runs
 * in order: setUserInfo, then set_infoHandler, which calls bindMobile on success, then
 * bindMobileHandler, which calls getUserInfo, then userinfoHandler. userinfoHandler broadcasts
 * "golddisplay" when gold increased. The inner receiver, registered in initialize, catches that
 * broadcast and animates the gain before the screen closes.
 */
package com.melrerex.xiaoshengchu.activity_impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.activity.HomeActivity;
import com.melrerex.xiaoshengchu.activity.ListPickerActivity;
import com.melrerex.xiaoshengchu.activity.NickNameActivity;
import com.melrerex.xiaoshengchu.component.GoldDisplay;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logger.Logger;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.util.MyTimer;
import com.melrerex.xiaoshengchu.util.MyTimer.MyTimerCallback;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import java.util.ArrayList;

public class RegisterExActivityImpl extends BaseActivityImpl {

	/**
	 * Never null once initData has run: it is either the stored record for the logged-in username
	 * or an empty User.
	 */
	User  user=null;
	TextView tv_nickname;
	TextView tv_grade;
	TextView tv_identity;
	EditText et_mobile;
	EditText et_code;
	Button   bt_get_code;
	LinearLayout ll_gold_container;
	GoldDisplay      goldDisplay;
	ProgressDialog dialog;
	private boolean isFromGuideActivity = false;

	public RegisterExActivityImpl(Context context, View contentView, Intent intent) {
		super(context, contentView, intent);	
		// Only the presence of the extra counts, not its value.
		if (intent.hasExtra("isFromGuideActivity")) {
			isFromGuideActivity = true;
		}
		initialize();
	}
	
	@Override
	public void initialize() {
		// Views are built before initData, but the click handlers only read user when pressed, by
		// which time initData has set it.
		initViews();

		initData();

		loadData();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("golddisplay");
		// The receiver is kept in the inherited registeredReceiver field and listens only for the
		// "golddisplay" action sent by userinfoHandler.
		context.registerReceiver(registeredReceiver = new MyBroacastReceivier(), filter);		

	}

	@Override
	public void initViews() {

		Button bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new OnClickListener() {

			
			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
				((Activity) context).finish();

			}
		});

		Button bt_skip = (Button) findViewById(R.id.bt_skip);
		bt_skip.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
				
				// When reached from the guide flow, skipping opens HomeActivity before closing
				// this screen; otherwise it only closes.
				if (isFromGuideActivity) {
					Intent intent = new Intent(context, HomeActivity.class);
					context.startActivity(intent);
					((Activity) context).finish();
				}else{
					((Activity) context).finish();
				}
				
			}
		});
		
		LinearLayout ll_nickename = (LinearLayout) findViewById(R.id.ll_nickename);
		ll_nickename.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes a fresh User carrying just the current nickname; the edited name comes
				// back under request code 103 and is handled in onActivityResult.
				Intent intent = new Intent(context,NickNameActivity.class);
				User user2 = new User();
				user2.setNickname(user.getNickname());
				intent.putExtra("user", user2);
				intent.putExtra("noneed", true);
				((Activity) context).startActivityForResult(intent, 103);
				
			}
		});
		
		LinearLayout ll_grade = (LinearLayout) findViewById(R.id.ll_grade);
		ll_grade.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, ListPickerActivity.class);
				// Request codes 103, 104 and 105 must match the checks in onActivityResult, or the
				// picked values are silently ignored.
				intent.putExtra("type", ListPickerActivityImpl.GRADE_TYPE);
				intent.putExtra("title", "年级");			
				((Activity) context).startActivityForResult(intent, 104);
				
			}
		});
		
		LinearLayout ll_identity = (LinearLayout) findViewById(R.id.ll_identity);
		ll_identity.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ListPickerActivity.class);
				intent.putExtra("type", ListPickerActivityImpl.IDENTITY_TYPE);
				intent.putExtra("title", "身份");
				((Activity) context).startActivityForResult(intent, 105);
				
			}
		});	
		
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_code   = (EditText) findViewById(R.id.et_code);
		tv_grade  = (TextView) findViewById(R.id.tv_grade);
		tv_identity = (TextView) findViewById(R.id.tv_identity);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		
		Button bt_ok = (Button) findViewById(R.id.bt_ok);
		bt_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only exact empty strings are rejected; input made of spaces passes through to
				// the server.
				if (et_mobile.getText().toString().equals("") ) {
					Toast.makeText(context, "手机号码不能为空", Toast.LENGTH_SHORT).show();
					return ;
				}
				else if (et_code.getText().toString().equals("") ) {
					Toast.makeText(context, "验证码不能为空", Toast.LENGTH_SHORT).show();
					return ;
				}
				
 				if (!MSApp.getInstance().isConnectNet()) {
					Toast.makeText(context, "网络没连接", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The dialog is dismissed by set_infoHandler on failure, or by bindMobileHandler in
				// either case.
				if (dialog!=null && !dialog.isShowing()) {
					dialog.show();
				}
				
				MSApp.getInstance().persistLoad();
				
				// The mobile stays blank in the profile update. It is stored on the user only
				// after bindMobile succeeds, in bindMobileHandler.
				user.setMobile("");
								
				ApiCaller.setUserInfo(MSApp.getInstance().appSettings.token, user, "", set_infoHandler);
				
			}
		});
		
		
		bt_get_code = (Button) findViewById(R.id.bt_get_code);
		bt_get_code.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (et_mobile.getText().toString().equals("") ) {
					Toast.makeText(context, "手机号码不能为空", Toast.LENGTH_SHORT).show();
					return ;
				}
				
				// countdown of 90 seconds before the code can be requested again
				MyTimer myTimer = new MyTimer();
				myTimer.setInterval(1000);
				myTimer.setRepeatCount(90);
				myTimer.setCallback(new MyTimerCallback() {
					
					@Override
					public void onTick(int currentTick) {
						// The label shows 91 minus currentTick, so tick 1 reads 90 and tick 90
						// reads 1.
						bt_get_code.setText( String.valueOf(90-currentTick+1) + "秒后重新发送");
					}
					
					@Override
					public void onStart() {
						bt_get_code.setEnabled(false);
					}
					
					@Override
					public void onEnd() {
						bt_get_code.setEnabled(true);
						bt_get_code.setText("获取验证码");
					}
				});
				myTimer.start();
				
				// The code request is sent at once, and the countdown runs whether or not sending
				// succeeds.
				ApiCaller.sendCaptcha(et_mobile.getText().toString(), send_captchaHandler);
				
			}
		});
		
		
		ll_gold_container = (LinearLayout)findViewById(R.id.ll_gold_container);
		goldDisplay = new GoldDisplay(context);
		ll_gold_container.addView(goldDisplay, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// Created during view setup, so the dialog exists before OK can be pressed.
		initProgressDialog();
	}

	@Override
	public void initData() {
		if (MSApp.getInstance().IsLogin()) {
			// Only the first record matching the stored username is used.
			ArrayList<User> users = LogicControl.getUserWithId(MSApp.getInstance().appSettings.username);
			
			if (users!=null && users.size()>0) {
				user = users.get(0);
			}else {
				user = new User();
				MSApp.getInstance().persistLoad();
			}
		}else {
			user = new User();
		}
	}

	@Override
	public void loadData() {
		
	}

	@Override
	public void onStart() {
		
	}
	
	private void initProgressDialog() {
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在提交...");
		dialog.setCancelable(true);
	}

	@Override
	public void onStop() {
		
	}
	
	/**
	 * Results count only when resultCode is at least BASE_USER_RESULT_CODE, and each branch also
	 * needs its expected extra, so a cancelled picker leaves user unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		
		if (data!=null) {
			Logger.getLogger().d(data.toString());
		}
		
		if (resultCode>=Define.BASE_USER_RESULT_CODE) {
		
			if (requestCode==103 && data!=null && data.getExtras()!=null && data.getExtras().containsKey("nickname")) {
				tv_nickname.setText(data.getExtras().getString("nickname"));	
				user.setNickname(tv_nickname.getText().toString());
			}
			
			if (requestCode==104&& data!=null && data.getExtras()!=null && data.getExtras().containsKey("choosed")) {
				tv_grade.setText(data.getExtras().getString("choosed"));
				// The tag carries the picked id. Grade stores the name, the id and the arts/science
				// choice.
				tv_grade.setTag(data.getExtras().getString("id"));

				user.setGrade(tv_grade.getText().toString());
				// The grade id is read back from the tag set just above, keeping the view and user
				// in step.
				user.setGradeid(tv_grade.getTag().toString());
				user.setScienceid(data.getExtras().getString("scienceid"));
			}
			
			if (requestCode==105&& data!=null && data.getExtras()!=null && data.getExtras().containsKey("choosed")) {
				tv_identity.setText(data.getExtras().getString("choosed"));
				tv_identity.setTag(data.getExtras().getString("id"));
				
				// Unlike grade, identity stores only the picked id on user; the displayed name
				// stays on the TextView.
				user.setIdentity(tv_identity.getTag().toString());
			}
		}
	}
	
	
	ApiCaller.ResultHandler<Integer> send_captchaHandler = new ApiCaller.ResultHandler<Integer>() {

		@Override
		public void doResult(Integer result, MyError error) {
			// A non-empty server message replaces the default failure text; the same pattern is
			// used by the other handlers.
			if (error.getErrorCode() == ErrorCode.OK) {
				Toast.makeText(context, "发送成功", Toast.LENGTH_SHORT).show();
			}else {
				String message = "发送失败";
				if (!error.getMessage().equals("")) {
					message = error.getMessage();
				}
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	ApiCaller.ResultHandler<Integer> set_infoHandler = new ApiCaller.ResultHandler<Integer>() {

		@Override
		public void doResult(Integer result, MyError error) {
			if (error.getErrorCode() == ErrorCode.OK) {
				// The profile is saved locally with the mobile still blank; binding must succeed
				// before the number is recorded.
				LogicControl.inserOrUpdateUser(user);
				
				// The mobile and code are read from the fields at response time, so edits made
				// while the request is in flight are what get bound.
				ApiCaller.bindMobile(MSApp.getInstance().appSettings.token,et_mobile.getText().toString(), et_code.getText().toString(), bindMobileHandler);
			}else {
				String message = "补充信息失败";
				if (!error.getMessage().equals("")) {
					message = error.getMessage();
				}
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

				if (dialog!=null && dialog.isShowing()) {
					dialog.dismiss();
				}
				
				// On failure a "login" broadcast tagged with a "register" extra is sent.
				Intent intent = new Intent("login");
				intent.putExtra("register", "register");
				context.sendBroadcast(intent);

			}
		}
	};
	
	ApiCaller.ResultHandler<Integer> bindMobileHandler = new ApiCaller.ResultHandler<Integer>() {

		@Override
		public void doResult(Integer result, MyError error) {
			if (error.getErrorCode() == ErrorCode.OK) {
				
				Toast.makeText(context, "补充信息成功", Toast.LENGTH_SHORT).show();
				
				// The only place the entered mobile is written to user and persisted.
				user.setMobile(et_mobile.getText().toString());
				LogicControl.inserOrUpdateUser(user);
				
				// The user info is refreshed and "login" is broadcast in the same step; the
				// broadcast does not wait for the refresh.
				ApiCaller.getUserInfo(MSApp.getInstance().appSettings.token, userinfoHandler);
				context.sendBroadcast(new Intent("login"));
			}else {
				String message = "补充信息失败";
				if (!error.getMessage().equals("")) {
					message = error.getMessage();
				}
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
			
			// Runs on both outcomes, so the dialog shown by the OK button always closes when
			// binding ends.
			if (dialog!=null && dialog.isShowing()) {
				dialog.dismiss();
			}
			
		}
	};
	
	ApiCaller.ResultHandler<User> userinfoHandler = new ApiCaller.ResultHandler<User>() {

		@Override
		public void doResult(final User result, final MyError error) {
			if (error.getErrorCode() == ErrorCode.OK && result!=null) {
				// Gain is server gold minus the local user's gold before it is replaced; for
				// example, 30 on the server and 20 locally gives 10, which is broadcast as "10".
				int goldcount = Integer.parseInt(result.getGold())-Integer.parseInt(user.getGold());
				if (goldcount>0) {
					Intent intent = new Intent("golddisplay");
					intent.putExtra("goldcount", goldcount+"");
					context.sendBroadcast(intent);
				}
				
				// The server record replaces the local one only after the gain has been computed
				// from the old value.
				LogicControl.inserOrUpdateUser(result);
			}
			
			// The screen closes 1000 ms later whether or not the fetch succeeded, leaving time for
			// the gold animation to play.
			getContentView().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (error.getErrorCode() == ErrorCode.OK) {
						LogicControl.inserOrUpdateUser(result);
						context.sendBroadcast(new Intent("login"));
					}
					((Activity) context).finish();
				}
			}, 1000);
			
		}
	};
	
/**
 * Shows the broadcast count with a leading "+", so a count of 10 is displayed as "+10", then
 * starts the display.
 */
public class MyBroacastReceivier extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// 通知金币增加
			if (intent!=null && intent.getAction()!=null && intent.getAction().equals("golddisplay")) {
				String count = intent.getExtras().getString("goldcount");
				goldDisplay.setGoldCount("+"+count);
				goldDisplay.startDisplay(0);
			}
		}
	}

}
