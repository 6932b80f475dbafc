/*
 * Shows the page named by the "url" extra full-screen in a WebView, with the toolbar hidden.
 * onCreate reads the "url" and "title" extras, then init builds the views and WebView settings
 * before loading. onPause, onResume and onDestroy pass the lifecycle on to the WebView, and
 * onDestroy releases it when the screen closes.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrerex.gaokao.R;

public class VideoWebviewActivity extends BaseActivity{
	
	Context context;
	
	private RelativeLayout toolBaRelativeLayout;
	WebView webView;
	/**
	 * Stays empty when the intent has no "url" extra, and that empty string is what loadURL passes
	 * on.
	 */
	String URL = "";
	TextView tv_title;
	String title = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		setContentView(R.layout.ask_webview);
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("url")) {
			URL = intent.getExtras().getString("url");
		}
		if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("title")) {
			title = intent.getExtras().getString("title");
		}
		init();
		
	}

	private void init() {
		initView();
		// Must follow initView, which is where toolBaRelativeLayout is looked up.
		toolBaRelativeLayout.setVisibility(View.GONE);
		loadURL();
	}

	private void initView() {
		Button bt_back = (Button)findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((Activity)context).finish();
			}
		});
		tv_title = (TextView)findViewById(R.id.tv_title);
		toolBaRelativeLayout = (RelativeLayout)findViewById(R.id.rl_toolbar);
		webView = (WebView)findViewById(R.id.wv_web);
		WebSettings set = webView.getSettings();
		set.setJavaScriptEnabled(true);//如果访问的页面中有Javascript，则webview必须设置支持Javascript
		set.setAllowFileAccess(true);//设置可以访问文件
		// File access is on, but this setting and the next keep scripts in file URLs from reading
		// other files or other origins.
		set.setAllowFileAccessFromFileURLs(false);
		set.setAllowUniversalAccessFromFileURLs(false);
		set.setJavaScriptCanOpenWindowsAutomatically(true);//设置js可以直接打开窗口，如window.open()，默认为false
		set.setLoadsImagesAutomatically(true); //设置自动加载图片
		set.setUseWideViewPort(true);//是否使用webview推荐的窗口 缺省为false。这个设置定义怎样处理与 <META>标签 的viewport属性
		set.setAppCacheEnabled(true);
		set.setDatabaseEnabled(true);
		set.setDomStorageEnabled(true);
		set.setSaveFormData(true);
		set.setSupportMultipleWindows(true);
		String ua = set.getUserAgentString();
		// Appends "webview" to the default user agent, so loaded pages can tell they run inside
		// this WebView.
		set.setUserAgentString(ua+"webview");
		set.setPluginState(WebSettings.PluginState.ON);
		webView.setDrawingCacheEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			
		});
		webView.setWebChromeClient(new WebChromeClient() {
			// Both overrides only defer to the default behaviour.
			public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
			}
			
			public void onHideCustomView() {
				super.onHideCustomView();
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView together with the activity; onResume undoes this.
		webView.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Web content paused in onPause plays on when the screen is back.
		webView.onResume();
	}

	private void loadURL(){
		webView.loadUrl(URL);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check guards a WebView that was never assigned; cache, view and memory are
		// cleared before destroy releases it.
		if (webView != null) {
			webView.clearCache(true);
			webView.clearView();
			webView.freeMemory();
			webView.destroy();
		}
	}



	
}
