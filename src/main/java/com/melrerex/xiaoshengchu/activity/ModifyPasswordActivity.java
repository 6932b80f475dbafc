/*
 * Lets a logged-in user change the password: the form checks the two new entries locally, then
 * sends the old and new passwords with the stored token to the server, and modifyHandler reports
 * the outcome. On success the keyboard is hidden and the screen closes; on failure it stays open
 * for another try.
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
import com.melrerex.xiaoshengchu.web.ApiCaller;

public class ModifyPasswordActivity extends BaseActivity {
	Context context;
	EditText et_password,et_new_password,et_new_password2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=ModifyPasswordActivity.this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.modify_password);
		et_password=(EditText) findViewById(R.id.et_password);
		et_new_password=(EditText) findViewById(R.id.et_new_password);
		et_new_password2=(EditText) findViewById(R.id.et_new_password2);
		Button bt_back=(Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any view in the window supplies the token needed to hide the keyboard before
				// leaving.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_password.getWindowToken(),
				                       0);
				finish();
			}
		});
		Button bt_ok=(Button) findViewById(R.id.bt_ok);
		bt_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Only the new password is checked here: empty shows one message, a mismatch with
				// the repeat field another; the old password goes to the server unchecked, even
				// when empty.
				if (et_new_password.getText().toString().equals("")) {
					Toast.makeText(context, "密码不能为空",Toast.LENGTH_SHORT).show();
					
				} else if (!et_new_password.getText().toString().equals(et_new_password2.getText().toString())) {
					Toast.makeText(context, "两次密码不一致",Toast.LENGTH_SHORT).show();
				} else {
						ApiCaller.modifyPassword(et_password.getText().toString(),et_new_password.getText().toString(),
								MSApp.getInstance().appSettings.token, modifyHandler);
				}
			}

		});

	}
	ApiCaller.ResultHandler<Integer> modifyHandler = new ApiCaller.ResultHandler<Integer>() {

		@Override
		public void doResult(Integer value, MyError error) {
			// On success the keyboard is hidden before finishing, as with the back button.
			if (error.getErrorCode() == ErrorCode.OK) {
				String mesString="修改成功";
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_password.getWindowToken(),
				                       0);
				((Activity)context).finish();
				Toast.makeText(context, mesString,Toast.LENGTH_SHORT).show();
			} else {
				String message="修改失败";
				// The server's message is shown when non-empty, otherwise the default failure
				// text.
				if(!error.getMessage().equals("")){
					message = error.getMessage();
				}
				Toast.makeText(context, message,Toast.LENGTH_SHORT).show();
			}

		}

	};
}
