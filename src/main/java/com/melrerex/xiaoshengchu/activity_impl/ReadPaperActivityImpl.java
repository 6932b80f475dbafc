/*
 * Shows a paper's question or answer preview images in a swipeable gallery, keeps a "page/total"
 * title current, and slides the top toolbar and bottom bar in and out when a page is tapped. Its
 * buttons share the current page through a one-key share dialog, switch between question and
 * answer previews, and ask the server to email the paper to the account. The email path branches
 * on login state and on whether the username is 11 characters with no "@". Login comes back
 * through onActivityResult with request code 103 or through onNewIntent, and binding comes back
 * with 102, and each of these paths can send again. The callbacks share currentIndex, total, tips,
 * user and dialog, and initialize must run initViews before initData, because initData fills the
 * gallery and title that initViews creates.
 */
package com.melrerex.xiaoshengchu.activity_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.melrerex.xiaoshengchu.activity.LoginActivity;
import com.melrerex.xiaoshengchu.activity.UpdateUserInfoActivity;
import com.melrerex.xiaoshengchu.component.ViewPaperGallery;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logger.Logger;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.Paper;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.util.BitmapUtils;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ReadPaperActivityImpl  extends BaseActivityImpl {
	
	/**
	 * @动画时长
	 */
    private int animationTime = 400;
    
    /**
     * The BACK_ and BOTTOM_ codes reuse the values 0 and 1, but each set goes to its own handler,
     * so they never meet in one queue.
     */
    private static final int BACK_SHOW = 0;
	private static final int BACK_HIDE = 1;
	private static final int BOTTOM_SHOW = 0;
	private static final int BOTTOM_HIDE = 1;
	
	View backView, bottomView;
	LinearLayout ll_front;
	/**
	 * Becomes true when a show animation starts and false only when a hide animation ends, so a
	 * tap during a hide still reads true and schedules another hide.
	 */
	boolean showTool = true;
	String title = "试卷详情";
	TextView tv_title;
	/**
	 * currentIndex is zero-based, and the title shows it plus one over total.
	 */
	int currentIndex = 0, total = 0;
	Paper paper = null;
	ViewPaperGallery viewPaperGallery;
	/**
	 * False shows the question previews and true shows the answer previews. The share image is
	 * taken from the same list.
	 */
	boolean tips = false;
	Button bt_paper_tips;
	
	/**
	 * Built in initData, so each call to initData replaces it. sendPaperHandler dismisses
	 * whichever instance is current.
	 */
	ProgressDialog dialog;
	/**
	 * Null when not logged in. Otherwise it holds the stored user for the current username, or an
	 * empty User when none is stored.
	 */
	User user;
	
	public ReadPaperActivityImpl(Context context, View contentView, Intent intent) {
		super(context, contentView, intent);
		if (intent != null) {
			if (intent.getExtras().containsKey("paper")) {
				paper = (Paper)intent.getSerializableExtra("paper");
			}
		}
		// The paper extra is read before initialize, so initData replaces it with a blank Paper
		// only when no paper was passed in.
		initialize();
	}
	
	ApiCaller.ResultHandler<Integer> sendPaperHandler = new ApiCaller.ResultHandler<Integer>() {

		@Override
		public void doResult(Integer result, final MyError error) {
			// Dismissed before any branching, so the progress dialog closes on success and on
			// every kind of failure.
			dialog.dismiss();
			if (error.getErrorCode() == ErrorCode.OK) {
				Toast.makeText(context, "发送成功,请到帐户邮箱查收", Toast.LENGTH_SHORT).show();
				return;
			} else {
				// The permission dialog answers the needs-rights error; any other error with a
				// message opens email binding for a phone-login user.
				if (error.getErrorCode().equals(ErrorCode.NeedGranted)) {
					// The positive button starts UpdateUserInfoActivity with the bindMobile extra
					// under request code 102. Its result reaches onActivityResult, which stores
					// the returned value on user and sends again.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("对不起,你今天的发送额已用尽,请验证手机后开启无限额发送权限");
					builder.setTitle("需验证手机开启权限");
					builder.setPositiveButton("验证并开启", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(context, UpdateUserInfoActivity.class);
							intent.putExtra("user", user);
							intent.putExtra("bindMobile", "bindMobile");
							((Activity)context).startActivityForResult(intent, 102);
						}
					});
					builder.setNegativeButton("不,谢谢", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
				// Any other non-empty error message from a phone-login user opens email binding
				// under request code 102. Its result resends the paper in onActivityResult.
				else if (!(error.getMessage().equals(""))) {
					// A username of 11 characters with no "@" counts as a phone login. A username
					// containing "@", or of any other length, gets no reaction here beyond the
					// dialog already closing.
					if (MSApp.getInstance().appSettings.username.length() == 11 && 
							!MSApp.getInstance().appSettings.username.contains("@")) {
						Intent intent = new Intent(context, UpdateUserInfoActivity.class);
						intent.putExtra("user", user);
						intent.putExtra("email", "email");
						intent.putExtra("bindEmail", "bindEmail");
						((Activity)context).startActivityForResult(intent, 102);
					}
				}
			}
		}};
	
	/**
	 * @handler用于发送back的更新与释放时的回调
	 */
	private Handler backHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// BACK_SHOW makes the toolbar visible and slides it from one toolbar height above its
			// place down to its resting spot. BACK_HIDE slides it up by its own height and hides
			// it only when the animation ends.
			switch (msg.what) {
			case BACK_SHOW:
				if (backView != null) {
					final View view = backView;

					view.setVisibility(View.VISIBLE);
					// For a toolbar 48 pixels tall, the toolbar moves from y = -48 to y = 0 over
					// animationTime (400 ms).
					TranslateAnimation tranAnim = new TranslateAnimation(0, 0, -view.getHeight(), 0);
					tranAnim.setDuration(animationTime);
					view.startAnimation(tranAnim);
					tranAnim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							view.setVisibility(View.VISIBLE);
							showTool = true;
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {

						}
					});
				}

				break;
			case BACK_HIDE:
				if (backView != null) {
					final View view = backView;
					TranslateAnimation tranAnim = new TranslateAnimation(0, 0, 0, -view.getHeight());
					tranAnim.setDuration(animationTime);
					view.startAnimation(tranAnim);
					tranAnim.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// INVISIBLE rather than GONE keeps the view's layout space, so
							// getHeight still gives the toolbar's height for the next BACK_SHOW.
							view.setVisibility(View.INVISIBLE);
							showTool = false;
						}
					});
				}
				break;
			default:
				break;
			}
		}
	};

	private Handler bottomHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Works like backHandler but slides the bottom bar downward by a positive height. It
			// never touches showTool, so only the toolbar's state decides which message
			// onPageClick sends.
			switch (msg.what) {
				case BOTTOM_SHOW:
					if (bottomView != null) {
						final View view = bottomView;

						view.setVisibility(View.VISIBLE);
						TranslateAnimation tranAnim = new TranslateAnimation(0, 0, view.getHeight(), 0);
						tranAnim.setDuration(animationTime);
						view.startAnimation(tranAnim);
						tranAnim.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								view.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {

							}
						});
					}

					break;
			case BOTTOM_HIDE:
					if (bottomView != null) {
						final View view = bottomView;
						TranslateAnimation tranAnim = new TranslateAnimation(0, 0, 0, view.getHeight());
						tranAnim.setDuration(animationTime);
						view.startAnimation(tranAnim);
						tranAnim.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {

								view.setVisibility(View.INVISIBLE);
							}
						});
					}
					break;
			default:
				break;
			}
		}
	};
	
	

	@Override
	public void initialize() {
		// Views must exist first, because initData's loadPaperImages writes into tv_title and
		// viewPaperGallery.
		initViews();
		initData();
		loadData();
	}

	@Override
	public void initViews() {
		Button bt_back = (Button)findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				((Activity)context).finish();
			}
		});
		Button bt_share = (Button)findViewById(R.id.bt_share);
		bt_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The share SDK is set up again on each tap, before the OnekeyShare is built.
				ShareSDK.initSDK(context);

				final OnekeyShare onekeyShare = new OnekeyShare();
				
				onekeyShare.setTitle(paper.getTitle());
				String contentString = "不学霸，宁毋死！给大家推荐一套不错的试题：";
				contentString += paper.getTitle();
				contentString += " " + paper.getShare_link();
				// Picks the image of the page now shown from whichever preview list the tips
				// toggle selects. If currentIndex is past the list's end, url stays "".
				ArrayList<HashMap<String, String>> list = paper.getPreview_qArrayList();
				if (tips) {
					list = paper.getPreview_aArrayList();
				}
				String url = "";
				if (list != null && list.size() > currentIndex) {
					url = list.get(currentIndex).get("url");
				}
				onekeyShare.setText(contentString);
				// 设置分享图片
				String imagePath = MSApp.getInstance().getPicPath() + Define.getNameForUrl(url);
				// Any old temp file is deleted first so that saveBitmap writes a fresh copy. The
				// same file is passed as both the image path and the file path.
				String filePathString = MSApp.getInstance().getPicPath() + "share_temp2.png";
				if (new File(filePathString).exists()) {
					new File(filePathString).delete();
				}
				Bitmap bitmap = BitmapUtils.loadBitmap(context, imagePath, 440);
				BitmapUtils.saveBitmap(filePathString, bitmap);
				onekeyShare.setImagePath(filePathString); 
				
				
				onekeyShare.setTitleUrl(paper.getShare_link());
				onekeyShare.setUrl(paper.getShare_link());
		        // 设置文件路径
		        onekeyShare.setFilePath(filePathString); 
		        // 设置网站路径
		        onekeyShare.setSiteUrl(paper.getShare_link());
		        onekeyShare.setComment(contentString);
		        
		        // 通知栏图标与文字
		        onekeyShare.setNotification(R.drawable.icon_small, "正在分享...");
		        // 高级分享回调，用来监听分享结果
		        onekeyShare.setCallback(new PlatformActionListener() {
					
					@Override
					public void onError(Platform platform, int action, Throwable throwable) {
						// Share errors from QQ and Renren are dropped silently, while every other
						// platform's error goes on to OnekeyShare's own handling.
						if (!platform.getName().equals(QQ.NAME) && !platform.getName().equals(Renren.NAME)) {
							onekeyShare.onError(platform, action, throwable);
						}
					}
					
					@Override
					public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
						onekeyShare.onComplete(platform, action, res);
					}
					
					@Override
					public void onCancel(Platform platform, int action) {
						onekeyShare.onCancel(platform, action);
					}
				});
		        onekeyShare.show(context);
			}
		});
		bt_paper_tips = (Button)findViewById(R.id.bt_paper_tips);
		bt_paper_tips.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Each tap rebuilds the gallery from the other list and goes back to page 1. The
				// label names the mode the next tap switches to.
				tips = !tips;
				if (tips) {
					bt_paper_tips.setText("只显示题目");
				} else {
					bt_paper_tips.setText("题目和答案");
				}
				loadPaperImages();
			}
		});
		Button bt_send_to_email = (Button)findViewById(R.id.bt_send_to_email);
		bt_send_to_email.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// When logged in, the progress dialog is shown before the call and
				// sendPaperHandler closes it. Otherwise the user is asked to log in under request
				// code 103, with the isSendToEmail extra marking the send.
				if (MSApp.getInstance().IsLogin()) {
					dialog.show();
					ApiCaller.sendPaperToEmail(paper.getId(), MSApp.getInstance().appSettings.token, sendPaperHandler);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("你还没有登录，现在登录？");
					builder.setTitle("登录");
					builder.setPositiveButton("马上注册/登录", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(context, LoginActivity.class);
							intent.putExtra("isSendToEmail", "isSendToEmail");
							((Activity)context).startActivityForResult(intent, 103);
						}
					});
					builder.setNegativeButton("不,谢谢", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			}
		});
		tv_title = (TextView)findViewById(R.id.tv_title);
		backView 	= findViewById(R.id.rl_toolbar);
		bottomView 	= findViewById(R.id.ll_bottom);
		ll_front = (LinearLayout)findViewById(R.id.ll_front);
		// The gallery is built in code and added to ll_container rather than inflated from the
		// layout.
		viewPaperGallery = new ViewPaperGallery(context);
		LinearLayout ll_container = (LinearLayout)findViewById(R.id.ll_container);
		ll_container.addView(viewPaperGallery);
		
		viewPaperGallery.setViewPaperGalleryCallback(new ViewPaperGallery.ViewPaperGalleryCallback() {
			
			@Override
			public void onPageSeleted(int index) {
				Logger.getLogger().d("onPageSeleted " + index);
				// Cancels any pending hide, so bars that a tap just scheduled to hide stay on
				// screen after a swipe. A pending show is not cancelled.
				backHandler.removeMessages(BACK_HIDE);
				bottomHandler.removeMessages(BOTTOM_HIDE);
				currentIndex = index;
				loadTitle();
			}
			
			@Override
			public void onPageClick(int index) {
				Logger.getLogger().d("onPageClick " + index);
				// Both handlers get matching messages after the same 300 ms delay, so the toolbar
				// and bottom bar move together.
				if (showTool) {
					backHandler.sendEmptyMessageDelayed(BACK_HIDE, 300);
					bottomHandler.sendEmptyMessageDelayed(BOTTOM_HIDE, 300);
				} else {
					backHandler.sendEmptyMessageDelayed(BACK_SHOW, 300);
					bottomHandler.sendEmptyMessageDelayed(BOTTOM_SHOW, 300);
				}
			}
		});
	}

	@Override
	public void initData() {
		if (paper == null) {
			paper = new Paper();
		}
		
		loadPaperImages();
		// Takes the first stored user whose id matches the username. When none is found, it uses
		// an empty User and calls persistLoad on the app.
		if (MSApp.getInstance().IsLogin()) {
		    ArrayList<User> users = LogicControl.getUserWithId(MSApp.getInstance().appSettings.username);
		    if (users != null && users.size() > 0) {
		    	user = users.get(0);
		    } else {
		    	user = new User();
		    	MSApp.getInstance().persistLoad();
		    }
	    } else {
	    	user = null;
	    }
		// Created here rather than in the constructor, so the calls from the login return each
		// build a fresh dialog.
		dialog = new ProgressDialog(context);
		dialog.setMessage("正在发送...");
		dialog.setCancelable(true);
	}
	
	void loadPaperImages() {
		
		ArrayList<String> urls = new ArrayList<String>();
		// Gathers the "url" entry of each preview map in list order. With 5 answer images, total
		// becomes 5 and the title reads 试卷详情1/5.
		ArrayList<HashMap<String, String>> list = paper.getPreview_qArrayList();
		if (tips) {
			list = paper.getPreview_aArrayList();
		}
		for (int i = 0; i < list.size(); i++) {
			String url = list.get(i).get("url");
			urls.add(url);
		}
		currentIndex = 0;
		total = urls.size();
		loadTitle();
		// The same url list is passed as both arguments of setData.
		viewPaperGallery.setData(urls, urls);
	}

	@Override
	public void loadData() {
		loadTitle();
	}
	
	public void loadTitle() {
		// With currentIndex 2 and total 5, the title becomes 试卷详情3/5.
		tv_title.setText(title + (currentIndex + 1) + "/" + total);
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onStop() {
		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("onActivityResult此处有执行吗？");
		// Only result codes at or above Define.BASE_USER_RESULT_CODE are handled. Any lower result
		// code, such as a cancelled screen, falls through with no action.
		if (resultCode >= Define.BASE_USER_RESULT_CODE) {
			if (requestCode == 102) {
				// Shown before the send, because sendPaperHandler dismisses the dialog when the
				// reply arrives.
				dialog.show();
				if (data != null) {
					if (data.getExtras() != null) {
						if (data.getExtras().containsKey("mobile")) {
							String mobile = data.getExtras().getString("mobile");
							// An 11-character value without "@" is treated as a mobile number.
							// Anything else is stored as the email. The same test decides in the send
							// handler, the login return and onNewIntent whether the username is a
							// phone login.
							if (mobile.length() == 11 && !mobile.contains("@")) {
								user.setMobile(mobile);
							} else {
								user.setEmail(mobile);
							}
							/**把user存到数据库*/
							LogicControl.inserOrUpdateUser(user);
						}
					}
				}
				// The paper is sent again on every 102 return above the base code, whether or not
				// a value came back.
				ApiCaller.sendPaperToEmail(paper.getId(), MSApp.getInstance().appSettings.token, sendPaperHandler);
			}
			// Return from login. initData reloads user and builds a new progress dialog, then a
			// phone login with no stored email is offered email binding, and any other login sends
			// at once.
			if (requestCode == 103) {
				if (MSApp.getInstance().appSettings.username.length() == 11 && 
						!MSApp.getInstance().appSettings.username.contains("@")) {
					this.initData();
					if (user.getEmail() == null || user.getEmail().equals("")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage("绑定后便可把试卷及答案发送至邮箱");
						builder.setTitle("绑定邮箱");
						builder.setPositiveButton("马上绑定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent = new Intent(context, UpdateUserInfoActivity.class);
								intent.putExtra("user", user);
								intent.putExtra("email", "email");
								intent.putExtra("bindEmail", "bindEmail");
								((Activity)context).startActivityForResult(intent, 102);
							}
						});
						builder.setNegativeButton("不,谢谢", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					} else {
						ApiCaller.sendPaperToEmail(paper.getId(), MSApp.getInstance().appSettings.token, sendPaperHandler);
					}
				} else {
					// Loads the user who just logged in, which a later bind reads.
					this.initData();
					dialog.show();
					ApiCaller.sendPaperToEmail(paper.getId(), MSApp.getInstance().appSettings.token, sendPaperHandler);
				}
			}
		}
	}
	
	/**
	 * Reached when login returns with the isSendToEmail extra set by the send button. It follows the same
	 * rules as the 103 branch of onActivityResult.
	 */
	public void onNewIntent(Intent intent) {
		if (intent.hasExtra("isSendToEmail")) {
			if (MSApp.getInstance().appSettings.username.length() == 11 && 
					!MSApp.getInstance().appSettings.username.contains("@")) {
				this.initData();
				if (user.getEmail() == null || user.getEmail().equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage("绑定后便可把试卷及答案发送至邮箱");
					builder.setTitle("绑定邮箱");
					builder.setPositiveButton("马上绑定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(context, UpdateUserInfoActivity.class);
							intent.putExtra("user", user);
							intent.putExtra("email", "email");
							intent.putExtra("bindEmail", "bindEmail");
							((Activity)context).startActivityForResult(intent, 102);
						}
					});
					builder.setNegativeButton("不,谢谢", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				} else {
					ApiCaller.sendPaperToEmail(paper.getId(), MSApp.getInstance().appSettings.token, sendPaperHandler);
				}
			} else {
				// Unlike the 103 branch, this reloads user inline rather than calling initData, so
				// the gallery and progress dialog stay as they were.
				dialog.show();
				ArrayList<User> users = LogicControl.getUserWithId(MSApp.getInstance().appSettings.username);
			    if (users != null && users.size() > 0) {
			    	user = users.get(0);
			    } else {
			    	user = new User();
			    	MSApp.getInstance().persistLoad();
			    }
				ApiCaller.sendPaperToEmail(paper.getId(), MSApp.getInstance().appSettings.token, sendPaperHandler);
			}
		}
	}

}
