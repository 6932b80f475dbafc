package com.melrerex.xiaoshengchu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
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
import com.melrerex.xiaoshengchu.activity.VerifyMobileActivity;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = Server.get();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks and waits for the toast that answers. */
	static void clickFor(Activity activity, int id, final String toast) throws Exception {
		ShadowToast.reset();
		Screens.click(activity.findViewById(id));
		Server.idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** An account on the server, logged out in the app. */
	static void account(String mobile) throws Exception {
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
		ConnectivityManager manager = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		clickFor(login, R.id.bt_login, "网络没连接");
		shadowOf(manager).setActiveNetworkInfo(network);
		clickFor(login, R.id.bt_login, "帐户或者密码有误");

		type(login, R.id.et_password, "secret1");
		clickFor(login, R.id.bt_login, "登录成功");
		assertTrue(MSApp.getInstance().IsLogin());
		assertEquals("13900000021", MSApp.getInstance().appSettings.username);
		Server.idleUntil(() -> "+3".equals(text(login, R.id.bt_goldcount)));
		Server.idleUntil(login::isFinishing);
		assertEquals(201, shadowOf(login).getResultCode());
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
		int mails = server.outbox.size();
		type(forgot, R.id.et_email, "forgot@mail.example.cn");
		clickFor(forgot, R.id.bt_ok, "请登陆邮箱并设置新密码");
		assertEquals("forgot@mail.example.cn", server.outbox.get(mails).get("to").getAsString());
		assertTrue(forgot.isFinishing());
	}

	/** Picks a row of the grade picker that activity opened, and hands the choice back. */
	static void pickGrade(Activity activity, int row) throws Exception {
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ListPickerActivity.class.getName(), asked.intent.getComponent().getClassName());
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ListPickerActivity picker = Screens.start(ListPickerActivity.class, asked.intent);
		ListView rows = (ListView) picker.findViewById(R.id.lv_list);
		Server.idleUntil(() -> LogicControl.getFiltersWithType("gradeid").size() == 3);
		rows.performItemClick(rows.getChildAt(row), row, row);
		assertTrue(picker.isFinishing());
		shadowOf(activity).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Screens.idle(0);
	}

	/** Registers through the register, code and grade screens; returns the screen the flow ends on. */
	static Intent registerThroughScreens(Intent start, boolean mobile, String account) throws Exception {
		RegisterActivity register = Screens.start(RegisterActivity.class, start);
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
		clickFor(register, R.id.bt_register, "昵称不能为空");
		type(register, R.id.et_nickname, "新同学");
		type(register, R.id.et_password, "12345");
		clickFor(register, R.id.bt_register, "密码长度不能小于6");
		type(register, R.id.et_password, "secret1");
		clickFor(register, R.id.bt_register, mobile ? "验证码已通过短信发送，请注意查收" : "验证码已发送到您的邮箱，请注意查收");

		VerifyMobileActivity verify = (VerifyMobileActivity) Screens.follow();
		Screens.idle(100);
		assertEquals("90秒后重新发送", text(verify, R.id.bt_get_code));
		assertTrue(!verify.findViewById(R.id.bt_get_code).isEnabled());
		clickFor(verify, R.id.bt_ok, "验证码不能为空");
		type(verify, R.id.et_code, "000000".equals(Server.get().lastCode(account)) ? "111111" : "000000");
		clickFor(verify, R.id.bt_ok, mobile ? "短信验证码有误" : "验证码有误");
		type(verify, R.id.et_code, Server.get().lastCode(account));
		Screens.click(verify.findViewById(R.id.bt_ok));
		Server.idleUntil(() -> "+3".equals(text(verify, R.id.bt_goldcount)));
		assertEquals("新同学", Server.get().user(account).get("nickname").getAsString());
		assertTrue(MSApp.getInstance().IsLogin());

		pickGrade(verify, 4);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		Server.idleUntil(verify::isFinishing);
		final JsonObject stored = Server.get().user(account);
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
}
