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
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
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

@SuppressLint("HandlerLeak")
public class TestExamWebviewActivity extends BaseActivity {
	Context context;
	WebView webView;
	TextView tv_title;
	private RelativeLayout toolBaRelativeLayout;

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the two returning screens
	 * apart by these values.
	 */
	private static final int GO_TO_LOGIN = 0;
	private static final int GO_TO_SELECT_GRADE = 1;
	/**
	 * Local profile of the logged-in user, or null when nobody is logged in or no local record
	 * matches; getGradeId and onActivityResult read and write its grade.
	 */
	private User user;
	/**
	 * Taken from the "id" extra and may be null; getPointId then sends the text "null", because
	 * String.valueOf turns a null reference into that word.
	 */
	private String id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Must come before setContentView, or the window rejects the feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ask_webview);
		id = getIntent().getStringExtra("id");
		init();
	}

	/**
	 * Order matters: initView finds webView and the toolbar before they are used, and initUser
	 * fills user before the page loads and can ask for getInfo.
	 */
	private void init() {
		initView();
		toolBaRelativeLayout.setVisibility(View.GONE);
		initUser();
		loadURL();
	}
	/**
	 * Takes the first record stored under the saved username. When not logged in or nothing
	 * matches, user keeps whatever value it had before.
	 */
	private void initUser() {
		if (MSApp.getInstance().IsLogin()) {
			ArrayList<User> users = LogicControl.getUserWithId(MSApp.getInstance().appSettings.username);
			if (users != null && users.size() > 0) {
				user = users.get(0);
			}
		}

	}
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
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
		String userAgent = set.getUserAgentString();
		// The text "webview" is appended with no space, so the page sees the stock user agent with
		// that suffix.
		set.setUserAgentString(userAgent + "webview");

		webView.setDrawingCacheEnabled(true);
		if (Build.VERSION.SDK_INT > 16) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		webView.setWebViewClient(new WebViewClient() {
			// Always returns true, so the WebView never navigates on its own and every URL passes
			// through one of the three branches below.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.getLogger().d("url url "+url);
				// The rest of the URL is handed to the JSON parser as it is, with no URL decoding.
				// Malformed JSON throws a JSONException, which is caught at the end, logged and
				// otherwise ignored.
				if (url.startsWith(prefixString)) {
					String jsonString = url.substring(prefixString.length());
					try {
						MyJSONObject jsonObject = new MyJSONObject(new JSONObject(jsonString));
						String cmd = jsonObject.getString("cmd");
						String arg = jsonObject.getString("arg");
						if (cmd.equals("route")) {//知识点
							// %1$s is replaced by the quoted argument, giving
							// "javascript:JSBridge.route('points');".
							String script = "javascript:JSBridge.route(%1$s);";
							String dec = String.format(script, "'points'");
							webView.loadUrl(dec);
						} else if (cmd.equals("getLevel")) {//等级
							String script = "javascript:JSBridge.setLevel(%1$s);";
							// The project target is wrapped in single quotes as a JavaScript
							// string literal and is not escaped.
							String dec = String.format(script, "'" + Define.PROJECT_TARGET +"'");
							webView.loadUrl(dec);
						} else if (cmd.equals("getInfo")) {//获取基本信息
							// The reply to getInfo is sent later, possibly after the login and
							// grade screens have returned.
							getTokenAndGradeId();
						} else if (cmd.equals("showImage")) {//显示图片
							// Set before the image is ready, so Back is not forwarded to the page
							// while a download is running either.
							tag = true;
							MyJSONObject argJsonObject = new MyJSONObject(new JSONObject(arg));
							String imageString = argJsonObject.getString("base64String");
							// With no base64 text the image is downloaded off the main thread. A
							// failed or thrown download leaves file null and sends ERROR; a
							// success hands the file to myHandler, which does the UI work on the
							// main thread.
							if (imageString==null || imageString.equals("")) {
								final String fallbackUrl = argJsonObject.getString("fallbackUrl");
								new Thread() {
									@Override
									public void run() {
										File file = null;
										try {
											file = ViewImage.getImageFromBuffer(
													fallbackUrl, getCacheDir());
										} catch (Exception e) {
											e.printStackTrace();
										}
										if (file == null) {
											myHandler.sendEmptyMessage(ERROR);
											return;
										}
										Message message = new Message();
										message.what = SUCCESS;
										message.obj = file;
										myHandler.sendMessage(message);
									}

								}.start();
							}else {
								// stringtoBitmap stores its result in the bitmap field that the
								// pager adapter reads, so it must run before zoomImageFromThumb.
								stringtoBitmap(imageString);
								zoomImageFromThumb(webView);
							}
						}  else if (cmd.equals("snapshotAndShare")) {
							MyJSONObject argJsonObject = new MyJSONObject(new JSONObject(arg));	
							String x = argJsonObject.getString("x");
							String y = argJsonObject.getString("y");
							String width = argJsonObject.getString("width");
							String height = argJsonObject.getString("height");
							String beat = argJsonObject.getString("beat");
							// beat is a fraction: "0.873" becomes 87.3, rounds to 87 and gives
							// "87", which the share text shows as a percentage.
							String beat2 = String.valueOf((int)Math.round(Double.valueOf(beat)*100));
							String shareLink = "";
							String shareTitle = "";
							// Title and link depend on the build's project; a project that matches
							// none of the three leaves both empty.
							if (Define.PROJECT_NAME.equals(Define.GAOKAO)) {
								shareLink = "http://share.example/index.php?m=qr_code&c=index&a=gaokao";
								shareTitle ="广州高考";
							} else if (Define.PROJECT_NAME.equals(Define.ZHONGKAO)) {
								shareLink = "http://a.app.qq.com/o/simple.jsp?pkgname=com.melrerex.zhongkao&g_f=993924";
								shareTitle ="广州中考";
							}else if (Define.PROJECT_NAME.equals(Define.XIAOSHENGCHU)) {
								shareLink = "http://a.app.qq.com/o/simple.jsp?pkgname=com.melrerex.xiaoshengchu&g_f=993923";
								shareTitle ="广州小升初";
							}
							Bitmap bitmap =  BitmapUtils.shotScreen(webView);
							// The crop fits in what is left of the screenshot right of x and below y.
							int heightImg = bitmap.getHeight() - Integer.valueOf(y);
							int widthImg = bitmap.getWidth() - Integer.valueOf(x);
							// Example: a 1080x1920 screenshot with x=100, y=1500, width=1000 and
							// height=600 gives widthImg=980 and heightImg=420, so the crop is
							// 980x420. For non-negative x and y this keeps the region inside the
							// bitmap, as createBitmap requires.
							int w = (Integer.valueOf(width) >widthImg )?widthImg:Integer.valueOf(width);
							int h = (Integer.valueOf(height) >heightImg )?heightImg:Integer.valueOf(height);
							bitmap = Bitmap.createBitmap(bitmap,Integer.valueOf(x),Integer.valueOf(y),w,h);
							// One fixed file name is reused for every share, and any old file is
							// deleted before the new one is written.
							String filePath = MSApp.getInstance().getPicPath()+"share_temp.png";
							if (new File(filePath).exists()) {
								new File(filePath).delete();
							}
							BitmapUtils.saveBitmap(filePath, bitmap);
							// The crop is saved, reloaded through BitmapUtils.loadBitmap with 440,
							// and saved again, so the shared file holds the reloaded bitmap.
							bitmap = BitmapUtils.loadBitmap(context, filePath, 440);
							BitmapUtils.saveBitmap(filePath, bitmap);
							// 初始化ShareSDK
							ShareSDK.initSDK(context);
							final OnekeyShare onekeyShare = new OnekeyShare();
							// 设置分享内容
							onekeyShare.setTitle(shareTitle);
							onekeyShare.setTitleUrl(shareLink);
							onekeyShare.setUrl(shareLink);
							onekeyShare.setComment("哇，我今天击败了全广州 "+beat2+"%的学生！"+"\n"+shareLink);
							onekeyShare.setText("哇，我今天击败了全广州 "+beat2+"%的学生！"+"\n"+shareLink);
							onekeyShare.setImagePath(filePath);
							onekeyShare.setFilePath(filePath);
							onekeyShare.setNotification(R.drawable.icon_small,"正在分享...");
							// Each callback passes through to OnekeyShare's own handler, except
							// errors from the two platforms checked by name, which are dropped
							// without a message.
							onekeyShare.setCallback(new PlatformActionListener() {  // 设置分享回调
								@Override
								public void onError(Platform platform, int action, Throwable error) {
								if (platform.getName().equals(QQ.NAME)||platform.getName().equals(Renren.NAME)) {
									// QQ和人人的错误不提示
								}else {
									onekeyShare.onError(platform,action,error);
								}
									
								}
								@Override
								public void onComplete(Platform platform, int action,HashMap<String, Object> hashMap) {
									onekeyShare.onComplete(platform, action, hashMap);
	
								}
								@Override
								public void onCancel(Platform platform, int action) {// 在用户取消分享时会被调用
									onekeyShare.onCancel(platform, action);
								}
	
							});
							// 然后通过OneKeyShare实例来调用show函数，进而开启分享菜单
							onekeyShare.show(context);
						}else if (cmd.equals("exit")) {//退出
							TestExamWebviewActivity.this.finish();
						}else if (cmd.equals("getPointId")) {
							String script = "javascript:JSBridge.setPointId(%1$s);";
							// JSONObject.quote makes a JSON string literal, so an id of abc
							// arrives as "abc" with quotes and any needed escapes.
							String dec = String.format(script, JSONObject.quote(String.valueOf(id)));
							System.out.println("双向选择题："+id);
							webView.loadUrl(dec);
						}else if (cmd.equals("requestUrl")) {
							// The arg text itself is used as the URL for the video screen.
							Intent intent = new Intent(TestExamWebviewActivity.this, VideoWebviewActivity.class);
							intent.putExtra("url", arg);
							startActivity(intent);
						}
						
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} else if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(URL).getHost())) {
					view.loadUrl(url);
				} else {
					// Another site's page opens in the browser, out of reach of the bridge and its token.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			public void onPageFinished(WebView view, String url) {
			}

		});
	}

	/**
	 * Built during field initialization, before onCreate runs, so MSApp must already be able to
	 * give the picture path when the activity is created.
	 */
	String URL = "file://" + MSApp.getInstance().getPicPath() + "index.html";
	String title = "";
	private String prefixString = "js-call://";
	private String token = "";
	private String gradeId = "";
	/**
	 * True while an image overlay is shown or loading; onKeyDown forwards Back to the page only
	 * when it is false.
	 */
	boolean tag = false;
	private void loadURL() {
		webView.loadUrl(URL);
	}
	/**
	 * org.json escapes the values, so the object drops in as a JavaScript literal: token "t1" and
	 * gradeId "3" give JSBridge.setInfo({"token":"t1","gradeId":"3"}). A null value removes its
	 * key from the object.
	 */
	private void loadCallBackJs() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("token", token);
			jsonObject.put("gradeId", gradeId);
			String string = jsonObject.toString();
			String script = "javascript:JSBridge.setInfo(%1$s);";
			String dec = String.format(script, string);
			webView.loadUrl(dec);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * persistLoad refreshes the settings before the token is read. A missing login or an empty
	 * token sends the user to login, and onActivityResult picks the chain up again.
	 */
	private void getTokenAndGradeId() {
		if (MSApp.getInstance().IsLogin() == true) { // 已经登录，进入年级选择
			MSApp.getInstance().persistLoad();
			token = MSApp.getInstance().appSettings.token;
			if (token.equals("")) {// 跳到登录页
				Intent intent = new Intent(context, LoginActivity.class);
				startActivityForResult(intent, GO_TO_LOGIN);
			} else {
				getGradeId();
			}
		} else {// 跳到登录页
			Intent intent = new Intent(context, LoginActivity.class);
			startActivityForResult(intent, GO_TO_LOGIN);
		}
	}
	/**
	 * With no local user, or a grade id of "0", the grade picker opens; otherwise the stored grade
	 * goes straight to the page.
	 */
	private void getGradeId() {
		if (user == null || user.getGradeid().equals("0")) {// 选择年级
			Intent intent = new Intent(context, ListPickerActivity.class);
			intent.putExtra("type", ListPickerActivityImpl.GRADE_TYPE);
			intent.putExtra("title", "年级");
			// This local User shadows the field; its nickname carries the current grade id, or ""
			// when there is no local user.
			User user = new User();
			user.setNickname(this.user == null ? "" : this.user.getGradeid());
			intent.putExtra("user", user);
			((Activity) context).startActivityForResult(intent, GO_TO_SELECT_GRADE);
		}else {
			gradeId = user.getGradeid();
			loadCallBackJs();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GO_TO_SELECT_GRADE) {
			// Acts only when the picker returned a "choosed" extra, whatever the resultCode;
			// otherwise the page never gets setInfo for this request.
			if (data != null && data.getExtras() != null&& data.getExtras().containsKey("choosed")) {
				if (user == null) {// 本地无资料时，选的年级为登录用户新建一份
					user = new User();
				}
				user.setGrade(data.getExtras().getString("choosed"));
				user.setGradeid(data.getExtras().getString("id"));
				gradeId = data.getExtras().getString("id");
				// Saved locally first. The server gets a User holding only the grade fields, and
				// its answer is shown as a toast by modifyHandler; setInfo is sent without waiting
				// for the server.
				LogicControl.inserOrUpdateUser(user);
				// 更新服务器资料
				User mu = new User();
				mu.setGradeid(user.getGradeid());
				mu.setGrade(user.getGrade());
				ApiCaller.setUserInfo(MSApp.getInstance().appSettings.token, mu, "", modifyHandler);// 发给服务器
				context.sendBroadcast(new Intent("login"));
				loadCallBackJs();
			}
		}
		// Success is judged by a non-empty saved token, not by resultCode. initUser reloads the
		// profile of the user who just logged in before the grade is checked.
		if (requestCode == GO_TO_LOGIN) {
			MSApp.getInstance().persistLoad();
			token = MSApp.getInstance().appSettings.token;
			if (!token.equals("")) {// 如果上面的条件为真，则已经登录成功了
				initUser();
				getGradeId();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Shows a toast for the profile update; on failure a non-empty server message replaces the
	 * default text.
	 */
	ApiCaller.ResultHandler<Integer>  modifyHandler = new ApiCaller.ResultHandler<Integer>() {
		@Override
		public void doResult(Integer result, MyError error) {
			if (error.getErrorCode() == ErrorCode.OK) {
				String mesString = "修改成功";
				Toast.makeText(context, mesString, Toast.LENGTH_SHORT).show();
			} else {
				String mesString = "修改失败";
				if (!error.getMessage().equals("")) {
					mesString = error.getMessage();
				}
				Toast.makeText(context, mesString, Toast.LENGTH_SHORT).show();
			}
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && tag == false) {
			String script = "javascript:JSBridge.backPressed();";
			webView.loadUrl(script);
		}
		return false;
	}
	/**
	 * What values posted to myHandler by the download thread.
	 */
	protected static final int ERROR = 1;
	protected static final int SUCCESS = 2;
	/**
	 * Created during field initialization on the main thread, so it handles messages on the main
	 * looper where views can be touched.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("handleMessage");
			switch (msg.what) {
			case ERROR:
				Toast.makeText(context, "网络不给力！", Toast.LENGTH_SHORT).show();
				// No image is shown, so Back goes to the page again.
				tag = false;
				break;
			case SUCCESS:
				File file = (File) msg.obj;
				String StrFile = file.toString();
				if (StrFile != null && StrFile.length() > 0) {
					// The downloaded file is decoded into the shared bitmap field before the pager
					// is shown.
					bitmap = BitmapFactory.decodeFile(StrFile);
					zoomImageFromThumb(webView);
				}
				break;
			}
		}
	};
	/**
	 * The image the pager shows; written by stringtoBitmap or by the download path, and read when
	 * the adapter builds its page.
	 */
	public Bitmap bitmap = null;
	boolean num = false;
	/**
	 * Bad base64 throws, and the exception is caught, so bitmap keeps its earlier value; data that
	 * is not an image makes decodeByteArray return null.
	 */
	public Bitmap stringtoBitmap(String string) {

		try {
			byte[] bitmapArray;
			bitmapArray = Base64.decode(string, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	/**
	 * The running zoom animation, cancelled before a new one starts and cleared when it ends or is
	 * cancelled.
	 */
	private Animator mCurrentAnimator;
	private int mShortAnimationDuration = 300;
	
	/**
	 * Grows the start rectangle to the container's aspect ratio. Example: container 1080x1920
	 * (ratio 0.5625) and WebView 1080x1600 (0.675) take the else branch, so startScale = 1080/1080
	 * = 1, startHeight = 1920, deltaHeight = (1920-1600)/2 = 160, and top and bottom each move out
	 * by 160.
	 */
	private void zoomImageFromThumb(final View thumbView) {
		if (mCurrentAnimator != null) {
			mCurrentAnimator.cancel();
		}
		viewPager = (HackyViewPager) findViewById(R.id.expanded_image);
		viewPager.setAdapter(new SamplePagerAdapter(this));
		final Rect startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();
		thumbView.getGlobalVisibleRect(startBounds);
		findViewById(R.id.container).getGlobalVisibleRect(finalBounds,globalOffset);
		// Both rectangles are moved into the container's coordinates so that they match the
		// pager's x and y.
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);
		if ((float) finalBounds.width() / finalBounds.height()> (float) startBounds.width() / startBounds.height()) {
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
		// Kept so the tap-back animation can return to these bounds.
		this.startBounds = startBounds;
		viewPager.setVisibility(View.VISIBLE);
		// A 1 ms set puts the pivot at the top-left, so scaling lines up with the x/y animation,
		// and brings alpha back to 1 after an earlier fade-out to 0.1.
		AnimatorSet t = new AnimatorSet();
		t.setDuration(1);
		t.play(ObjectAnimator.ofFloat(viewPager, "pivotX", 0f))
				.with(ObjectAnimator.ofFloat(viewPager, "pivotY", 0f))
				.with(ObjectAnimator.ofFloat(viewPager, "alpha", 1f));
		t.start();

		AnimatorSet set = new AnimatorSet();
		// The WebView fades out while the pager moves from startBounds to finalBounds and scales
		// from startScale to 1.
		ObjectAnimator animator = ObjectAnimator.ofFloat(webView, "alpha", 1f,0f);
		ObjectAnimator animatorX = ObjectAnimator.ofFloat(viewPager, "x",startBounds.left, finalBounds.left);
		ObjectAnimator animatorY = ObjectAnimator.ofFloat(viewPager, "y",startBounds.top, finalBounds.top);
		ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(viewPager, "scaleX", startScale, 1f);
		ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(viewPager, "scaleY", startScale, 1f);
		set.play(animator).with(animatorX).with(animatorY).with(animatorScaleX)
				.with(animatorScaleY);
		set.setDuration(mShortAnimationDuration);
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mCurrentAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				mCurrentAnimator = null;
			}
		});
		set.start();
		mCurrentAnimator = set;
		// Saved as the target scale for shrinking back on tap.
		startScaleFinal = startScale;
	}

	/**
	 * One page showing whatever the bitmap field holds when the page is built.
	 */
	class SamplePagerAdapter extends PagerAdapter {

		private Context mContext;

		public SamplePagerAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			final PhotoView photoView = new PhotoView(container.getContext());
			photoView.setImageBitmap(bitmap);
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			// A tap clears tag and zoom, then recomputes the bounds. If that works, the pager
			// shrinks back to startBounds; if not, it fades to 0.1. In both cases the WebView
			// fades back in, and the pager is hidden when the animation ends or is cancelled.
			photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
				@Override
				public void onPhotoTap(View view, float x, float y) {
					if (mCurrentAnimator != null) {
						mCurrentAnimator.cancel();
					}
					tag = false;
					photoView.clearZoom();
					 boolean result = getScaleFinalBounds(position);
					AnimatorSet set = new AnimatorSet();
					ObjectAnimator animator1 = ObjectAnimator.ofFloat(((TestExamWebviewActivity)mContext).webView, "alpha", 0f,1f);
					if (result) {
						ObjectAnimator animatorX = ObjectAnimator.ofFloat(viewPager, "x",startBounds.left);
						ObjectAnimator animatorY = ObjectAnimator.ofFloat(viewPager, "y",startBounds.top);
						ObjectAnimator animatorScaleX = ObjectAnimator.ofFloat(viewPager, "scaleX", startScaleFinal);
						ObjectAnimator animatorScaleY = ObjectAnimator.ofFloat(viewPager, "scaleY", startScaleFinal);
						set.play(animator1).with(animatorX).with(animatorY).with(animatorScaleX).with(animatorScaleY);
					}else {
						ObjectAnimator animator = ObjectAnimator.ofFloat(viewPager, "alpha", 0.1f);
						set.play(animator).with(animator1);
					}
					set.setDuration(mShortAnimationDuration);
					set.setInterpolator(new DecelerateInterpolator());
					set.addListener(new AnimatorListenerAdapter() {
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
					set.start();
					mCurrentAnimator = set;

				}
			});
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	HackyViewPager viewPager ;
	float startScaleFinal;
	/**
	 * Repeats the bounds math of zoomImageFromThumb for the WebView's current size.
	 * this.startBounds is replaced by the new Rect before it is filled, so when
	 * getGlobalVisibleRect throws the field is left empty and false is returned.
	 */
	public boolean getScaleFinalBounds(int position) {
		boolean result = false;
		WebView mImageView = webView; 
		View thumbView = mImageView;  
		final Rect startBounds = new Rect();
		this.startBounds = startBounds;
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();
		try {
			thumbView.getGlobalVisibleRect(startBounds);
		} catch (Exception e) {
			return result;
		}
		findViewById(R.id.container).getGlobalVisibleRect(finalBounds,globalOffset);
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);
		if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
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

	float scaleWidth, scaleHeight;
	/**
	 * Shared between zoomImageFromThumb, getScaleFinalBounds and the tap-back animation.
	 */
	Rect startBounds;
	float startScale;
}
