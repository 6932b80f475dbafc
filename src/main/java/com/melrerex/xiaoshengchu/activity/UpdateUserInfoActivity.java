/*
 * Binds either an email address or a mobile number to the signed-in account by checking a
 * verification code. The launch intent picks the mode: with an "email" extra both buttons use the
 * email address and the email captcha; otherwise they use the phone number and SMS. Asking for a
 * code locks the input and sends a captcha request. On success, a Timer ticks once a second into
 * timerHandler, which counts down on the button and unlocks the input after 90 ticks. Confirming
 * calls the bind API, and on success the activity returns result code 201 with the entered text
 * and finishes.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.web.ApiCaller;
import com.melrerex.xiaoshengchu.web.ApiCaller.ResultHandler;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateUserInfoActivity extends BaseActivity {

	Button bt_get_code;
	TextView tv_bindEmail,tv_title,tv_phoneNumber;
	EditText et_mobile,et_code;
	User user = null;
	Context context;
	String bindEmail = "";
	/**
	 * Set when the launch intent carries a "main" extra; its value is ignored. When true, a
	 * successful bind also writes the entered text into the saved username.
	 */
	Boolean isMain=false;
	/**
	 * Chooses which success message send_captchaHandler shows; it is set while the buttons are
	 * wired in onCreate.
	 */
	boolean isEmail=false;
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
		context = UpdateUserInfoActivity.this;
		Intent intent = getIntent();
		isMain=intent.hasExtra("main");
		if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("user")) {
			user = (User) intent.getSerializableExtra("user");
		}
		// Falls back to an empty User so the field is never null, whether the extra is missing or
		// holds null.
		if (user == null) {
			user = new User();
		}
		// Android requires window features to be requested before setContentView, so these two
		// calls cannot be swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_userinfo);
		Button bt_cancle=(Button) findViewById(R.id.bt_cancle);
		Button bt_ok=(Button) findViewById(R.id.bt_ok);
		et_mobile=(EditText) findViewById(R.id.et_mobile);
		et_code=(EditText) findViewById(R.id.et_code);
		bt_get_code=(Button) findViewById(R.id.bt_get_code);
		tv_title=(TextView) findViewById(R.id.tv_title);
		tv_bindEmail=(TextView) findViewById(R.id.tv_bindEmail);
		tv_phoneNumber=(TextView) findViewById(R.id.tv_phoneNumber);
		// The email hint row starts hidden and is shown further down only when a "bindEmail" extra
		// is present.
		tv_bindEmail.setVisibility(View.GONE);
		bt_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); // 隐藏虚拟键盘
				imm.hideSoftInputFromWindow(et_mobile.getWindowToken(),0);
				UpdateUserInfoActivity.this.finish();
			}
		});
		bindEmail=intent.getStringExtra("bindEmail");
		// Both branches wire the same two buttons; they differ only in the empty-field text, the
		// bind call, the result handler and the captcha channel ("email" or "sms").
		if(intent.hasExtra("email")){
			isEmail=true;
			tv_phoneNumber.setText("邮箱    ");
			et_mobile.setHint("请输入邮箱地址");
			bt_ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(et_mobile.getText().toString().equals("")){
						Toast.makeText(context, "邮箱地址不能为空", Toast.LENGTH_SHORT).show();
					}else{
						if(et_code.getText().toString().equals("")){
							Toast.makeText(context, "验证码不能为空", Toast.LENGTH_SHORT).show();
						}else{
							ApiCaller.bindEmail(MSApp.getInstance().appSettings.token,et_mobile.getText().toString(),et_code.getText().toString(),modifyEmailHandler);
						}
					}
	
				}
			});
			bt_get_code.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(et_mobile.getText().toString().equals("")){
						Toast.makeText(context, "邮箱地址不能为空", Toast.LENGTH_SHORT).show();
					}else{
						// The address field and button stay locked while the captcha request is in
						// flight. The failure branch of send_captchaHandler unlocks them, or the
						// countdown does once it ends.
						bt_get_code.setEnabled(false);
						et_mobile.setEnabled(false);
						et_code.setText("");
						ApiCaller.sendCaptcha("email", et_mobile.getText().toString(), "1", send_captchaHandler);
					}
	
				}
			});
		}else{
			isEmail=false;
			bt_ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(et_mobile.getText().toString().equals("")){
						Toast.makeText(context, "手机号码不能为空", Toast.LENGTH_SHORT).show();
					}else{
						if(et_code.getText().toString().equals("")){
							Toast.makeText(context, "验证码不能为空", Toast.LENGTH_SHORT).show();
						}else{
							ApiCaller.bindMobile(MSApp.getInstance().appSettings.token,et_mobile.getText().toString(),et_code.getText().toString(),modifyHandler);
						}
					}
	
				}
			});
			bt_get_code.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(et_mobile.getText().toString().equals("")){
						Toast.makeText(context, "手机号码不能为空", Toast.LENGTH_SHORT).show();
					}else{
						bt_get_code.setEnabled(false);
						et_mobile.setEnabled(false);
						et_code.setText("");
						ApiCaller.sendCaptcha("sms", et_mobile.getText().toString(), "1", send_captchaHandler);
					}
	
				}
			});
		}
		// These checks run after the mode branch, so the title does not depend on the email/SMS
		// choice. If both extras are present, "验证手机" wins because it is set last.
		if(intent.hasExtra("bindEmail")){
			tv_title.setText("绑定邮箱");
			tv_bindEmail.setVisibility(View.VISIBLE);
		}
		if(intent.hasExtra("bindMobile")){
			tv_title.setText("验证手机");
		}

	}
	
	private Timer mTimer;
	/**
	 * Starts at -1 so the first tick, which fires with no delay, raises it to 0 and the button
	 * shows 90 seconds.
	 */
	private int count = -1;
	/**
	 * Built while the activity is constructed on the main thread, so messages posted from the
	 * Timer thread are handled on the UI thread, where the views may be changed.
	 */
	private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
    		switch(msg.what){
    		case 1:
    	    	if(bt_get_code!=null){
    	    		// Example: at count 0 the text is "90秒后重新发送", and at count 89 it is 1. At
    	    		// count 90 the difference is 0, so the else branch stops the countdown.
    	    		if(90-count>0){
    	    			bt_get_code.setText(90-count+"秒后重新发送");
    	    		}else{
    	    			if(bt_get_code!=null){
    	    				// Cancelling the timer and resetting count to -1 lets a later send
    	    				// start again from 90 with a fresh Timer.
    	    				mTimer.cancel();
    	    				mTimer=null;
    	    				
    	    				count=-1;
    	    				bt_get_code.setText("获取验证码");
    	    				bt_get_code.setEnabled(true);
    	    				et_mobile.setEnabled(true);
    	    			}
    	    		}
    	    	}
    	    	break;
    		}
        }
    };
	// 修改自己的资料
	ResultHandler<Integer> modifyHandler = new ResultHandler<Integer>() {
		@Override
		public void doResult(Integer result, MyError error) {
			if (error.getErrorCode() == ErrorCode.OK) {
				String mesString = "修改成功";
				if(isMain){
					// On the main screen the stored settings are reloaded, the username is
					// replaced with the entered number, and the settings are saved back.
					MSApp.getInstance().persistLoad();
					MSApp.getInstance().appSettings.username = et_mobile.getText().toString();
					MSApp.getInstance().persistSave();
				}
				Intent intent=new Intent();
				intent.putExtra("mobile", et_mobile.getText().toString());
				// The caller gets result code 201 with the entered text under "mobile".
				setResult(201,intent);
				((Activity)context).finish();
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); // 隐藏虚拟键盘
				imm.hideSoftInputFromWindow(et_mobile.getWindowToken(),0);
				Toast.makeText(context, mesString, Toast.LENGTH_SHORT).show();
			} else {
				String mesStr = "修改失败";
				// An empty server message falls back to the generic "修改失败" text.
				if (!error.getMessage().equals("")) {
					mesStr = error.getMessage();
				}
				Toast.makeText(context, mesStr, Toast.LENGTH_SHORT).show();
			}
		}
	};
	// 修改自己的资料
	ResultHandler<Integer> modifyEmailHandler = new ResultHandler<Integer>() {
		@Override
		public void doResult(Integer result, MyError error) {
			// Same flow as modifyHandler. The entered email is returned under the same "mobile"
			// key and, on the main screen, saved as the username.
			if (error.getErrorCode() == ErrorCode.OK) {
				String mesString = "修改成功";
				if(isMain){
					MSApp.getInstance().persistLoad();
					MSApp.getInstance().appSettings.username = et_mobile.getText().toString();
					MSApp.getInstance().persistSave();
				}
				Intent intent=new Intent();
				intent.putExtra("mobile", et_mobile.getText().toString());
				setResult(201,intent);
				((Activity)context).finish();
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); // 隐藏虚拟键盘
				imm.hideSoftInputFromWindow(et_mobile.getWindowToken(),0);
				Toast.makeText(context, mesString, Toast.LENGTH_SHORT).show();
			} else {
				String mesStr = "修改失败";
				if (!error.getMessage().equals("")) {
					mesStr = error.getMessage();
				}
				Toast.makeText(context, mesStr, Toast.LENGTH_SHORT).show();
			}
		}
	};
	ResultHandler<Integer> send_captchaHandler = new ResultHandler<Integer>() {
		@Override
		public void doResult(Integer result, MyError error) {
			if (error.getErrorCode() == ErrorCode.OK) {
				if(isEmail){
					Toast.makeText(context, R.string.verify_email_success, Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(context, R.string.verify_mobile_success, Toast.LENGTH_LONG).show();
				}
				// The countdown starts only after the server accepts the send. The task first runs
				// with zero delay, then every 1000 ms on the Timer's own thread, so it posts a
				// message instead of touching views.
				mTimer=new Timer();
				mTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						count++;
						timerHandler.sendEmptyMessage(1);
					}
				}, 0,1000);

			} else {
				// On failure no countdown runs, and the inputs are unlocked at once so the user
				// can retry.
				String mesg="发送失败";
				if (!error.getMessage().equals("")) {
					mesg = error.getMessage();
				}
				if(mesg.equals("发送失败")){
					mesg="发送失败";
				}
				Toast.makeText(context, mesg, Toast.LENGTH_SHORT).show();
				bt_get_code.setEnabled(true);
				et_mobile.setEnabled(true);
			}
		}
	};
}
