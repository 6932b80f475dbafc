/*
 * Registers a new account with a verification code sent by SMS or email, then has the user choose
 * a grade before moving on to the next screen. onCreate reads the account, nickname, password and
 * routing flags from the intent and starts a 90-second countdown that keeps the resend button
 * disabled. Timer ticks run on a background thread and are passed to timerHandler on the main
 * thread through the shared count and mTimer fields. Submitting a code calls registerWithCaptcha.
 * Its result leads to a user-info fetch, then a broadcast that shows the gold reward, then
 * ListPickerActivity for the grade. onActivityResult saves the chosen grade locally and on the
 * server, and one second later broadcasts the login and opens the screen the flags select.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.activity_impl.ListPickerActivityImpl;
import com.melrerex.xiaoshengchu.component.GoldDisplay;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.view.BaseView;
import com.melrerex.xiaoshengchu.view.VerifyView;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import java.util.Timer;
import java.util.TimerTask;

public class VerifyMobileActivity extends BaseActivity{

	Context context;
	BaseView mBaseView;
	Button bt_get_code;
	private Timer mTimer;
	EditText et_code;
	private String account;
	private String nickname;
	private String password;
	ProgressDialog dialog;
	public User mUser;
	User user = null;
	private boolean isMobile = true;//TRUE为手机验证，FALSE为邮箱验证
	
	//发送到邮箱
	private boolean isSendToEmail = false;	
	//设置
	private boolean isFromSetting = false;
	/**
	 * Optional "fromto" extra; only the value "Setting_Activity" changes behaviour, by adding a
	 * test-question flag for HomeActivity.
	 */
	private String fromTo = null;
	
	GoldDisplay goldDisplay;

	@Override
	protected void onDestroy() {
		// The countdown goes with the screen.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		Intent intent = getIntent();
		// The intent's "user" is the object that onActivityResult later fills with the chosen
		// grade and saves; without one, an empty User is used.
		if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("user")) {
			user = (User) intent.getSerializableExtra("user");
		}
		if(user == null)
			user = new User();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mBaseView = new VerifyView(this);
		setContentView(mBaseView);

		// The "refresh" extra picks the channel: true or absent means mobile, and the account then
		// comes from the "mobile" extra; false means email.
		isMobile = intent.getBooleanExtra("refresh",true);
		if(isMobile)
			account = intent.getStringExtra("mobile");
		else
			account = intent.getStringExtra("email");
		// Only the presence of these extras counts, not their values.
		if(intent.hasExtra("isSendToEmail")) {
			isSendToEmail = true;
		}
		if(intent.hasExtra("isFormSettingActivity")) {
			isFromSetting = true;
		}
		if(intent.hasExtra("fromto")){
			fromTo  = intent.getStringExtra("fromto");
		}
		nickname = intent.getStringExtra("nickname");
		password = intent.getStringExtra("password");

		Button bt_back = (Button)findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				// et_code is assigned further down in onCreate, before any click can arrive, so it
				// is set by the time this runs.
				imm.hideSoftInputFromWindow(et_code.getWindowToken(), 0);
				finish();
			}
		});
		
		goldDisplay = new GoldDisplay(context);
		((LinearLayout) findViewById(R.id.ll_gold_container)).addView(goldDisplay, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// The receiver reacts to the "golddisplay" broadcast that userinfoHandler sends after a
		// successful registration.
		registerReceiver(registeredReceiver = new MyBroacastReceivier(), new IntentFilter("golddisplay"));
		Button bt_ok = (Button)findViewById(R.id.bt_ok);
		bt_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new dialog is built on every tap, but it is shown only when a code was
				// entered; with an empty field only the toast appears.
				dialog = new ProgressDialog(context);
				dialog.setMessage("正在注册...");
				dialog.setCancelable(true);
				if(et_code.getText().toString().equals(""))
				{
					Toast.makeText(context, "验证码不能为空", Toast.LENGTH_SHORT).show();
				}
				else
				{
					MSApp.getInstance().persistLoad();
					dialog.show();
					// The progress dialog stays up until loginHandler reports a failure or
					// userinfoHandler answers.
					ApiCaller.registerWithCaptcha(isMobile, et_code.getText().toString(), account, nickname, password, loginHandler);
				}
				
			}
		});
		
		et_code = (EditText)findViewById(R.id.et_code);
		bt_get_code = (Button)findViewById(R.id.bt_get_code);
		bt_get_code.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button stays disabled until the send fails, or until the countdown that a
				// successful send starts reaches zero.
				v.setEnabled(false);
				et_code.setText("");
				String type = "sms";
				if(!isMobile)
					type = "email";
				// The channel type follows isMobile: "sms" for mobile, "email" otherwise.
				ApiCaller.sendCaptcha(type, account, "2", send_captchaHandler);
			}
		});
		// Resending is blocked from the moment the screen opens: the button is disabled and the
		// first countdown starts at once.
		bt_get_code.setEnabled(false);
		verifyCountsTask();
		
	}
	
	/**
	 * Starts at -1 so the first tick, which runs immediately, raises it to 0 and shows the full 90
	 * seconds; it is reset to -1 whenever a countdown ends.
	 */
	private int count = -1;
	public void verifyCountsTask() {
		mTimer = new Timer();
		// Period 1000 ms with no initial delay; the TimerTask runs on the Timer's thread, so it
		// only increments count and posts message 1 to the main thread.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				count++;
				timerHandler.sendEmptyMessage(1);
			}
		}, 0, 1000);
	}
	
	/**
	 * Created while the activity is constructed, so it handles messages on the main thread, where
	 * the button can be touched.
	 */
	private Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Remaining seconds are 90 - count: count 0 shows 90, count 89 shows 1, and count
				// 90 gives 0, which ends the countdown.
				if(bt_get_code != null && 90-count > 0)
					bt_get_code.setText(90-count+"秒后重新发送");
				else if(bt_get_code != null)
				{
					// Cancelling stops further ticks; setting mTimer to null lets onDestroy skip
					// the cancel and lets the next successful send create a fresh Timer.
					mTimer.cancel();
					mTimer = null;
					count = -1;
					bt_get_code.setText("获取验证码");
					bt_get_code.setEnabled(true);
				}
				break;
			}
		}
	};
	
	ApiCaller.ResultHandler<Integer> send_captchaHandler = new ApiCaller.ResultHandler<Integer>() {
	
		@Override
		public void doResult(Integer result, MyError error) {
			if (error.getErrorCode() == ErrorCode.OK) {
				if(isMobile)
					Toast.makeText(context, R.string.verify_mobile_success, Toast.LENGTH_LONG).show();
				else
					Toast.makeText(context, R.string.verify_email_success, Toast.LENGTH_LONG).show();
				// Restarts the countdown on the same schedule as verifyCountsTask, so a successful
				// send locks resending for another 90 seconds.
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
			        @Override
			        public void run() {
			        	count++;
			        	timerHandler.sendEmptyMessage(1);
			        }
			    }, 0, 1000);
				
			}else{
				
				String message = "验证码发送失败";
				// An empty server message falls back to the default text; the button is re-enabled
				// so the user can retry at once.
				if (!error.getMessage().equals("")) {
					message = error.getMessage();
				}
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				bt_get_code.setEnabled(true);
			}
		}
	};
	
	ApiCaller.ResultHandler<Integer> loginHandler = new ApiCaller.ResultHandler<Integer>() {
		
		@Override
		public void doResult(Integer result, MyError error) {
			// A successful registration continues only when MSApp reports a logged-in user; the
			// token reloaded by persistLoad authenticates the user-info request.
			if (error.getErrorCode() == ErrorCode.OK) {
				if (MSApp.getInstance().IsLogin()) {
					MSApp.getInstance().persistLoad();
					ApiCaller.getUserInfo(MSApp.getInstance().appSettings.token, userinfoHandler);
					
				}
			}
			else {
				// A failure shows a toast only when the server message is non-empty, then closes
				// the progress dialog so the user can edit the code.
				if (!error.getMessage().equals("")) {
					String message = error.getMessage();
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
				if(dialog!=null && dialog.isShowing()){
					dialog.dismiss();
				}
			}
		}
	};
	
	ApiCaller.ResultHandler<User> userinfoHandler = new ApiCaller.ResultHandler<User>() {

		@Override
		public void doResult(User result, MyError error) {
			if (error.getErrorCode() == ErrorCode.OK) {
				if(dialog!=null && dialog.isShowing()){
					dialog.dismiss();
				}
				mUser = result;
				// MyBroacastReceivier in this activity receives this and shows "+3" in the gold
				// display.
				Intent intent = new Intent("golddisplay");
				intent.putExtra("goldcount", "3");
				context.sendBroadcast(intent);
				// ListPickerActivity returns through onActivityResult, which checks the result
				// code and extras but not request code 104.
				Intent mIntent = new Intent(context, ListPickerActivity.class);
				mIntent.putExtra("fromRegister", true);
				mIntent.putExtra("type", ListPickerActivityImpl.GRADE_TYPE);
		        mIntent.putExtra("title", "年级");
		        if(isSendToEmail) {
		        	mIntent.putExtra("isSendToEmail", "isSendToEmail");
		        }
		        // The picker gets a new User whose nickname field carries the grade id from the
		        // server, not the intent's user.
		        User user = new User();
		        user.setNickname(mUser.getGradeid());
				mIntent.putExtra("user", user);
				((Activity) context).startActivityForResult(mIntent, 104);
			
			}
			else {
				// On failure the dialog closes and this screen finishes.
				if(dialog!=null && dialog.isShowing()){
					dialog.dismiss();
				}
				((Activity) context).finish();
			}
		}
	};
	
	public class MyBroacastReceivier extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent != null && intent.getAction() != null && intent.getAction().equals("golddisplay"))
			{
				// The count arrives as a string and is shown with a leading "+".
				String goldcount = intent.getExtras().getString("goldcount");
				goldDisplay.setGoldCount("+"+goldcount);
				goldDisplay.startDisplay(0); 
			}
		}
	}

	/**
	 * Passed to setUserInfo in onActivityResult; it reports only failures, with a default text
	 * when the server message is empty.
	 */
	ApiCaller.ResultHandler<Integer> modifyHandler = new ApiCaller.ResultHandler<Integer>() {

		@Override
		public void doResult(Integer result, MyError error) {
			if (error.getErrorCode() != ErrorCode.OK) {
				String message = "修改失败";
				if (!error.getMessage().equals("")) {
					message = error.getMessage();
				}
				Toast.makeText(context, message,Toast.LENGTH_SHORT).show();
			}

		}

	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code and a "choosed" extra are checked, not the request code; the chosen
		// label, "id" and "scienceid" become the user's grade, grade id and science id.
		if(resultCode >= Define.BASE_USER_RESULT_CODE && data != null && data.getExtras() != null  && data.getExtras().containsKey("choosed") ) {
			
			
			String science_id = data.getExtras().getString("scienceid");
			user.setGrade(data.getExtras().getString("choosed"));
			user.setGradeid(data.getExtras().getString("id"));
			user.setScienceid(science_id);
			// Stores the intent's user locally before the server update.
			LogicControl.inserOrUpdateUser(user);
			
			//刷新后台
			User buser = new User();
			// A separate User holding only the grade fields is sent, so setUserInfo receives just
			// these values.
			buser.setGradeid(user.getGradeid());
			buser.setGrade(user.getGrade());
			buser.setScienceid(science_id);
			ApiCaller.setUserInfo(MSApp.getInstance().appSettings.token, buser, "", modifyHandler);
			
			Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show();
			// Runs 1000 ms later, after the success toast is already showing.
			mBaseView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Two broadcasts go out: "login" carrying a "register" extra, and a plain
					// "register".
					Intent intent = new Intent("login");
					intent.putExtra("register", "register");
					context.sendBroadcast(new Intent(intent));
					context.sendBroadcast(new Intent("register"));
					// mUser, set by userinfoHandler, gets the chosen grade copied in and is stored
					// as well.
					mUser.setGradeid(user.getGradeid());
					mUser.setGrade(user.getGrade());
					mUser.setScienceid(user.getScienceid());
					LogicControl.inserOrUpdateUser(mUser);
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mBaseView.getWindowToken(), 0);
					// The next screen is chosen in priority order: ReadPaperActivity when sending
					// to email, else SettingActivity when opened from settings, else HomeActivity;
					// this screen then finishes.
					if (isSendToEmail) {
						Intent target = new Intent(context, ReadPaperActivity.class);
						target.putExtra("isSendToEmail", "isSendToEmail");
						context.startActivity(target);
					} else if (isFromSetting){
						Intent target = new Intent(context, SettingActivity.class);
						context.startActivity(target);
					} else {
						Intent target = new Intent(context, HomeActivity.class);
						//从设置页进入时，主页打开测试题
						if("Setting_Activity".equals(fromTo)){
							target.putExtra("test_question", true);
						}
						context.startActivity(target);
					}
					((Activity)context).finish();
				}
			}, 1000);
		}
	}
}
