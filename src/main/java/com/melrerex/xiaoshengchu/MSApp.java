package com.melrerex.xiaoshengchu;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings.Secure;

import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.util.FileUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import me.storm.volley.data.RequestManager;

public class MSApp extends Application {

	/** The saved settings; persistLoad and persistSave move them to and from the preferences. */
	public static class Settings {
		public String token = "";
		public String username = "";
		public String login = "false";
		public String push = "1";
		public String appfirstrun = "true";
	}

	private static MSApp instance;
	public static int activity_hashcode;
	public Settings appSettings = new Settings();

	public static MSApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();
		persistLoad();
		// Images are kept on disc only, in the picture folder under Define.getNameForUrl's names,
		// where the reader's share and the avatar look them up; not in memory, because
		// ViewPaperGallery recycles the bitmaps of the pages it drops.
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc().build();
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.discCache(new UnlimitedDiscCache(new File(getPicPath()), new FileNameGenerator() {
					public String generate(String imageUri) {
						return Define.getNameForUrl(imageUri);
					}
				}))
				.defaultDisplayImageOptions(options).build());
		RequestManager.init(this);
		putPage();
	}

	/** The test and after-school screens load index.html from the picture folder; it ships in assets. */
	private void putPage() {
		File page = new File(getPicPath() + "index.html");
		if (page.exists()) {
			return;
		}
		try {
			FileUtil.copy(getAssets().open("index.html"), page);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private SharedPreferences preferences() {
		return getSharedPreferences(Define.PREFERENCE_NAME, MODE_PRIVATE);
	}

	public void persistLoad() {
		SharedPreferences sp = preferences();
		Settings defaults = new Settings();
		appSettings.token = sp.getString("token", defaults.token);
		appSettings.username = sp.getString("username", defaults.username);
		appSettings.login = sp.getString("login", defaults.login);
		appSettings.push = sp.getString("push", defaults.push);
		appSettings.appfirstrun = sp.getString("appfirstrun", defaults.appfirstrun);
	}

	public void persistSave() {
		preferences().edit().putString("token", appSettings.token)
				.putString("username", appSettings.username)
				.putString("login", appSettings.login)
				.putString("push", appSettings.push)
				.putString("appfirstrun", appSettings.appfirstrun).commit();
	}

	public boolean IsLogin() {
		return "true".equals(appSettings.login);
	}

	public boolean isConnectNet() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public String getPicPath() {
		File dir = new File(Environment.getExternalStorageDirectory(), Define.PIC_PATH);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			dir = new File(getFilesDir(), Define.PIC_PATH);
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + "/";
	}

	public String getUniqueDeviceId() {
		String id = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		if (id == null || id.equals("")) {
			id = preferences().getString("device_id", "");
			if (id.equals("")) {
				id = UUID.randomUUID().toString();
				preferences().edit().putString("device_id", id).commit();
			}
		}
		return id;
	}

	public int getVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
