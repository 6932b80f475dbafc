package com.melrerex.xiaoshengchu.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.renren.Renren;
import cn.sharesdk.tencent.qq.QQ;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.activity_impl.ListPickerActivityImpl;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logger.Logger;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.photoview.HackyViewPager;
import com.melrerex.xiaoshengchu.util.BitmapUtils;
import com.melrerex.xiaoshengchu.util.MyJSONObject;
import com.melrerex.xiaoshengchu.util.ViewImage;
import com.melrerex.xiaoshengchu.web.ApiCaller;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.melrerex.xiaoshengchu.photoview.PhotoView;
import com.melrerex.xiaoshengchu.photoview.PhotoViewAttacher;

/**
 * 提问
 */
@SuppressLint("HandlerLeak")
public class AskWebviewActivity extends BaseActivity {

	/**
	 * Message codes for myHandler, which live apart from the request codes below, so ERROR and
	 * GO_TO_SELECT_GRADE can both be 1.
	 */
	protected static final int ERROR = 1;
	protected static final int SUCCESS = 2;
	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int GO_TO_LOGIN = 0;
	private static final int GO_TO_SELECT_GRADE = 1;
	private RelativeLayout toolBaRelativeLayout;
	Context context;
	WebView webView;
	TextView tv_title;
	float scaleWidth;
	float scaleHeight;
	/**
	 * Created on the main thread, so handleMessage runs there; the download thread in showImage
	 * uses it to hand its result back before any view is touched.
	 */
	private Handler myHandler = new Handler() {
		// 复写handleMessage()方法，处理来自于子线程的Message
		public void handleMessage(Message msg) {
			System.out.println("handleMessage");
			switch (msg.what) {
			case ERROR:
				Toast.makeText(context, "网络不给力！", Toast.LENGTH_SHORT).show();
				// No image is shown, so Back goes to the page again.
				tag = false;
				break;
			case SUCCESS:
				// SUCCESS carries the downloaded File in msg.obj. It is decoded into the bitmap
				// field before zooming because the pager adapter reads that field.
				File file = (File) msg.obj;
				String StrFile = file.toString();
				if (StrFile != null && StrFile.length() > 0) {
					bitmap = BitmapFactory.decodeFile(StrFile);
					zoomImageFromThumb(webView);
				}
				break;
			}
		}
	};
	/**
	 * Written by zoomImageFromThumb and getScaleFinalBounds, and read by the tap-to-close
	 * animation to shrink the pager back to where it started.
	 */
	Rect startBounds;
	float startScale;
	float startScaleFinal;
	/**
	 * The animation set now running, or null. It is cancelled before a new one starts so two sets
	 * never drive the pager's properties at once, and each set's end and cancel listeners clear
	 * it.
	 */
	private Animator mCurrentAnimator;
	private int mShortAnimationDuration = 300;
	HackyViewPager viewPager;
	/**
	 * True while the image viewer is open or loading; onKeyDown skips its own back handling while
	 * it is set.
	 */
	boolean tag = false;
	/**
	 * The page to load. Its host also decides which links stay inside this WebView.
	 */
	String URL = "";
	String title = "";
	/**
	 * Prefix of the URLs the page uses to send commands; everything after it must be a JSON
	 * object.
	 */
	private String prefixString = "js-call://";
	/**
	 * token, gradeId and scienceId are sent to the page by loadCallBackJs; getTokenAndGradeId,
	 * getGradeId and onActivityResult fill them.
	 */
	private String token = "";
	private String gradeId = "";
	private String scienceId = "";
	/**
	 * When true and a local index.html exists, that file is loaded instead of the url extra.
	 */
	private boolean forFangxue = false;
	Bitmap bitmap = null;
	boolean num = false;
	private User user;

	/**
	 * A new intent sent to a running instance is ignored; the page keeps the URL from the first
	 * intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ask_webview);
		Intent intent = getIntent();
		// Each extra is optional; a missing key keeps the default, an empty string or false.
		if (intent != null && intent.getExtras().containsKey("url")) {
			URL = intent.getExtras().getString("url");
		}
		if (intent != null && intent.getExtras().containsKey("title")) {
			title = intent.getExtras().getString("title");
		}

		if (intent != null && intent.getExtras().containsKey("forFangxue")) {
			forFangxue = intent.getBooleanExtra("forFangxue", false);
		}
		// Runs after setContentView because init looks up views from that layout.
		init();
	}

	/**
	 * The user is loaded before anything else so a later getInfo command can check the grade. The
	 * URL may be swapped for the local file before loadURL runs.
	 */
	private void init() {
		initUser();
		initView();
		tv_title.setText(title);
		// The toolbar stays visible only when the title is exactly 免费讲座.
		if (!title.equals("免费讲座")) {
			toolBaRelativeLayout.setVisibility(View.GONE);
		}
		File file = new File(MSApp.getInstance().getPicPath() + "index.html");
		if (file.exists() && forFangxue) {
			URL = "file://" + MSApp.getInstance().getPicPath() +"index.html";
		}
		loadURL();
	}

	/**
	 * Only a logged-in user is looked up, and the first match is taken. Otherwise user keeps its
	 * current value, which is null on first use.
	 */
	private void initUser() {
		if (MSApp.getInstance().IsLogin()) {
			ArrayList<User> users = LogicControl
					.getUserWithId(MSApp.getInstance().appSettings.username);
			if (users != null && users.size() > 0) {
				user = users.get(0);
			}
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initView() {
		Button bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				((Activity) context).finish();
			}
		});
		tv_title = (TextView) findViewById(R.id.tv_title);
		toolBaRelativeLayout = (RelativeLayout) findViewById(R.id.rl_toolbar);
		webView = (WebView) findViewById(R.id.wv_web);
		WebSettings set = webView.getSettings();
		// JavaScript must be on for the bridge and the JSBridge calls, and file access for the
		// local index.html.
		set.setJavaScriptEnabled(true);
		set.setAllowFileAccess(true);
		set.setJavaScriptCanOpenWindowsAutomatically(true);
		set.setLoadsImagesAutomatically(true);
		set.setUseWideViewPort(true);
		set.setAppCacheEnabled(true);
		set.setDatabaseEnabled(true);
		set.setDomStorageEnabled(true);
		set.setSaveFormData(true);
		set.setSupportMultipleWindows(true);
		// The literal "webview" is appended to the default user-agent with no space, so pages can
		// look for that suffix.
		String userAgentString = set.getUserAgentString();
		set.setUserAgentString(userAgentString + "webview");
		webView.setDrawingCacheEnabled(true);
		if (Build.VERSION.SDK_INT > 16) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.getLogger().d("url url " + url);
				if (url.startsWith(prefixString)) {
					String cmdJson = (String) url.subSequence(
							prefixString.length(), url.length());
					try {
						JSONObject jsonObject = new JSONObject(cmdJson);
						MyJSONObject myJsonObject = new MyJSONObject(jsonObject);
						// An unknown cmd matches no branch and is silently ignored.
						String cmd = myJsonObject.getString("cmd");
						String arg = myJsonObject.getString("arg");
						// The reply reaches the page later through JSBridge.setInfo, possibly
						// after a login and a grade picker.
						if (cmd.equals("getInfo")) {
							getTokenAndGradeId();
						} else if (cmd.equals("showImage")) {
							// Set before the image is ready; the ERROR message clears it again.
							tag = true;
							JSONObject jsonObject2 = new JSONObject(arg);
							MyJSONObject myJsonObject2 = new MyJSONObject(
									jsonObject2);
							String base64String = myJsonObject2
									.getString("base64String");
							// With no inline image, the fallback URL is fetched on a worker thread
							// into the cache dir, and the result goes back through myHandler.
							if (base64String == null
									|| base64String.equals("")) {
								final String fallbackUrl = myJsonObject2
										.getString("fallbackUrl");
								new Thread() {
									public void run() {
										File file = null;
										try {
											file = ViewImage.getImageFromBuffer(
													fallbackUrl, getCacheDir());
										} catch (Exception e) {
											e.printStackTrace();
										}
										// Both an exception and a null file end up as ERROR.
										if (file == null) {
											myHandler.sendEmptyMessage(ERROR);
										} else {
											Message msg = new Message();
											msg.what = SUCCESS;
											msg.obj = file;
											myHandler.sendMessage(msg);
										}
									}
								}.start();

							} else {
								// The inline image is decoded at once. If the Base64 text is
								// invalid, stringtoBitmap keeps the previous bitmap.
								stringtoBitmap(base64String);
								zoomImageFromThumb(webView);
							}
						} else if (cmd.equals("snapshotAndShare")) {
							JSONObject jsonObject2 = new JSONObject(arg);
							MyJSONObject myJsonObject2 = new MyJSONObject(
									jsonObject2);
							String x = myJsonObject2.getString("x");
							String y = myJsonObject2.getString("y");
							String width = myJsonObject2.getString("width");
							String height = myJsonObject2.getString("height");
							String beat = myJsonObject2.getString("beat");
							// A beat of "0.873" becomes 87.3, rounds to 87 and is shown as "87%".
							// Math.round on a double gives a long, hence the cast.
							double beatNum = Double.valueOf(beat);
							beatNum = beatNum * 100;
							int beatInt = (int) Math.round(beatNum);
							String beatString = String.valueOf(beatInt);

							final String shareLink;
							final String shareTitle;

							// The share link and title depend on Define.PROJECT_NAME; any other
							// project gets empty strings.
							if (Define.PROJECT_NAME.equals(Define.GAOKAO)) {
								shareLink = "http://apps.school-share.example/qr_code/index/gaokao";
								shareTitle = "广州高考";
							} else if (Define.PROJECT_NAME
									.equals(Define.ZHONGKAO)) {
								shareLink = "http://apps.school-share.example/qr_code/index/zhongkao";
								shareTitle = "广州中考";
							} else if (Define.PROJECT_NAME
									.equals(Define.XIAOSHENGCHU)) {
								shareLink = "http://apps.school-share.example/qr_code/index/xiaoshengchu";
								shareTitle = "广州小升初";
							} else {
								shareLink = "";
								shareTitle = "";
							}

							Bitmap bitmap = BitmapUtils.shotScreen(webView);
							// The crop fits in what is left of the screenshot right of x and below y.
							int rootHeight = bitmap.getHeight() - Integer.valueOf(y);
							int rootWidth = bitmap.getWidth() - Integer.valueOf(x);

							int widthInt;
							int heightInt;

							// Example: a 1080-wide screenshot with x=100 and width=1200 gives
							// rootWidth 980, so widthInt becomes 980. The clamp keeps the crop
							// inside the bitmap, since Bitmap.createBitmap throws when the region
							// goes past its edges.
							if (Integer.valueOf(width) > rootWidth) {
								widthInt = rootWidth;
							} else {
								widthInt = Integer.valueOf(width);
							}
							if (Integer.valueOf(height) > rootHeight) {
								heightInt = rootHeight;
							} else {
								heightInt = Integer.valueOf(height);
							}

							bitmap = Bitmap.createBitmap(
									bitmap,
									Integer.valueOf(x),
									Integer.valueOf(y),
									widthInt,
									heightInt);

							// One fixed temp path is reused. Any old file is removed, then the
							// crop is saved, reloaded through BitmapUtils.loadBitmap with 440 and
							// saved again, so the shared file is that second version.
							String filePathString = MSApp.getInstance()
									.getPicPath() + "share_temp.png";
							if (new File(filePathString).exists()) {
								new File(filePathString).delete();
							}

							BitmapUtils.saveBitmap(filePathString, bitmap);
							bitmap = BitmapUtils.loadBitmap(context,
									filePathString, 440);
							BitmapUtils.saveBitmap(filePathString, bitmap);

							// ShareSDK is set up before the share panel is built.
							ShareSDK.initSDK(context);
							final OnekeyShare onekeyShare = new OnekeyShare();

							onekeyShare.setTitle(shareTitle);
							onekeyShare.setTitleUrl(shareLink);
							onekeyShare.setUrl(shareLink);

							onekeyShare.setComment("哇，我今天击败了全广州 "
									+ beatString
									+ "%的学生！\n"
									+ shareLink);
							onekeyShare.setText("哇，我今天击败了全广州 "
									+ beatString
									+ "%的学生！\n"
									+ shareLink);
							onekeyShare
									.setImagePath(filePathString);
							onekeyShare
									.setFilePath(filePathString);
							onekeyShare.setNotification(R.drawable.icon_small,
									"正在分享...");

							// Every outcome is passed on to the panel's own handlers, except
							// errors from the two platforms checked below, which are dropped.
							onekeyShare
									.setCallback(new PlatformActionListener() {

										@Override
										public void onError(Platform platform,
												int action, Throwable throwable) {
											if (platform.getName().equals(QQ.NAME)
													|| platform.getName().equals(
													Renren.NAME)) {
												// QQ和人人的分享错误不做处理
											} else {
												onekeyShare.onError(platform, action,
														throwable);
											}
										}

										@Override
										public void onComplete(Platform platform,
												int action,
												HashMap<String, Object> res) {
											onekeyShare.onComplete(platform, action,
													res);
										}

										@Override
										public void onCancel(Platform platform,
												int action) {
											onekeyShare.onCancel(platform, action);
										}
									});

							onekeyShare.show(context);
						} else if (cmd.equals("exit")) {
							finish();
						} else if (cmd.equals("getLevel")) {
							// The reply is Define.PROJECT_TARGET quoted as a JS string: a target
							// of X loads javascript:JSBridge.setLevel('X');.
							String functionBase = "javascript:JSBridge.setLevel(%1$s);";
							String function = String.format(functionBase, "'"
									+ Define.PROJECT_TARGET + "'");
							webView.loadUrl(function);
						} else if (cmd.equals("route")) {
							// The page is always routed to 'thirteen_min'; arg is not read.
							String functionBase = "javascript:JSBridge.route(%1$s);";
							String function = String.format(functionBase,
									"'thirteen_min'");
							webView.loadUrl(function);
						} else if (cmd.equals("requestUrl")) {
							// Here arg is the URL itself, not JSON, and it opens in
							// VideoWebviewActivity.
							Intent intent = new Intent(AskWebviewActivity.this,
									VideoWebviewActivity.class);
							intent.putExtra("url", arg);
							startActivity(intent);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(URL).getHost())) {
					view.loadUrl(url);
				} else {
					// Another site's page opens in the browser, out of reach of the bridge and its token.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				// Returning true keeps the WebView from also loading the URL itself.
				return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			public void onPageFinished(WebView view, String url) {
			}
		});

		webView.setDownloadListener(new MyWebViewDownLoadListener());
	}

	private void loadURL() {
		System.out.println("Web加载的URL的地址：" + URL);
		webView.loadUrl(URL);
	}

	/**
	 * Grade id "11" or "12" with science id "0" sends nothing to the page yet. The grade picker
	 * opens, and its result comes back here through onActivityResult with the new ids.
	 */
	private void loadCallBackJs() {
		if ((gradeId.equals("11") || gradeId.equals("12"))
				&& scienceId.equals("0")) {
			Intent intent = new Intent(context, ListPickerActivity.class);
			intent.putExtra("type", ListPickerActivityImpl.GRADE_TYPE);
			intent.putExtra("title", "年级");
			// The picker is given a new User whose nickname field holds the current grade id, or
			// an empty string when no user is loaded.
			User user = new User();
			user.setNickname(this.user == null ? "" : this.user.getGradeid());
			intent.putExtra("user", user);
			((Activity) context).startActivityForResult(intent,
					GO_TO_SELECT_GRADE);
		} else {
			try {
				// With token abc, grade 9 and science 1, the page gets
				// javascript:JSBridge.setInfo({"token":"abc","gradeId":"9","scienceId":"1"}); as
				// an object literal, not a string.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("token", token);
				jsonObject.put("gradeId", gradeId);
				jsonObject.put("scienceId", scienceId);
				String jsonString = jsonObject.toString();

				String functionBase = "javascript:JSBridge.setInfo(%1$s);";
				String function = String.format(functionBase, jsonString);
				System.out.println("Web加载 文理科 gradeId：" + gradeId
						+ " scienceId：" + scienceId);
				webView.loadUrl(function);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handles the reply to ApiCaller.setUserInfo from onActivityResult. It only shows a toast, and
	 * uses the server's message when that is not empty.
	 */
	ApiCaller.ResultHandler<Integer> modifyHandler = new ApiCaller.ResultHandler<Integer>() {
		@Override
		public void doResult(Integer result, MyError error) {
			if (error.getErrorCode() == ErrorCode.OK) {
				String mesString = "修改成功";
				Toast.makeText(context, mesString, Toast.LENGTH_SHORT).show();
			} else {
				String message = "修改失败";
				if (!error.getMessage().equals("")) {
					message = error.getMessage();
				}
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Settings are reloaded before the token is read. Not being logged in, or having an empty
	 * token, opens LoginActivity, and the GO_TO_LOGIN result picks the chain up again.
	 */
	private void getTokenAndGradeId() {
		if (MSApp.getInstance().IsLogin()) {
			MSApp.getInstance().persistLoad();
			token = MSApp.getInstance().appSettings.token;
			if (token.equals("")) {
				Intent intent = new Intent(context, LoginActivity.class);
				intent.putExtra("FromTo", "AskWebview_Activity");
				startActivityForResult(intent, GO_TO_LOGIN);
			} else {
				getGradeId();
			}
		} else {

			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("FromTo", "AskWebview_Activity");
			startActivityForResult(intent, GO_TO_LOGIN);
		}
	}

	/**
	 * A missing user or grade id "0" means no grade is known, so the picker opens; otherwise the
	 * stored ids go straight to the page.
	 */
	private void getGradeId() {
		if (user == null || user.getGradeid().equals("0")) {
			Intent intent = new Intent(context, ListPickerActivity.class);
			intent.putExtra("type", ListPickerActivityImpl.GRADE_TYPE);
			intent.putExtra("title", "年级");
			User user = new User();
			user.setNickname(this.user == null ? "" : this.user.getGradeid());
			intent.putExtra("user", user);
			((Activity) context).startActivityForResult(intent,
					GO_TO_SELECT_GRADE);
		} else {
			gradeId = user.getGradeid();
			scienceId = user.getScienceid();
			loadCallBackJs();
		}
	}

	/**
	 * The two branches are separate checks. resultCode is ignored; the picker branch runs only
	 * when the returned extras contain choosed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GO_TO_SELECT_GRADE && data != null
				&& data.getExtras() != null
				&& data.getExtras().containsKey("choosed")) {
			if (user == null) {
				// No stored profile yet: the grade picked starts one for the logged-in user.
				user = new User();
			}
			// The choice is stored locally first. The server then gets a User copy that carries
			// only the grade fields, a "login" broadcast is sent, and the page is told.
			user.setGrade(data.getExtras().getString("choosed"));
			user.setGradeid(data.getExtras().getString("id"));
			user.setScienceid(data.getExtras().getString("scienceid"));

			gradeId = data.getExtras().getString("id");
			scienceId = data.getExtras().getString("scienceid");

			LogicControl.inserOrUpdateUser(user);
			User user2 = new User();
			user2.setGradeid(user.getGradeid());
			user2.setGrade(user.getGrade());
			user2.setScienceid(user.getScienceid());
			ApiCaller.setUserInfo(MSApp.getInstance().appSettings.token, user2,
					"", modifyHandler);
			context.sendBroadcast(new Intent("login"));

			loadCallBackJs();
		}
		// After login only the token is checked. If it is still empty, the page never gets
		// setInfo.
		if (requestCode == GO_TO_LOGIN) {
			MSApp.getInstance().persistLoad();
			token = MSApp.getInstance().appSettings.token;
			if (!token.equals("")) {
				initUser();
				getGradeId();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back while no image is shown: with the 免费讲座 title the activity closes; otherwise the page
	 * gets JSBridge.backPressed and false is returned, leaving the event unconsumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !tag) {
			if (title.equals("免费讲座")) {
				finish();
				return true;
			} else {
				String functionBase = "javascript:JSBridge.backPressed();";
				webView.loadUrl(functionBase);
				return false;
			}

		}
		return false;
	}

	/**
	 * A download is handed to the system as a VIEW intent for its URL, and this activity then
	 * closes.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {

		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {

			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
			((Activity) context).finish();
		}
	}

	/**
	 * A single-page adapter that shows the current bitmap in a zoomable PhotoView; tapping the
	 * photo closes the viewer.
	 */
	class SamplePagerAdapter extends PagerAdapter {
		private Context mContext;

		public SamplePagerAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			final PhotoView photoView = new PhotoView(container.getContext());
			// The bitmap is read when the page is created, so it must be set before the adapter is
			// attached.
			photoView.setImageBitmap(bitmap);

			// Now just add PhotoView to ViewPager and return it
			container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT,
					ViewPager.LayoutParams.MATCH_PARENT);
			photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					// Closing first cancels any zoom still running and clears tag, so back works
					// on the page again. It then resets the pinch zoom and measures the bounds
					// again from the current layout.
					if (mCurrentAnimator != null) {
						mCurrentAnimator.cancel();
					}
					tag = false;
					photoView.clearZoom();
					// False only when getGlobalVisibleRect throws; then the pager just fades
					// instead of shrinking.
					boolean b = getScaleFinalBounds(position);
					AnimatorSet as = new AnimatorSet();
					// The page fades back in from fully transparent while the viewer closes.
					ObjectAnimator aaa = ObjectAnimator.ofFloat(
							((AskWebviewActivity) mContext).webView, "alpha",
							0f, 1f);
					if (b) {

						ObjectAnimator oa;
						ObjectAnimator oa2;
						ObjectAnimator oa3;
						ObjectAnimator oa4;

						// The pager moves back to startBounds' top-left corner and the saved
						// scale. This works because the pivot was set to 0,0 when the viewer
						// opened.
						oa = ObjectAnimator.ofFloat(viewPager, "x",
								startBounds.left);
						oa2 = ObjectAnimator.ofFloat(viewPager, "y",
								startBounds.top);
						oa3 = ObjectAnimator.ofFloat(viewPager, "scaleX",
								startScaleFinal);
						oa4 = ObjectAnimator.ofFloat(viewPager, "scaleY",
								startScaleFinal);
						as.play(aaa).with(oa).with(oa2).with(oa3).with(oa4);
					} else {
						// 动画消失
						ObjectAnimator oa5;
						// Fallback: fade the pager to 0.1 alpha before it is hidden.
						oa5 = ObjectAnimator.ofFloat(viewPager, "alpha", 0.1f);
						as.play(oa5).with(aaa);

					}
					as.setDuration(mShortAnimationDuration);
					as.setInterpolator(new DecelerateInterpolator());
					// Both end and cancel hide the pager and clear mCurrentAnimator, so the next
					// tap or showImage starts fresh.
					as.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							viewPager.clearAnimation();
							viewPager.setVisibility(View.GONE);
							mCurrentAnimator = null;
						}

						@Override
						public void onAnimationCancel(Animator animation) {
							viewPager.clearAnimation();
							viewPager.setVisibility(View.GONE);
							mCurrentAnimator = null;
						}
					});
					as.start();
					mCurrentAnimator = as;

				}

			});
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Decodes Base64.DEFAULT text into the bitmap field and returns that field. Invalid Base64
	 * throws and leaves the old bitmap, while bytes that decode to no image set the field to null.
	 */
	public Bitmap stringtoBitmap(String string) {
		try {
			byte[] bitmapArray;
			bitmapArray = Base64.decode(string, Base64.DEFAULT);
			bitmap =
					BitmapFactory.decodeByteArray(bitmapArray, 0,
							bitmapArray.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * The start rect is the WebView's visible rect widened or heightened to the container's aspect
	 * ratio, and startScale is the matching scale. The pager then grows from there to fill the
	 * container while the WebView fades out.
	 */
	private void zoomImageFromThumb(final View thumbView) {
		if (mCurrentAnimator != null) {
			mCurrentAnimator.cancel();
		}

		viewPager = (HackyViewPager) findViewById(R.id.expanded_image);
		viewPager.setAdapter(new SamplePagerAdapter(this));
		startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();
		thumbView.getGlobalVisibleRect(startBounds);
		findViewById(R.id.container).getGlobalVisibleRect(finalBounds,
				globalOffset);
		// Both rects are made relative to the container's top-left corner by subtracting its
		// global offset.
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);

		// Example: a 1080x1920 container (0.5625) and a 1080x1600 view (0.675). The test is false,
		// so startScale = 1080/1080 = 1 and startHeight = 1920; deltaHeight = 160 moves top up and
		// bottom down by 160. The compound assignments truncate the float deltas into the int
		// fields.
		if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds
				.width() / startBounds.height()) {
			startScale = (float) startBounds.height() / finalBounds.height();
			float startWidth = startScale * finalBounds.width();
			float deltaWidth = (startWidth - startBounds.width()) / 2;
			startBounds.left -= deltaWidth;
			startBounds.right += deltaWidth;
		} else {
			startScale = (float) startBounds.width() / finalBounds.width();
			float startHeight = startScale * finalBounds.height();
			float deltaHeight = (startHeight - startBounds.height()) / 2;
			startBounds.top -= deltaHeight;
			startBounds.bottom += deltaHeight;
		}
		viewPager.setVisibility(View.VISIBLE);

		// A 1 ms set puts the pivot at the top-left and makes the pager opaque, so later scaling
		// grows from the x and y corner instead of the centre.
		AnimatorSet set = new AnimatorSet();
		set.setDuration(1);
		set.play(ObjectAnimator.ofFloat(viewPager, "pivotX", 0.0f))
				.with(ObjectAnimator.ofFloat(viewPager, "pivotY", 0.0f))
				.with(ObjectAnimator.ofFloat(viewPager, "alpha", 1.0f));
		set.start();

		AnimatorSet set2 = new AnimatorSet();
		// The page fades out while the viewer grows over it.
		ObjectAnimator aa4 = ObjectAnimator.ofFloat(webView, "alpha", 1f, 0f);

		ObjectAnimator oa = ObjectAnimator
				.ofFloat(viewPager, "x", startBounds.left, finalBounds.left);
		ObjectAnimator oa2 = ObjectAnimator.ofFloat(viewPager, "y",
				startBounds.top, finalBounds.top);
		ObjectAnimator oa3 = ObjectAnimator.ofFloat(viewPager, "scaleX",
				startScale, 1f);
		ObjectAnimator oa4 = ObjectAnimator.ofFloat(viewPager, "scaleY",
				startScale, 1f);

		set2.play(aa4).with(oa).with(oa2).with(oa3).with(oa4);

		set2.setDuration(mShortAnimationDuration);
		set2.setInterpolator(new DecelerateInterpolator());

		set2.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mCurrentAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				mCurrentAnimator = null;
			}
		});
		set2.start();

		mCurrentAnimator = set2;

		// Saved for the closing tap, which shrinks the pager back to this scale.
		startScaleFinal = startScale;
	}

	/**
	 * Repeats zoomImageFromThumb's bounds math without animating, refreshing startBounds,
	 * startScale and startScaleFinal from the current layout. Returns false only when
	 * getGlobalVisibleRect throws.
	 */
	public boolean getScaleFinalBounds(final int position) {

		final View thumbView;
		WebView mImageView = webView;
		boolean result = false;
		thumbView = mImageView;
		startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();
		try {
			thumbView.getGlobalVisibleRect(startBounds);
		} catch (Exception e) {
			return result;
		}
		findViewById(R.id.container).getGlobalVisibleRect(finalBounds,
				globalOffset);
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);
		if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds
				.width() / startBounds.height()) {
			startScale = (float) startBounds.height() / finalBounds.height();
			float startWidth = startScale * finalBounds.width();
			float deltaWidth = (startWidth - startBounds.width()) / 2;
			startBounds.left -= deltaWidth;
			startBounds.right += deltaWidth;
		} else {
			startScale = (float) startBounds.width() / finalBounds.width();
			float startHeight = startScale * finalBounds.height();
			float deltaHeight = (startHeight - startBounds.height()) / 2;
			startBounds.top -= deltaHeight;
			startBounds.bottom += deltaHeight;
		}

		startScaleFinal = startScale;
		result = true;
		return result;
	}

}
