/*
 * Shows the InfoArticle from the "mInfoArticle" Intent extra in a WebView and lets the user share
 * it. initViews reads the article, sets a fixed title, wires the back and share buttons and
 * configures the WebView; loadData then loads the article's link. Sharing turns a WebView
 * screenshot into a temp PNG and sends the article's title and shareLink through OnekeyShare.
 * Links tapped in the page stay in the WebView, and a download hands its URL to the system and
 * closes the screen.
 */
package com.melrerex.xiaoshengchu.activity_impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.tencent.qq.QQ;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.logger.Logger;
import com.melrerex.xiaoshengchu.model.InfoArticle;
import com.melrerex.xiaoshengchu.util.BitmapUtils;

import java.io.File;
import java.util.HashMap;

public class ExamContentActivityImpl extends BaseActivityImpl {

	String[] urls = new String[] {
			"http://content-server.example/api/content/detail_to_html?catid=17&id=1607",
			"http://content-server.example/api/content/detail_to_html?catid=19&id=1506&share=1" };
	private int position = 0;
	/**
	 * Read from the Intent at the start of initViews. loadData and the share button both
	 * dereference it, so the extra has to be present.
	 */
	private InfoArticle mInfoArticle;

	Button bt_back;

	TextView tv_title;

	private WebView wv_content;

	public ExamContentActivityImpl(Context context, int view_res, Intent intent) {
		super(context, view_res, intent);

		this.initialize();
	}

	public ExamContentActivityImpl(Context context, View contentView,
			Intent intent) {
		super(context, contentView, intent);

		this.initialize();
	}

	@Override
	public void initialize() {

		// initViews sets both mInfoArticle and wv_content, which loadData needs, so it must run
		// first.
		initViews();
		initData();
		loadData();
	}

	@Override
	public void initViews() {
		mInfoArticle = (InfoArticle) getIntent().getSerializableExtra(
				"mInfoArticle");
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		tv_title.setText("文章详情");

		bt_back = (Button) this.findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity) context).finish();
			}

		});

		final Button bt_share = (Button) this.findViewById(R.id.bt_share);
		bt_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Scrolling to the top first makes the screenshot show the start of the page.
				wv_content.scrollTo(0, 0);
				Bitmap bitmap = BitmapUtils.shotScreen(wv_content);
				String picPath = MSApp.getInstance().getPicPath()
						+ "share_temp.png";
				// An older temp file is deleted first. The path is then written twice: once with
				// the full capture, and once with the bitmap BitmapUtils.loadBitmap reads back
				// with 440.
				if (new File(picPath).exists())
					new File(picPath).delete();
				BitmapUtils.saveBitmap(picPath, bitmap);
				bitmap = BitmapUtils.loadBitmap(context, picPath, 440);
				BitmapUtils.saveBitmap(picPath, bitmap);

				ShareSDK.initSDK(context);
				final OnekeyShare onekeyShare = new OnekeyShare();
				// shareLink is used as it is, with nothing added to it. The comment and the text
				// are both the title, a space, then shareLink.
				onekeyShare.setTitle(mInfoArticle.title);
				onekeyShare.setTitleUrl(mInfoArticle.shareLink);
				onekeyShare.setUrl(mInfoArticle.shareLink);
				onekeyShare.setComment(mInfoArticle.title + " "
						+ mInfoArticle.shareLink);
				onekeyShare.setText(mInfoArticle.title + " "
						+ mInfoArticle.shareLink);
				onekeyShare.setImagePath(picPath);
				onekeyShare.setFilePath(picPath);
				onekeyShare.setNotification(R.drawable.icon_small, "正在分享...");

				onekeyShare.setCallback(new PlatformActionListener() {

					public void onError(Platform platform, int action,
							Throwable throwable) {
						// Errors from QQ and Renren are dropped. Errors from other platforms go to
						// OnekeyShare's own handler.
						if (platform.getName().equals(QQ.NAME)
								|| platform.getName().equals(Renren.NAME)) {
							return;
						}
						onekeyShare.onError(platform, action, throwable);
					}

					// Completion and cancel go straight to OnekeyShare; no analytics event is sent
					// here.
					public void onComplete(Platform platform, int action,
							HashMap<String, Object> res) {
						onekeyShare.onComplete(platform, action, res);
					}

					public void onCancel(Platform platform, int action) {
						onekeyShare.onCancel(platform, action);
					}

				});

				onekeyShare.show(context);
			}

		});

		wv_content = (WebView) this.findViewById(R.id.wv_web);
		WebSettings set = wv_content.getSettings();
		set.setAllowFileAccess(true);// 设置允许访问文件数据
		set.setDatabaseEnabled(true);
		set.setDomStorageEnabled(true);
		set.setAppCacheEnabled(true);
		set.setSaveFormData(true);
		set.setJavaScriptCanOpenWindowsAutomatically(true);
		set.setPluginState(WebSettings.PluginState.ON);

		// Each link tapped in the page is loaded into this same WebView. Returning true marks the
		// load as handled.
		wv_content.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.getLogger().d("url url " + url);
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

			}

			@Override
			public void onPageFinished(WebView view, String url) {

			}
		});

		// 设置下载文件软件监听
		wv_content.setDownloadListener(new MyWebViewDownLoadListener());
	}

	/**
	 * Opens the download URL with an ACTION_VIEW Intent and then finishes the screen. This needs
	 * context to be an Activity.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// 交给系统打开下载地址，并关闭当前页面
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
			((Activity) context).finish();
		}

	}

	@Override
	public void initData() {

	}

	@Override
	public void loadData() {
		// The page shown comes from link; shareLink is used only when sharing.
		System.out.println(mInfoArticle.link+":这个叫地址");
		wv_content.loadUrl(mInfoArticle.link);
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

}
