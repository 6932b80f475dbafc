/*
 * Shows a news item or a paper from the launching Intent in a WebView and lets the user share it.
 * initialize takes the "news" extra, or else the "paper" extra, builds the views and loads the
 * item's link at once. It then asks ApiCaller for the item's detail. The matching handler saves
 * the result through LogicControl, replaces the field and calls loadData again, so the page can
 * load twice. The share button turns a WebView screenshot into a temp PNG and gives title, link
 * and image to OnekeyShare, reporting some platform completions to Umeng analytics.
 */
package com.melrerex.xiaoshengchu.activity_impl;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logger.Logger;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.News;
import com.melrerex.xiaoshengchu.model.Paper;
import com.melrerex.xiaoshengchu.util.BitmapUtils;
import com.melrerex.xiaoshengchu.web.ApiCaller;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.social.UMPlatformData;

import java.io.File;
import java.util.HashMap;

public class ContentActivityImpl extends BaseActivityImpl {

	/**
	 * Item being shown. initialize sets at most one of news and paper; each detail handler later
	 * replaces its own field with the server's copy.
	 */
	News news;

	Paper paper;

	Button bt_back;

	TextView tv_title;

	/**
	 * Created in initViews. loadData and the share button both use it, so initViews has to run
	 * before either of them.
	 */
	private WebView wv_content;

	public ContentActivityImpl(Context context, View contentView, Intent intent) {
		super(context, contentView, intent);

		this.initialize();
	}

	public ContentActivityImpl(Context context, int view_res, Intent intent) {
		super(context, view_res, intent);

		this.initialize();
	}

	@Override
	public void initialize() {
		// "news" wins when both extras are present, and the other field is set to null. With
		// neither extra, both fields stay null, nothing loads and no detail request is made.
		if (intent != null && intent.getExtras() != null
				&& intent.getExtras().containsKey("news")) {
			news = (News) intent.getSerializableExtra("news");
			paper = null;
		} else if (intent != null && intent.getExtras() != null
				&& intent.getExtras().containsKey("paper")) {
			paper = (Paper) intent.getSerializableExtra("paper");
			news = null;
		}

		// initViews must come first because it creates wv_content. loadData then shows the link
		// already in the Intent while the detail request is still pending.
		initViews();
		initData();
		loadData();

		// Sent after the first load. On success the handler calls loadData again with the returned
		// item.
		if (null != news)
			ApiCaller.getNewsDetail(news.getCatid(), news.getId(), newsHandler);
		else if (null != paper)
			ApiCaller.getPaperDetail(paper.getId(), paperHandler);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void initViews() {
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		// Without a "title" extra, the TextView keeps the text the layout gives it.
		if (null != intent && intent.hasExtra("title"))
			tv_title.setText(intent.getStringExtra("title"));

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
				// Scrolling to the top first makes the screenshot show the start of the page
				// rather than the current scroll position.
				wv_content.scrollTo(0, 0);
				Bitmap bitmap = BitmapUtils.shotScreen(wv_content);
				String picPath = MSApp.getInstance().getPicPath() + "share_temp.png";
				// An older temp file is deleted first. The same path is then written twice: once
				// with the full capture, and once with the bitmap BitmapUtils.loadBitmap reads
				// back with 440.
				if (new File(picPath).exists())
					new File(picPath).delete();
				BitmapUtils.saveBitmap(picPath, bitmap);
				bitmap = BitmapUtils.loadBitmap(context, picPath, 440);
				BitmapUtils.saveBitmap(picPath, bitmap);

				// A paper is shared as a news item is, by its title and link.
				String title = news != null ? news.getTitle() : paper.getTitle();
				String link = news != null ? news.getLink() : paper.getLink();
				// The SDK is initialised on every tap, just before a new OnekeyShare is built for
				// this share.
				ShareSDK.initSDK(context);
				final OnekeyShare onekeyShare = new OnekeyShare();
				onekeyShare.setTitle(title);
				// Every shared link is the item's link with "&share=1&level=" and
				// Define.PROJECT_NAME appended. The "&" assumes the link already has a query
				// string: "...?id=5" becomes "...?id=5&share=1&level=" followed by the project
				// name.
				String neiron = title + " " + link + "&share=1" + "&level=" + Define.PROJECT_NAME;
				onekeyShare.setText(neiron);
				onekeyShare.setImagePath(picPath);
				onekeyShare.setTitleUrl(link + "&share=1" + "&level=" + Define.PROJECT_NAME);
				onekeyShare.setUrl(link + "&share=1" + "&level=" + Define.PROJECT_NAME);
				onekeyShare.setFilePath(picPath);
				onekeyShare.setSiteUrl(link + "&share=1" + "&level=" + Define.PROJECT_NAME);
				onekeyShare.setComment(title + " " + link + "&share=1" + "&level=" + Define.PROJECT_NAME);
				// 分享时Notification的图标和文字
				onekeyShare.setNotification(R.drawable.icon_small, "正在分享...");

				// 分享执行结果的回调接口
				onekeyShare.setCallback(new PlatformActionListener() {

					// Errors from QQ and Renren are dropped here. Errors from every other platform
					// go to OnekeyShare's own handler.
					public void onError(Platform platform, int action,
							Throwable throwable) {
						if (platform.getName().equals(QQ.NAME) || platform.getName().equals(Renren.NAME)) {
							return;
						} 
						onekeyShare.onError(platform, action, throwable);
					}

					public void onComplete(Platform platform, int action,
							HashMap<String, Object> res) {
						// Sina Weibo, Tencent Weibo and Renren each report the "name" value of the
						// result map to Umeng as a social event. Tencent also sends a gender: "1"
						// gives MALE, and any other value, including a missing one, gives FEMALE.
						// Every platform then reaches OnekeyShare's onComplete.
						if(platform.getName().equals(SinaWeibo.NAME)){
							System.out.println("HashMap中的数据name : " + res.get("name"));
							UMPlatformData au = new UMPlatformData(UMPlatformData.UMedia.SINA_WEIBO,"user_id");
							au.setWeiboId((String) res.get("name")); 
							MobclickAgent.onSocialEvent(context, au);
						}else if(platform.getName().equals(TencentWeibo.NAME)){
							System.out.println("HashMap中的数据name : " + res.get("name") + "，sex ：" + res.get("sex"));
							UMPlatformData tx=new UMPlatformData(UMPlatformData.UMedia.TENCENT_WEIBO,"user_id"); 
							tx.setGender("1".equals(res.get("sex"))?UMPlatformData.GENDER.MALE:UMPlatformData.GENDER.FEMALE); 
							tx.setWeiboId((String) res.get("name")); 
							MobclickAgent.onSocialEvent(context, tx);
						}else if(platform.getName().equals(Renren.NAME)){
							System.out.println("HashMap中的数据name : " + res.get("name") + "，sex ：" + ((String) res.get("sex")).equals("1"));
							UMPlatformData rr = new UMPlatformData(UMPlatformData.UMedia.RENREN, "user_id");	
							rr.setWeiboId((String) res.get("name"));
							MobclickAgent.onSocialEvent(context, rr);
						}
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
		set.setJavaScriptEnabled(true);
		set.setAppCacheEnabled(true);
		set.setSaveFormData(true);
		set.setJavaScriptCanOpenWindowsAutomatically(true);
		set.setPluginState(WebSettings.PluginState.ON);

		// Each link tapped in the page is loaded into this same WebView. Returning true tells
		// WebView the load has been handled here.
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
		// news and paper are checked on their own, so the link of whichever is set is loaded. When
		// neither is set, the WebView stays blank.
		if (news != null) {
			String url = news.getLink();
			wv_content.loadUrl(url);
		}
		if (paper != null) {
			wv_content.loadUrl(paper.getLink());
		}
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	//news数据回调函数
	ApiCaller.ResultHandler<News> newsHandler = new ApiCaller.ResultHandler<News>() {
		// On success, the news item is saved through LogicControl with true, then replaces news
		// and is shown again. On null, a toast shows either "no network" or "no data", depending
		// on MSApp's connection check; the error argument is never read.
		public void doResult(News result, MyError error) {
			if (result != null) {
				LogicControl.inserOrUpdateNews(result, true);
				news = result;
				loadData();
			} else {
				if (!MSApp.getInstance().isConnectNet()) {
					Toast.makeText(context, "网络没有连接", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "没有数据", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	//paper数据回调
	ApiCaller.ResultHandler<Paper> paperHandler = new ApiCaller.ResultHandler<Paper>() {
		// Handles papers the same way newsHandler handles news, saving through
		// LogicControl.inserOrUpdatePaper.
		public void doResult(Paper result, MyError error) {
			if (result != null) {
				LogicControl.inserOrUpdatePaper(result, true);
				paper = result;
				loadData();
			} else {
				if (!MSApp.getInstance().isConnectNet()) {
					Toast.makeText(context, "网络没有连接", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "没有数据", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
