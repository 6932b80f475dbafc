/*
 * Splash screen that shows the image whose width-to-height ratio is closest to the screen's, then
 * leaves after about a second. onCreate picks and loads the image and posts START_SPLASH, which
 * leads through handler messages to changeView. changeView opens GuideActivity on the first run,
 * as recorded in MSApp's settings, and HomeActivity otherwise, then finishes.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.define.Define;
import com.nostra13.universalimageloader.core.ImageLoader;

public class WelcomeActivity extends Activity {
	private final int START_SPLASH = 1;
	private final int STOP_SPLASH = 2;
	private final int CHANGE_VIEW = 3;
	Context context;
	private ImageView iv_splash;
	private View welcomeView;
	//启动图的宽高比，与splashUrls一一对应
	float sizes[] = {0.6f, 2f/3, 0.5625f, 0.625f};
	String splashUrls[] = {
			"drawable://2130837639",
			"drawable://2130837640",
			"drawable://2130837641",
			"drawable://2130837642"};
	boolean pause = false;
	/**
	 * Created during construction, so its messages are handled on the main thread; onDestroy
	 * removes any that are still pending.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			splashHandle(msg.what);
		}

	};
	/**
	 * START_SPLASH schedules STOP_SPLASH after 1000 ms, and STOP_SPLASH switches screens. Including
	 * the 50 ms start, that is about 1050 ms after onCreate.
	 */
	public void splashHandle(int msg){
		switch (msg) {
		case START_SPLASH:
			handler.sendEmptyMessageDelayed(STOP_SPLASH, 1000);
			break;
		case STOP_SPLASH:
			changeView();
			break;
		case CHANGE_VIEW:
			changeView();
			break;
		default:
			break;
		}
	}
	
	private void setSplashImage(){
		// Example: a 1080x1920 screen gives 0.5625, which matches sizes[2] exactly, so min returns
		// 2 and the third URL is shown.
		float targe = Define.widthPx*1.0f/Define.heightPx; 
		int index = min(sizes, targe);
		ImageLoader.getInstance().displayImage(getSplashBySizeIndex(0, index), iv_splash);
	}
	
	String getSplashBySizeIndex(int size, int index){
		// index comes from min over sizes, so it stays in range as long as splashUrls has as many
		// entries as sizes.
		return splashUrls[index];
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		context= this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		welcomeView = LayoutInflater.from(this).inflate(R.layout.welcome,
				null);
		setContentView(welcomeView);
		iv_splash = (ImageView) findViewById(R.id.iv_splash);
		setSplashImage();
		handler.sendEmptyMessageDelayed(START_SPLASH, 50);
	}



	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// A splash left (Back) opens nothing after it.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/***
	 * 跳转界面
	 */
	private void changeView() {
		Intent intent = new Intent(WelcomeActivity.this, HomeActivity.class);
		// Settings are reloaded before appfirstrun is read.
		MSApp.getInstance().persistLoad();
		// On the first run the flag is the string "true"; it is set to "false" and saved, so later
		// launches go straight to HomeActivity.
		if(MSApp.getInstance().appSettings.appfirstrun.equals("true"))
		{
			intent = new Intent(WelcomeActivity.this, GuideActivity.class);
			MSApp.getInstance().appSettings.appfirstrun = "false";
			MSApp.getInstance().persistSave();

		}
		   startActivity(intent);
		   // Finishing removes the splash from the back stack, so Back does not return to it.
		   this.finish();
	}
	
	

	@Override
	protected void onPause() {
		pause = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		pause = false;
		super.onResume();
	}

	/**
	 * 这里采用简单的取距离差值的方法
	 * 没对距离进行函数变换处理
	 */
	int min(float []arr, float targe){
		// A null or empty array returns index 0.
		int index = 0;
		if(arr == null || arr.length <=0)
			return index;
		// Starts at 100, larger than any difference between these ratios; the strict < keeps the
		// first of two equally close ratios.
		float mindel = 100;
		for(int i=0;i<arr.length;i++){
			float x = arr[i];
			float nowdel = Math.abs(x - targe);
			if(nowdel < mindel){
				mindel = nowdel;
				index = i;
			}
		}
		return index;
	}
}
