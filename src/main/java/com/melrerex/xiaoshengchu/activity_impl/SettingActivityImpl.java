/*
 * Drives a settings screen that shows either a logged-in profile panel or a logged-out panel, and
 * lets the user edit profile fields, toggle push and log out. The constructor calls initialize,
 * which wires the views, reads the current user from local storage into the shared field user,
 * binds it to the panel, applies the push flag and registers a broadcast receiver. Edits made in
 * other activities come back through onActivityResult, which updates user, saves it locally, sends
 * it to the server and broadcasts "login". The receiver answers that broadcast by re-reading and
 * rebinding, so local saves must come before the broadcast. Settings held in MSApp appSettings are
 * reloaded with persistLoad before they are read and written back with persistSave after they
 * change.
 */
package com.melrerex.xiaoshengchu.activity_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.activity.FeedbackActivity;
import com.melrerex.xiaoshengchu.activity.ListPickerActivity;
import com.melrerex.xiaoshengchu.activity.LoginActivity;
import com.melrerex.xiaoshengchu.activity.ModifyPasswordActivity;
import com.melrerex.xiaoshengchu.activity.NickNameActivity;
import com.melrerex.xiaoshengchu.activity.UpdateUserInfoActivity;
import com.melrerex.xiaoshengchu.component.GoldDisplay;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logger.Logger;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.Filters;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.web.ApiCaller;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;

public class SettingActivityImpl extends BaseActivityImpl {
	LinearLayout ll_login;
	LinearLayout ll_nologin;
	LinearLayout ll_gold_container;
	TextView tv_username;
	TextView tv_mobile;
	TextView tv_mailphone;
	TextView tv_nickname;
	TextView tv_modify_password;
	TextView tv_modify_mobile;
	TextView tv_grade;
	TextView tv_identity;
	TextView tv_version;
	LinearLayout ll_changePassword;
	GoldDisplay goldDisplay;
	/**
	 * Null while logged out. initData sets it, loadData reads it, and onActivityResult changes it
	 * in place before saving, so the click handlers that read it expect a logged-in state.
	 */
	User user = null;

	public SettingActivityImpl(Context context, View contentView, Intent intent) {
		super(context, contentView, intent);
		initialize();
	}

	@Override
	public void initialize() {
		// The order matters: initViews finds the fields that loadData writes to, and initData must
		// set user before loadData reads it.
		initViews();
		initData();
		loadData();
		refreshPush();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("login");
		intentFilter.addAction("logout");
		intentFilter.addAction("register");
		intentFilter.addAction("golddisplay");
		// The receiver is kept in the inherited registeredReceiver field. It also gets the "login"
		// broadcasts sent from this class, which is how edits and logout refresh the screen.
		context.registerReceiver(registeredReceiver = new MyBroacastReceivier(), intentFilter);
	}

	/**
	 * Re-reads the user from local storage and rebinds, so whatever was saved last is what gets
	 * shown.
	 */
	public void refresh() {
		initData();
		loadData();
	}

	public class MyBroacastReceivier extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals("login")
						|| intent.getAction().equals("logout")) {
					refresh();
				} else if (intent.getAction().equals("register")) {
					refresh();
				} else if (intent.getAction().equals("golddisplay")) {
					// The sender puts the gain in as a string, for example "5", which is shown as
					// "+5" before the animation starts.
					String count = intent.getExtras().getString("goldcount");
					goldDisplay.setGoldCount("+" + count);
					goldDisplay.startDisplay(0);
				}
			}

		}
	}

	@Override
	public void initViews() {
		Button bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Activity) context).finish();
			}
		});
		Button bt_login = (Button) findViewById(R.id.bt_login);
		bt_login.setTextColor(context.getResources().getColor(
				R.color.news_color));
		bt_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, LoginActivity.class);
				intent.putExtra("isFormSettingActivity", true);
				context.startActivity(intent);
			}
		});
		Button bt_logout = (Button) findViewById(R.id.bt_logout);
		bt_logout.setTextColor(context.getResources()
				.getColor(R.color.news_color));
		bt_logout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage("确定退出？");
				builder.setTitle("注意");
				builder.setPositiveButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								// Reloads the stored settings first, so that persistSave writes
								// back current values with only these three fields cleared.
								MSApp.getInstance().persistLoad();
								// keep the token for the logout request before clearing it
								String token = MSApp.getInstance().appSettings.token;
								MSApp.getInstance().appSettings.token = "";
								MSApp.getInstance().appSettings.login = "false";
								MSApp.getInstance().appSettings.username = "";
								MSApp.getInstance().persistSave();

								// Sent after the save, so the refresh it triggers reads the
								// cleared login state and switches to the logged-out panel.
								context.sendBroadcast(new Intent("logout"));

								// Uses the token copied before it was cleared. logoutHandler shows
								// its toast whatever the result.
								ApiCaller.logout(token, logoutHandler);

							}
						});
				builder.create().show();

			}
		});
		LinearLayout ll_feedback = (LinearLayout) findViewById(R.id.ll_feedback);
		ll_feedback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, FeedbackActivity.class);
				context.startActivity(intent);

			}
		});
		LinearLayout ll_version = (LinearLayout) findViewById(R.id.ll_version);
		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		// Stays empty if the package lookup throws, so the label is blank. Otherwise a versionName
		// of "2.1" gives "(V2.1)".
		String versionStr = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionStr = "(V" + pi.versionName + ")";

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		tv_version.setText(versionStr);
		ll_version.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Lets the check run on any network. The no-wifi case below applies only when
				// wifi-only mode is on.
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
					@Override
					public void onUpdateReturned(int updateStatus,
							UpdateResponse updateInfo) {
						switch (updateStatus) {
						case 0: // has update
							Log.i("--->", "callback result");
							break;
						case 1: // has no update
							Toast.makeText(context, "已经是最新版本", Toast.LENGTH_SHORT)
									.show();
							break;
						case 2: // none wifi
							Toast.makeText(context,
									"没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT)
									.show();
							break;
						case 3: // time out
							Toast.makeText(context, "超时", Toast.LENGTH_SHORT)
									.show();
							break;
						}
					}
				});
				UmengUpdateAgent.update(context);
			}

		});
		LinearLayout ll_username = (LinearLayout) findViewById(R.id.ll_username);
		ll_username.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

			}

		});
		LinearLayout ll_mobile = (LinearLayout) findViewById(R.id.ll_mobile);
		ll_mobile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}

		});
		LinearLayout ll_nickename = (LinearLayout) findViewById(R.id.ll_nickename);
		ll_nickename.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(context, NickNameActivity.class);
				User user = new User();
				// Only the nickname is copied into a fresh User for the editor. The reply arrives
				// as request 103 in onActivityResult.
				user.setNickname(SettingActivityImpl.this.user.getNickname());
				intent.putExtra("user", user);
				((Activity) context).startActivityForResult(intent, 103);
			}

		});
		LinearLayout ll_grade = (LinearLayout) findViewById(R.id.ll_grade);
		ll_grade.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(context, ListPickerActivity.class);
				intent.putExtra("type", ListPickerActivityImpl.GRADE_TYPE);
				intent.putExtra("title", "年级");
				User user = new User();
				// The grade id travels in the nickname field of a blank User. The picker's reply
				// comes back as request 104.
				user.setNickname(SettingActivityImpl.this.user.getGradeid());
				intent.putExtra("user", user);
				((Activity) context).startActivityForResult(intent, 104);

			}

		});

		LinearLayout ll_identity = (LinearLayout) findViewById(R.id.ll_identity);
		ll_identity.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(context, ListPickerActivity.class);
				intent.putExtra("type", ListPickerActivityImpl.IDENTITY_TYPE);
				intent.putExtra("title", "身份");
				User user = new User();
				// The identity value travels in the nickname field as well, and the reply comes
				// back as request 105.
				user.setNickname(SettingActivityImpl.this.user.getIdentity());
				intent.putExtra("user", user);
				((Activity) context).startActivityForResult(intent, 105);

			}

		});

		ll_login = (LinearLayout) findViewById(R.id.ll_login);
		ll_nologin = (LinearLayout) findViewById(R.id.ll_nologin);
		

		TextView view = (TextView) findViewById(R.id.tv_version);
		tv_username = (TextView) findViewById(R.id.tv_username);
		tv_mailphone = (TextView) findViewById(R.id.tv_mailphone);
		tv_modify_password = (TextView) findViewById(R.id.tv_modify_password);

		ll_changePassword = (LinearLayout) findViewById(R.id.ll_changePassword);
		ll_changePassword.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(context,
						ModifyPasswordActivity.class);
				((Activity) context).startActivityForResult(intent, 101);
			}

		});

		tv_mobile = (TextView) findViewById(R.id.tv_mobile);
		tv_modify_mobile = (TextView) findViewById(R.id.tv_modify_mobile);
		tv_modify_mobile.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(context,
						UpdateUserInfoActivity.class);
				intent.putExtra("user", user);
				// Uses the same phone-login test as loadData: an 11-character username with no
				// '@'. A reply with a "mobile" extra is handled under request 102.
				if (MSApp.getInstance().appSettings.username.length() == 11
						&& !MSApp.getInstance().appSettings.username
								.contains("@"))
					intent.putExtra("email", "email");
				((Activity) context).startActivityForResult(intent, 102);
			}

		});
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_grade = (TextView) findViewById(R.id.tv_grade);

		tv_identity = (TextView) findViewById(R.id.tv_identity);
		TextView tv_push = (TextView) findViewById(R.id.tv_push);
		tv_push.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				MSApp.getInstance().persistLoad();
				// Any stored value other than "1" counts as off, so it flips to "1".
				if (MSApp.getInstance().appSettings.push.equals("1")) {
					MSApp.getInstance().appSettings.push = "0";
				} else {
					MSApp.getInstance().appSettings.push = "1";
				}
				MSApp.getInstance().persistSave();
				refreshPush();
			}

		});

		ll_gold_container = (LinearLayout) findViewById(R.id.ll_gold_container);
		// Fills the whole container. It only animates when a "golddisplay" broadcast arrives.
		goldDisplay = new GoldDisplay(context);

		ll_gold_container.addView(goldDisplay, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Sets the switch image and the JPush state from the freshly loaded push flag: "1" resumes
	 * push, anything else stops it. It runs at start-up and after each toggle.
	 */
	void refreshPush() {
		TextView tv_push = (TextView) findViewById(R.id.tv_push);
		MSApp.getInstance().persistLoad();
		if (MSApp.getInstance().appSettings.push.equals("1")) {
			tv_push.setBackgroundResource(R.drawable.switch_on);
		} else {
			tv_push.setBackgroundResource(R.drawable.switch_off);
		}

		if (MSApp.getInstance().appSettings.push.equals("1")) {
			JPushInterface.resumePush(context);
		} else {
			JPushInterface.stopPush(context);
		}

	}

	@Override
	public void initData() {
		// Takes the first locally stored User whose id matches the username. If none is found, it
		// uses a blank User so that loadData still shows the logged-in panel.
		if (MSApp.getInstance().IsLogin()) {
			ArrayList<User> users = LogicControl
					.getUserWithId(MSApp.getInstance().appSettings.username);
			if (users != null && users.size() > 0) {
				user = users.get(0);
				logUserInfo(user);
			} else {
				user = new User();
				MSApp.getInstance().persistLoad();
			}
		} else {
			user = null;
		}
	}

	public void logUserInfo(User u) {
		System.out.println(u.getMobile());
		System.out.println(u.getEmail());
		System.out.println(u.getGradeid());
		System.out.println(u.getScienceid());
	}

	@Override
	public void loadData() {
		// Both checks are needed, because user can still be null if the login state changed after
		// initData ran.
		if (MSApp.getInstance().IsLogin() && user != null) {
			ll_login.setVisibility(LinearLayout.VISIBLE);
			ll_nologin.setVisibility(LinearLayout.GONE);
			// An 11-character username without '@' counts as a phone login. The main row then
			// shows the mobile and the second row is labeled as email. Otherwise the two are
			// swapped.
			if (MSApp.getInstance().appSettings.username.length() == 11
					&& !MSApp.getInstance().appSettings.username
							.contains("@")) {
				tv_username.setText(user.getMobile());
				tv_mailphone.setText("邮箱:");
				tv_modify_password.setVisibility(TextView.VISIBLE);
				// A new listener is set on every rebind. Only this branch makes the view visible,
				// and the email branch leaves its visibility as it was.
				tv_modify_password.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(context,
								UpdateUserInfoActivity.class);
						intent.putExtra("user", user);
						intent.putExtra("main", "main");
						((Activity) context).startActivityForResult(intent, 102);
					}

				});
			} else {
				tv_username.setText(user.getEmail());
				tv_mailphone.setText("手机号:");
				// Same editor and request code as the phone branch, but with the extra "email"
				// added to the intent.
				tv_modify_password.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(context,
								UpdateUserInfoActivity.class);
						intent.putExtra("user", user);
						intent.putExtra("email", "email");
						intent.putExtra("main", "main");
						((Activity) context).startActivityForResult(intent, 102);
					}

				});
			}

			// In the GAOKAO build, grade ids "11" and "12" are combined with scienceid: for
			// example gradeid "12" with scienceid "2" shows "高三理". Any other scienceid leaves the
			// text unchanged.
			if (Define.PROJECT_TARGET.equals(Define.GAOKAO)) {
				if (user.getGradeid().equals("10")) {
					tv_grade.setText(user.getGrade());
				} else if (user.getGradeid().equals("11")) {
					if (user.getScienceid().equals("1")) {
						tv_grade.setText("高二文");
					} else if (user.getScienceid().equals("2")) {
						tv_grade.setText("高二理");
					}
				} else if (user.getGradeid().equals("12")) {
					if (user.getScienceid().equals("1")) {
						tv_grade.setText("高三文");
					} else if (user.getScienceid().equals("2")) {
						tv_grade.setText("高三理");
					}
				} else {
					tv_grade.setText(user.getGrade());
				}
			} else {
				tv_grade.setText(user.getGrade());
			}
			// Turns the stored identity id into its display name through Filters.
			tv_identity.setText(Filters.getIdentifyFilter(user.getIdentity())
					.getName());

			// The second row shows whichever contact is not the login name, using the same
			// 11-character test.
			if (MSApp.getInstance().appSettings.username.length() == 11
					&& !MSApp.getInstance().appSettings.username
							.contains("@")) {
				tv_mobile.setText(user.getEmail());
			} else {
				tv_mobile.setText(user.getMobile());
			}

			tv_nickname.setText(user.getNickname());
		} else {
			ll_login.setVisibility(LinearLayout.GONE);
			ll_nologin.setVisibility(LinearLayout.VISIBLE);
		}
	}

	/**
	 * Ignores both the result and the error, and always shows the success toast.
	 */
	ApiCaller.ResultHandler<Integer> logoutHandler = new ApiCaller.ResultHandler<Integer>() {
		@Override
		public void doResult(Integer object, MyError error) {
			Toast.makeText(context, "退出成功", Toast.LENGTH_SHORT).show();

		}
	};
	/**
	 * On ErrorCode.OK it shows the success text. Otherwise it shows the server's message, or the
	 * default failure text if that message is empty.
	 */
	ApiCaller.ResultHandler<Integer> modifyHandler = new ApiCaller.ResultHandler<Integer>() {
		@Override
		public void doResult(Integer object, MyError error) {
			if (error.getErrorCode() == ErrorCode.OK) {
				String mesString = "修改成功";

				Toast.makeText(context, mesString, Toast.LENGTH_SHORT).show();
			} else {
				String mesString = "修改失败";

				if (!error.getMessage().equals(""))
					mesString = error.getMessage();
				Toast.makeText(context, mesString, Toast.LENGTH_SHORT).show();
			}

		}
	};

	public void onStart() {
	};

	@Override
	public void onStop() {
	};

	/**
	 * Only result codes at or above Define.BASE_USER_RESULT_CODE are handled. Each branch also
	 * needs its own key in the extras, and all of them change the user field in place.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null)
			Logger.getLogger().d(data.toString());

		if (resultCode >= Define.BASE_USER_RESULT_CODE) {
			if (requestCode == 102 && data != null
					&& data.getExtras() != null
					&& data.getExtras().containsKey("mobile")) {
				String mobile = data.getExtras().getString("mobile");
				tv_mobile.setText(mobile);
				// Sorts the returned value with the login-name rule: 11 characters and no '@'
				// means a mobile, anything else is stored as the email.
				if (mobile.length() == 11 && !mobile.contains("@"))
					user.setMobile(mobile);
				else
					user.setEmail(mobile);

				LogicControl.inserOrUpdateUser(user);
				// Fetches fresh user info so that userinfoHandler can compare gold before and
				// after the change.
				ApiCaller.getUserInfo(
						MSApp.getInstance().appSettings.token, userinfoHandler);
			}

			if (requestCode == 103 && data != null
					&& data.getExtras() != null
					&& data.getExtras().containsKey("nickname")) {
				tv_nickname.setText(data.getExtras().getString("nickname"));

				user.setNickname(tv_nickname.getText().toString());
				LogicControl.inserOrUpdateUser(user);
				// The local save comes first because the refresh triggered by "login" re-reads the
				// user from storage.
				context.sendBroadcast(new Intent("login"));
			}

			if (requestCode == 104
					&& data != null
					&& data.getExtras() != null
					&& data.getExtras().containsKey("choosed")) {
				tv_grade.setText(data.getExtras().getString("choosed"));
				// The picked id is kept as the view's tag and then read back into gradeid.
				tv_grade.setTag(data.getExtras().getString("id"));
				String scienceid = data.getExtras().getString(
						"scienceid");

				user.setGrade(tv_grade.getText().toString());
				user.setGradeid(tv_grade.getTag().toString());
				user.setScienceid(scienceid);
				LogicControl.inserOrUpdateUser(user);

				// This local User shadows the field and carries only the grade fields, so
				// setUserInfo sends just those. this.user still means the field.
				User user = new User();
				user.setGradeid(this.user.getGradeid());
				user.setGrade(this.user.getGrade());
				user.setScienceid(scienceid);
				ApiCaller.setUserInfo(MSApp.getInstance().appSettings.token,
						user, "", modifyHandler);

				context.sendBroadcast(new Intent("login"));
			}

			if (requestCode == 105
					&& data != null
					&& data.getExtras() != null
					&& data.getExtras().containsKey("choosed")) {
				tv_identity.setText(data.getExtras().getString("choosed"));
				tv_identity.setTag(data.getExtras().getString("id"));

				user.setIdentity(tv_identity.getTag().toString());
				LogicControl.inserOrUpdateUser(user);
				// The same pattern for identity: a separate User holding only the identity is sent
				// to the server.
				User user = new User();
				user.setIdentity(this.user.getIdentity());
				ApiCaller.setUserInfo(MSApp.getInstance().appSettings.token,
						user, "", modifyHandler);
				context.sendBroadcast(new Intent("login"));
			}

		}
	}

	/**
	 * Subtracts the stored gold from the server gold: for example 30 minus 25 gives 5, which is
	 * broadcast as "5" and shown as "+5". A zero or negative difference shows nothing.
	 */
	ApiCaller.ResultHandler<User> userinfoHandler = new ApiCaller.ResultHandler<User>() {
		@Override
		public void doResult(User object, MyError error) {

			if (error.getErrorCode() == ErrorCode.OK && object != null) {
				Logger.getLogger().d("new gold " + object.getGold());
				Logger.getLogger().d("old gold " + user.getGold());
				int goldcount = Integer.parseInt(object.getGold())
						- Integer.parseInt(user.getGold());
				if (goldcount > 0) {
					Intent intent = new Intent("golddisplay");
					intent.putExtra("goldcount", "" + goldcount);
					context.sendBroadcast(intent);
				}
				// Saved after the comparison, because the user field keeps the old gold until the
				// next refresh.
				LogicControl.inserOrUpdateUser(object);
			}
			// Sent even when the call fails, so the screen always reloads from local storage.
			context.sendBroadcast(new Intent("login"));
		}
	};

}
