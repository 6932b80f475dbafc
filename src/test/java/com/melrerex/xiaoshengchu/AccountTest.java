/*
 * Robolectric tests of the account screens against a StubServer: each test starts activities
 * through Screens, types into fields, clicks, and checks toasts, on-screen text, the server's
 * stored user and the profile LogicControl keeps. clickFor is the usual step: it calls
 * Server.landReplies, clears the recorded toasts, clicks, and then calls Server.idleUntil with a
 * check that the latest toast equals the expected text. account and loggedIn create accounts
 * through ApiCallerTest.register, one logged out and one logged in. Every test uses its own mobile
 * number or email, and Server.awaitReplies runs after each one.
 */
package com.melrerex.xiaoshengchu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.activity.FogotPasswordActivity;
import com.melrerex.xiaoshengchu.activity.HomeActivity;
import com.melrerex.xiaoshengchu.activity.ListPickerActivity;
import com.melrerex.xiaoshengchu.activity.LoginActivity;
import com.melrerex.xiaoshengchu.activity.RegisterActivity;
import com.melrerex.xiaoshengchu.activity.RegisterExActivity;
import com.melrerex.xiaoshengchu.activity.SettingActivity;
import com.melrerex.xiaoshengchu.activity_impl.ListPickerActivityImpl;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.activity.VerifyMobileActivity;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The StubServer from Server.get; tests read its outbox, feedback list, stored users and last
	 * codes.
	 */
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = Server.get();
	}

	@After
	public void letRepliesLand() throws Exception {
		Server.awaitReplies();
	}

	/**
	 * Replaces the text of the EditText with that id; a view of another type fails with
	 * ClassCastException.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks, once earlier replies have landed with their toasts, and waits for the toast that answers. */
	static void clickFor(Activity activity, int id, final String toast) throws Exception {
		// Landing earlier replies before the reset keeps a late toast from an earlier click from
		// being taken as this click's answer.
		Server.landReplies();
		// After the reset the latest toast is null, so a toast with the same text shown earlier
		// cannot end the wait.
		ShadowToast.reset();
		Screens.click(activity.findViewById(id));
		Server.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** An account on the server, logged out in the app. */
	static void account(String mobile) throws Exception {
		// The token is kept only to log out, so the account exists on the server while the app is
		// logged out.
		final String token = ApiCallerTest.register(true, mobile);
		Server.call((ApiCaller.ResultHandler<Integer> h) -> ApiCaller.logout(token, h));
	}

	@Test
	public void logIn() throws Exception {
		account("13900000021");
		HomeActivity home = Screens.start(HomeActivity.class, new Intent());
		LoginActivity login = Screens.start(LoginActivity.class, new Intent().putExtra("FromTo", "Setting_Activity"));
		type(login, R.id.et_username, "1390000");
		clickFor(login, R.id.bt_login, "请输入正确格式的帐号");
		type(login, R.id.et_username, "13900000021");
		clickFor(login, R.id.bt_login, "密码不能为空");
		type(login, R.id.et_password, "wrong");
		// The same click gives the no-connection toast while offline; back online, the wrong
		// password reaches the server and is refused.
		Screens.offline(true);
		clickFor(login, R.id.bt_login, "网络没连接");
		Screens.offline(false);
		clickFor(login, R.id.bt_login, "帐户或者密码有误");

		type(login, R.id.et_password, "secret1");
		clickFor(login, R.id.bt_login, "登录成功");
		assertTrue(MSApp.getInstance().IsLogin());
		assertEquals("13900000021", MSApp.getInstance().appSettings.username);
		// The gold label and the finishing state are waited for rather than asserted at once,
		// since both change only after replies land.
		Server.idleUntil(() -> "+3".equals(text(login, R.id.bt_goldcount)));
		Server.idleUntil(login::isFinishing);
		assertEquals(201, shadowOf(login).getResultCode());
		// 小明 is the nickname the register helper gives; both the locally stored profile and the
		// open home screen must show it.
		assertEquals("小明", LogicControl.getUserWithId("13900000021").get(0).getNickname());
		assertEquals("小明", text(home, R.id.tv_nickname));
	}

	@Test
	public void forgotPassword() throws Exception {
		ApiCallerTest.register(false, "forgot@mail.example.cn");
		FogotPasswordActivity forgot = Screens.start(FogotPasswordActivity.class, new Intent());
		clickFor(forgot, R.id.bt_ok, "邮箱不能为空");
		type(forgot, R.id.et_email, "forgot@");
		clickFor(forgot, R.id.bt_ok, "邮箱格式不正确");
		type(forgot, R.id.et_email, "nobody@mail.example.cn");
		clickFor(forgot, R.id.bt_ok, "找不到该邮箱地址");
		// The outbox size is read before the valid click, so get(mails) is exactly the mail that
		// click sent; worked: with two earlier mails, it reads index 2.
		int mails = server.outbox.size();
		type(forgot, R.id.et_email, "forgot@mail.example.cn");
		clickFor(forgot, R.id.bt_ok, "请登陆邮箱并设置新密码");
		assertEquals("forgot@mail.example.cn", server.outbox.get(mails).get("to").getAsString());
		assertTrue(forgot.isFinishing());
	}

	/** Picks a row of the grade or identity picker that activity opened, and hands the choice back. */
	static void pick(Activity activity, int row) throws Exception {
		// startAsked gives the activity that the given activity started for a result, which must
		// be the list picker.
		Activity picker = Screens.startAsked(activity);
		assertTrue(picker instanceof ListPickerActivity);
		ListView rows = (ListView) picker.findViewById(R.id.lv_list);
		// Grade rows depend on stored filters, so the click waits until three gradeid filters are
		// stored; other titles are clicked at once.
		if ("年级".equals(text(picker, R.id.tv_title))) {
			Server.idleUntil(() -> LogicControl.getFiltersWithType("gradeid").size() == 3);
		}
		// getChildAt(row) must be a laid-out row, and row serves as both position and id. Worked:
		// grade row 4 gives 高三理 and row 2 gives 高二理; identity row 1 gives 学生 and row 2 gives 老师.
		rows.performItemClick(rows.getChildAt(row), row, row);
		Screens.answer(picker);
	}

	/** Registers through the register, code and grade screens; returns the screen the flow ends on. */
	static Intent registerThroughScreens(Intent start, boolean mobile, String account) throws Exception {
		RegisterActivity register = Screens.start(RegisterActivity.class, start);
		// Only the email path clicks tv_fogot first; after that a malformed address gives the
		// email toast, while the mobile path gets the phone toast for seven digits.
		if (!mobile) {
			Screens.click(register.findViewById(R.id.tv_fogot));
			type(register, R.id.et_username, "bad@");
			clickFor(register, R.id.bt_register, "请输入正确的邮箱地址");
		} else {
			type(register, R.id.et_username, "1390000");
			clickFor(register, R.id.bt_register, "请输入正确的手机号码");
		}
		type(register, R.id.et_username, account);
		type(register, R.id.et_password, "secret1");
		// The checks run nickname first, then password length: 12345 has five characters, one
		// under the minimum of six.
		clickFor(register, R.id.bt_register, "昵称不能为空");
		type(register, R.id.et_nickname, "新同学");
		type(register, R.id.et_password, "12345");
		clickFor(register, R.id.bt_register, "密码长度不能小于6");
		type(register, R.id.et_password, "secret1");
		clickFor(register, R.id.bt_register, mobile ? "验证码已通过短信发送，请注意查收" : "验证码已发送到您的邮箱，请注意查收");

		VerifyMobileActivity verify = (VerifyMobileActivity) Screens.follow();
		Screens.idle(100);
		// Right after arriving, the code button shows the 90-second countdown and is disabled.
		assertEquals("90秒后重新发送", text(verify, R.id.bt_get_code));
		assertTrue(!verify.findViewById(R.id.bt_get_code).isEnabled());
		clickFor(verify, R.id.bt_ok, "验证码不能为空");
		// The wrong code is chosen to differ from the real one: 111111 when the last code sent was
		// 000000, otherwise 000000.
		type(verify, R.id.et_code, "000000".equals(Server.get().lastCode(account)) ? "111111" : "000000");
		clickFor(verify, R.id.bt_ok, mobile ? "短信验证码有误" : "验证码有误");
		type(verify, R.id.et_code, Server.get().lastCode(account));
		// No clickFor here: success shows as +3 on the gold label, and the 注册成功 toast is read only
		// after the grade pick.
		Screens.click(verify.findViewById(R.id.bt_ok));
		Server.idleUntil(() -> "+3".equals(text(verify, R.id.bt_goldcount)));
		assertEquals("新同学", Server.get().user(account).get("nickname").getAsString());
		assertTrue(MSApp.getInstance().IsLogin());

		pick(verify, 4);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		Server.idleUntil(verify::isFinishing);
		final JsonObject stored = Server.get().user(account);
		// Row 4 must reach the server as gradeid 12 and scienceid 2; stored is the server's
		// object, polled until both match.
		Server.idleUntil(() -> "12".equals(stored.get("gradeid").getAsString()) && "2".equals(stored.get("scienceid").getAsString()));
		assertEquals("高三理", LogicControl.getUserWithId(account).get(0).getGrade());
		assertEquals("新同学", LogicControl.getUserWithId(account).get(0).getNickname());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	@Test
	public void registerByMobileFromTheExamTile() throws Exception {
		Intent home = registerThroughScreens(new Intent().putExtra("FromTo", "Setting_Activity"), true, "13900000022");
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("test_question", false));
	}

	@Test
	public void registerByEmailFromSettings() throws Exception {
		Intent settings = registerThroughScreens(new Intent().putExtra("isFormSettingActivity", true), false,
				"new@mail.example.cn");
		assertEquals("com.melrerex.xiaoshengchu.activity.SettingActivity", settings.getComponent().getClassName());
	}

	/** A new account, logged in, its profile stored as the login screen stores it. */
	static String loggedIn(boolean mobile, String account) throws Exception {
		final String token = ApiCallerTest.register(mobile, account);
		// Server.call's result holds the User the handler received; storing it gives screens that
		// read LogicControl this account's profile.
		LogicControl.inserOrUpdateUser(Server.call((ApiCaller.ResultHandler<User> h) -> ApiCaller.getUserInfo(token, h)).result);
		return token;
	}

	@Test
	public void completeTheProfile() throws Exception {
		loggedIn(false, "ex@mail.example.cn");
		RegisterExActivity ex = Screens.start(RegisterExActivity.class, new Intent());
		// The nickname editor is left with bt_back; answer then hands the typed name back to the
		// form.
		Screens.click(ex.findViewById(R.id.ll_nickename));
		Activity nick = Screens.startAsked(ex);
		type(nick, R.id.et_nickename, "小刚");
		Screens.click(nick.findViewById(R.id.bt_back));
		Screens.answer(nick);
		assertEquals("小刚", text(ex, R.id.tv_nickname));
		Screens.click(ex.findViewById(R.id.ll_grade));
		pick(ex, 4);
		assertEquals("高三理", text(ex, R.id.tv_grade));
		Screens.click(ex.findViewById(R.id.ll_identity));
		pick(ex, 1);
		assertEquals("学生", text(ex, R.id.tv_identity));

		// The form checks the mobile before the code; bt_get_code sends a code and starts the same
		// 90-second countdown.
		clickFor(ex, R.id.bt_ok, "手机号码不能为空");
		type(ex, R.id.et_mobile, "13900000031");
		clickFor(ex, R.id.bt_ok, "验证码不能为空");
		clickFor(ex, R.id.bt_get_code, "发送成功");
		assertEquals("90秒后重新发送", text(ex, R.id.bt_get_code));
		type(ex, R.id.et_code, server.lastCode("13900000031"));
		clickFor(ex, R.id.bt_ok, "补充信息成功");
		// The server's user, keyed by email, holds every choice: gradeid 12 and scienceid 2 from
		// grade row 4, identity 2 from row 1, and the new mobile.
		JsonObject stored = server.user("ex@mail.example.cn");
		assertEquals("小刚", stored.get("nickname").getAsString());
		assertEquals("12", stored.get("gradeid").getAsString());
		assertEquals("2", stored.get("scienceid").getAsString());
		assertEquals("2", stored.get("identity").getAsString());
		assertEquals("13900000031", stored.get("mobile").getAsString());
		Server.idleUntil(ex::isFinishing);
		SettingActivity settings = Screens.start(SettingActivity.class, new Intent());
		Server.idleUntil(() -> "小刚".equals(text(settings, R.id.tv_nickname)));
		assertEquals("高三理", text(settings, R.id.tv_grade));
	}

	@Test
	public void settingsShowTheProfileSwitchPushCheckUpdatesAndLogOut() throws Exception {
		final String token = loggedIn(true, "13900000041");
		HomeActivity home = Screens.start(HomeActivity.class, new Intent());
		SettingActivity settings = Screens.start(SettingActivity.class, new Intent());
		assertEquals("13900000041", text(settings, R.id.tv_username));
		assertEquals("邮箱:", text(settings, R.id.tv_mailphone));
		assertEquals("小明", text(settings, R.id.tv_nickname));
		assertEquals("(V1.1)", text(settings, R.id.tv_version));

		// Each tap flips JPush's stopped state and the switch drawable, so two taps end where they
		// began.
		Screens.click(settings.findViewById(R.id.tv_push));
		assertTrue(JPushInterface.isPushStopped(settings));
		assertEquals(R.drawable.switch_off, shadowOf(settings.findViewById(R.id.tv_push).getBackground()).getCreatedFromResId());
		Screens.click(settings.findViewById(R.id.tv_push));
		assertTrue(!JPushInterface.isPushStopped(settings));
		assertEquals(R.drawable.switch_on, shadowOf(settings.findViewById(R.id.tv_push).getBackground()).getCreatedFromResId());

		clickFor(settings, R.id.ll_version, "已经是最新版本");

		Screens.click(settings.findViewById(R.id.bt_logout));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定退出？", shadowOf(confirm).getMessage().toString());
		ShadowToast.reset();
		// The negative button is the one that logs out in this dialog.
		Screens.click(confirm.getButton(AlertDialog.BUTTON_NEGATIVE));
		Server.idleUntil(() -> "退出成功".equals(ShadowToast.getTextOfLatestToast()));
		// Both open screens show their logged-out panel, and the old token is then refused with
		// TokenExpire.
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_nologin).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_nologin).getVisibility());
		assertEquals(ErrorCode.TokenExpire, Server.call((ApiCaller.ResultHandler<User> h) ->
				ApiCaller.getUserInfo(token, h)).error.getErrorCode());
	}

	@Test
	public void editNicknameGradeIdentityPasswordAndContacts() throws Exception {
		final String token = loggedIn(true, "13900000051");
		SettingActivity settings = Screens.start(SettingActivity.class, new Intent());
		// The test reads this same object after each edit, so it relies on the server changing it
		// in place.
		JsonObject stored = server.user("13900000051");

		Screens.click(settings.findViewById(R.id.ll_nickename));
		Activity nick = Screens.startAsked(settings);
		type(nick, R.id.et_nickename, "阿明");
		Screens.click(nick.findViewById(R.id.bt_back));
		Screens.answer(nick);
		assertEquals("阿明", text(settings, R.id.tv_nickname));
		Server.idleUntil(() -> "阿明".equals(stored.get("nickname").getAsString()));

		Screens.click(settings.findViewById(R.id.ll_grade));
		// Grade row 2 is 高二理, which must reach the server as gradeid 11 with scienceid 2.
		pick(settings, 2);
		assertEquals("高二理", text(settings, R.id.tv_grade));
		Server.idleUntil(() -> "11".equals(stored.get("gradeid").getAsString()) && "2".equals(stored.get("scienceid").getAsString()));
		Screens.click(settings.findViewById(R.id.ll_identity));
		// Identity row 2 is 老师, stored as identity 3 both on the server and locally.
		pick(settings, 2);
		assertEquals("老师", text(settings, R.id.tv_identity));
		Server.idleUntil(() -> "3".equals(stored.get("identity").getAsString()));
		assertEquals("3", LogicControl.getUserWithId("13900000051").get(0).getIdentity());

		Screens.click(settings.findViewById(R.id.ll_changePassword));
		Activity password = Screens.startAsked(settings);
		// The mismatch is reported before the old password is checked: nope12 is wrong, yet the
		// first toast is about the two new ones.
		type(password, R.id.et_password, "nope12");
		type(password, R.id.et_new_password, "newpass1");
		type(password, R.id.et_new_password2, "newpass2");
		clickFor(password, R.id.bt_ok, "两次密码不一致");
		type(password, R.id.et_new_password2, "newpass1");
		clickFor(password, R.id.bt_ok, "原密码错误");
		type(password, R.id.et_password, "secret1");
		clickFor(password, R.id.bt_ok, "修改成功");
		assertEquals("newpass1", stored.get("password").getAsString());

		Screens.click(settings.findViewById(R.id.tv_modify_mobile));
		Activity email = Screens.startAsked(settings);
		// The email change needs a code sent to the new address and typed back; the settings
		// screen then shows the address.
		type(email, R.id.et_mobile, "ming@mail.example.cn");
		clickFor(email, R.id.bt_get_code, "验证码已发送到您的邮箱，请注意查收");
		type(email, R.id.et_code, server.lastCode("ming@mail.example.cn"));
		clickFor(email, R.id.bt_ok, "修改成功");
		Screens.answer(email);
		assertEquals("ming@mail.example.cn", text(settings, R.id.tv_mobile));
		assertEquals("ming@mail.example.cn", stored.get("email").getAsString());

		Screens.click(settings.findViewById(R.id.tv_modify_password));
		Activity mobile = Screens.startAsked(settings);
		type(mobile, R.id.et_mobile, "13900000052");
		clickFor(mobile, R.id.bt_get_code, "验证码已通过短信发送，请注意查收");
		type(mobile, R.id.et_code, server.lastCode("13900000052"));
		clickFor(mobile, R.id.bt_ok, "修改成功");
		Screens.answer(mobile);
		// A mobile change also becomes the app's saved username, and logging in with the new
		// mobile and newpass1 must give ErrorCode.OK.
		assertEquals("13900000052", MSApp.getInstance().appSettings.username);
		assertEquals("13900000052", stored.get("mobile").getAsString());
		Server.idleUntil(() -> "13900000052".equals(text(settings, R.id.tv_username)));
		assertEquals(ErrorCode.OK, Server.call((ApiCaller.ResultHandler<Integer> h) ->
				ApiCaller.login("13900000052", "newpass1", h)).error.getErrorCode());
	}

	@Test
	public void gradesComeFromTheCacheWhenOffline() throws Exception {
		Intent grades = new Intent().putExtra("type", ListPickerActivityImpl.GRADE_TYPE).putExtra("title", "年级");
		// With the server stopped and no grades stored yet, the picker has no rows, so clicking
		// row 3 does not finish it.
		server.stop();
		try {
			Activity firstUse = Screens.start(ListPickerActivity.class, grades);
			ListView none = (ListView) firstUse.findViewById(R.id.lv_list);
			none.performItemClick(none.getChildAt(3), 3, 3);
			assertTrue(!firstUse.isFinishing());
		} finally {
			// restart runs in finally so a failed check cannot leave the server down for the rest
			// of the test.
			Server.restart();
		}
		// One online start fills the three gradeid filters; offline, the picker still lists rows,
		// and row 3 hands back id 12 with scienceid 1.
		Screens.start(ListPickerActivity.class, grades);
		Server.idleUntil(() -> LogicControl.getFiltersWithType("gradeid").size() == 3);
		Screens.offline(true);
		Activity offline = Screens.start(ListPickerActivity.class, grades);
		ListView rows = (ListView) offline.findViewById(R.id.lv_list);
		rows.performItemClick(rows.getChildAt(3), 3, 3);
		assertEquals("12", shadowOf(offline).getResultIntent().getStringExtra("id"));
		assertEquals("1", shadowOf(offline).getResultIntent().getStringExtra("scienceid"));
		Screens.offline(false);
	}

	@Test
	public void sendFeedback() throws Exception {
		loggedIn(true, "13900000061");
		SettingActivity settings = Screens.start(SettingActivity.class, new Intent());
		Screens.click(settings.findViewById(R.id.ll_feedback));
		Activity feedback = Screens.follow();
		// An empty message gives the toast below; after typing, the send succeeds and finishes the
		// screen.
		clickFor(feedback, R.id.bt_send, "反馈内容不能为空!");
		type(feedback, R.id.et_content, "希望增加更多试卷");
		clickFor(feedback, R.id.bt_send, "发送成功");
		assertTrue(feedback.isFinishing() && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		assertEquals("希望增加更多试卷", server.feedback.get(server.feedback.size() - 1).get("content").getAsString());
	}
}
