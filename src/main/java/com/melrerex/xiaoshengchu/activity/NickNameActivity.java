/*
 * Lets the user edit the nickname of the User passed in the "user" extra, or of a new User if
 * there is none. The back button returns the typed text with result code 201. If the text differs
 * from the stored nickname, it updates the User and, unless the intent carries a "noneed" extra,
 * sends it through ApiCaller.setUserInfo. modifyHandler saves the user through LogicControl on
 * success and shows a toast either way.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.web.ApiCaller;

public class NickNameActivity extends Activity {
	Context context;
	EditText et_nickname;
	User user = null;
	/**
	 * Becomes true when the "noneed" key is present, whatever its value.
	 */
	boolean noneed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.nick_name);
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null
				&& intent.getExtras().containsKey("user")) {
			user = (User) intent.getSerializableExtra("user");
		}
		if(user == null)
		{
			user = new User();
		}
		if(intent != null && intent.getExtras() != null
				&& intent.getExtras().containsKey("noneed")) {
			noneed = true;
		}
		
		et_nickname = (EditText) findViewById(R.id.et_nickename);
		Button bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
				imm.hideSoftInputFromWindow(et_nickname.getWindowToken(), 0);  
				Intent intent = new Intent();
				intent.putExtra("nickname", et_nickname.getText().toString());
				// The result is set before any server call, so the caller receives the typed text
				// even when the update is skipped or fails.
				setResult(201, intent);
				// Only a changed nickname updates the User or contacts the server.
				if (!user.getNickname().equals(
						et_nickname.getText().toString())) {
					user.setNickname(et_nickname.getText().toString());
					if (!noneed) {
						ApiCaller.setUserInfo(MSApp.getInstance().appSettings.token,
								user, "", modifyHandler);
					}
				}
				// The activity finishes without waiting, so modifyHandler usually runs after this
				// screen is gone.
				NickNameActivity.this.finish();
			}
		});
		if(user != null)
		{
			this.et_nickname.setText(user.getNickname());
		}

	}

	ApiCaller.ResultHandler<Integer> modifyHandler = new ApiCaller.ResultHandler<Integer>() {
		public void doResult(Integer result, MyError error) {
			if (error.getErrorCode() == ErrorCode.OK) {
				String mesString = "修改成功";
				// Only a confirmed server update is saved locally.
				LogicControl.inserOrUpdateUser(user);
				NickNameActivity.this.finish();
				Toast.makeText(context, mesString, Toast.LENGTH_SHORT).show();
			} else {
				String message = "修改失败";
				// A non-empty server message replaces the default failure text.
				if (!error.getMessage().equals("")) {
					message = error.getMessage();
				}
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		};
	};

}
