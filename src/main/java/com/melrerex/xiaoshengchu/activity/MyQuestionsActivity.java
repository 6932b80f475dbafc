/*
 * Shows the signed-in user's own questions in a pull-to-refresh, paged list, together with their
 * avatar and gold balance, and lets them replace the avatar from the camera or the gallery. Setup
 * runs in a fixed order: views, then cached data and user, then binding, then a broadcast
 * receiver, then the first server requests. Question pages arrive in questionHandler, which
 * replaces or extends questionList and controls further paging through pullListView. A new avatar
 * is uploaded through uploadHandler, which chains to userinfoHandler to refresh the stored user
 * and the gold label.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.adapter.QuestionAdapter;
import com.melrerex.xiaoshengchu.component.PullRefreshListViewUtil;
import com.melrerex.xiaoshengchu.component.PullToRefreshListView;
import com.melrerex.xiaoshengchu.component.RoundedImageView;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.Question;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.util.BitmapUtils;
import com.melrerex.xiaoshengchu.util.CameraCommand;
import com.melrerex.xiaoshengchu.util.FileUtil;
import com.melrerex.xiaoshengchu.util.StringUtil;
import com.melrerex.xiaoshengchu.web.ApiCaller;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class MyQuestionsActivity extends BaseActivity {
	QuestionAdapter adpter;
	Context context;
	ProgressDialog dialog;

	PullRefreshListViewUtil pullListView;
	RoundedImageView iv_head;
	TextView tv_gold;

	TextView tv_empty;
	ArrayList<Question> questionList;
	/**
	 * Request codes tie the camera and gallery menu actions to the matching branches of
	 * onActivityResult.
	 */
	private static final int TAKE_PHOTO_REQUESTCODE = 1;
	private static final int SELECT_PHOTO_REQUESTCODE = 2;
	/**
	 * Set only when the camera menu item is chosen; onActivityResult reads its file path back when
	 * the camera returns.
	 */
	private CameraCommand cameraCommand;
	private String imagePath = "";
	User user = null;

	/**
	 * Minimum avatar side in pixels, scaled by screen density; with a density of 2.0 it is 160, so
	 * a 120x200 bitmap would be scaled because one side is below 160.
	 */
	int imageWidth = (int) (80 * Define.DENSITY);
	ListView lv_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.questions_me);
		initialize();
	}

	/**
	 * The order matters: loadData needs the views from initViews and the user and adapter from
	 * initData. The two requests at the end then overwrite the cached values once the server
	 * answers.
	 */
	public void initialize() {
		initViews();
		initData();
		loadData();
		IntentFilter counterActionFilter = new IntentFilter();
		counterActionFilter.addAction("tab2_selected");
		counterActionFilter.addAction("login");
		context.registerReceiver(registeredReceiver = new MyReceiver(), counterActionFilter);

		getCurrentQuestions();

		ApiCaller.getUserInfo(MSApp.getInstance().appSettings.token, userinfoHandler);
	}

	public void initViews() {
		Button bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides any open soft keyboard before closing, using the root view's window token.
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
				((Activity) context).finish();
			}
		});

		pullListView = new PullRefreshListViewUtil(context);
		final PullToRefreshListView lv_list = (PullToRefreshListView) findViewById(R.id.lv_list);

		lv_list.onRefreshComplete();

		pullListView.setLoadMore(true);
		lv_list.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Paging stops once the list holds fewer items than a page; with a page size of 10
				// and 7 questions held, no further page is requested.
				if (questionList != null) {
					if (questionList.size() < pullListView.getPageSize()) {
						return;
					}
					pullListView.loadMore();
				}
			}
		});
		lv_list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				MSApp.getInstance().isConnectNet();
				// A pull refresh always restarts at page 1, so questionHandler replaces the list
				// instead of appending to it.
				pullListView.setCurrentPage(1);
				pullListView.loadCurrent();
			}
		});
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header view takes list position 0, so with one header a tap on the first
				// question arrives as 1 and becomes index 0. Taps on the header become negative
				// and are ignored.
				position = position - lv_list.getHeaderViewsCount();
				if (position >= 0) {
					Intent intent = new Intent(context, QuestionDetailActivity.class);
					Question questionmodel = questionList.get(position);
					intent.putExtra("question", questionmodel);
					context.startActivity(intent);
				}
			}
		});
		View view = LayoutInflater.from(context).inflate(R.layout.my_question_head, null);

		// The header is added before the adapter is set in loadData.
		lv_list.addHeaderView(view);
		pullListView.setListView(lv_list);
		this.lv_list = lv_list;
		iv_head = (RoundedImageView) findViewById(R.id.iv_head);
		// The menu is opened by a normal tap on the avatar, not only by a long press.
		iv_head.setOnCreateContextMenuListener(new MyOnCreateContextMenuListener(false));
		iv_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iv_head.showContextMenu();
			}
		});

		TextView tv_charge = (TextView) findViewById(R.id.tv_charge);

		LinearLayout ll_charge = (LinearLayout) findViewById(R.id.ll_charge);
		ll_charge.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyQuestionsActivity.this, AskWebviewActivity.class);
				// The token is appended only when the user is signed in and the token is
				// non-empty; otherwise the page gets only the level parameter.
				String url = "https://apps.example/pay.html?level=" + Define.PROJECT_TARGET;
				MSApp.getInstance().persistLoad();
				if (MSApp.getInstance().IsLogin()
						&& !MSApp.getInstance().appSettings.token.equals("")) {
					url = url + "&token=" + MSApp.getInstance().appSettings.token;
				}
				intent.putExtra("url", url);
				intent.putExtra("title", "充值");
				startActivity(intent);
			}
		});

		// Both pull refresh and load-more end up here, so every page request goes through
		// getCurrentQuestions with pullListView's current page.
		pullListView.setPullRefreshListViewUtilCallback(new PullRefreshListViewUtil.PullRefreshListViewUtilCallback() {
			@Override
			public void execute(int currentpage, int pagesize, boolean refresh) {
				getCurrentQuestions();
			}
		});
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		tv_gold = (TextView) findViewById(R.id.tv_gold);
		initProgressDialog();
	}

	private void initProgressDialog() {
		dialog = new ProgressDialog(context);
		dialog.setMessage("加载中...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
	}

	/**
	 * Offline, the list starts from the questions stored locally; online, it starts empty until
	 * the first page arrives. Either way the list is never null when the adapter is built.
	 */
	public void initData() {
		if (!MSApp.getInstance().isConnectNet()) {
			questionList = LogicControl.getQuestions();
		}
		if (questionList == null) {
			questionList = new ArrayList<Question>();
		}
		refreshUser();
		adpter = new QuestionAdapter(context, questionList, true, true);
	}

	/**
	 * A signed-in user with no stored record gets a blank User, so the gold label is still set. A
	 * signed-out session leaves user null, which skips the avatar and gold updates.
	 */
	void refreshUser() {
		if (MSApp.getInstance().IsLogin()) {
			ArrayList<User> tempusers = LogicControl
					.getUserWithId(MSApp.getInstance().appSettings.username);
			if (tempusers != null && tempusers.size() > 0) {
				user = tempusers.get(0);
			} else {
				user = new User();
				MSApp.getInstance().persistLoad();

			}
		} else {

			user = null;
		}
	}

	public void loadData() {
		// The default head is shown first, so a missing or failed avatar never leaves an older
		// image in place.
		iv_head.setImageResource(R.drawable.default_user_head);

		if (MSApp.getInstance().IsLogin() && user != null) {
			if (!user.getAvatar().equals("")) {// 头像

				// A locally cached copy of the avatar URL is shown at once; the ImageLoader
				// request below then replaces it when it finishes.
				File file = new File(Define.getFilenameForUrl(user.getAvatar()));
				if (file != null && file.exists()) {
					Bitmap bitmap = BitmapUtils.loadBitmap(context, file.getAbsolutePath());
					if (bitmap != null && (bitmap.getWidth() < imageWidth || bitmap.getHeight() < imageWidth)) {
						bitmap = BitmapUtils.scaleBitmap(bitmap, imageWidth);
					}
					iv_head.setImageBitmap(bitmap);
				}

				ImageLoader.getInstance().displayImage(user.getAvatar(), iv_head,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								iv_head.setImageResource(R.drawable.default_user_head);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
								if (bitmap != null) {
									if (bitmap != null
											&& (bitmap.getWidth() < imageWidth || bitmap.getHeight() < imageWidth)) {
										bitmap = BitmapUtils.scaleBitmap(bitmap, imageWidth);
									}
									iv_head.setImageBitmap(bitmap);
								} else {
									iv_head.setImageResource(R.drawable.default_user_head);
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								iv_head.setImageResource(R.drawable.default_user_head);
							}
						});
			}
		}

		if (user != null) {
			// This shows the gold from the local record; userinfoHandler sets it again when the
			// server replies.
			tv_gold.setText(user.getGold());
		}
		lv_list.setAdapter(adpter);
	}

	void getCurrentQuestions() {
		// persistLoad runs before the token is read, as on every request path in this class.
		MSApp.getInstance().persistLoad();
		ApiCaller.getMyQuestionList(MSApp.getInstance().appSettings.token, Define.TYPE_HOMEWORK,
				pullListView.getCurrentPage(), pullListView.getPageSize(), questionHandler);
	}

	ApiCaller.ResultHandler<ArrayList<Question>> questionHandler = new ApiCaller.ResultHandler<ArrayList<Question>>() {
		@Override
		public void doResult(ArrayList<Question> result, MyError error) {
			if (result != null && result.size() > 0) {
				for (int i = 0; i < result.size(); i++) {
					// Each received question is also written to local storage, which initData
					// reads back when offline.
					LogicControl.inserOrUpdateQuestion(result.get(i), false);
				}

				// Page 1 replaces the list and later pages extend it; this matches the page reset
				// done by pull refresh and the broadcast receiver.
				if (pullListView.getCurrentPage() == 1) {
					questionList = result;
				} else {
					questionList.addAll(result);
				}

				// More pages stay enabled unless page 1 came back short. With a page size of 10, 4
				// results on page 1 disable paging, but 4 results on page 2 leave it enabled; the
				// load-more listener then stops on the size check.
				if (result.size() < pullListView.getPageSize()
						&& pullListView.getCurrentPage() == 1) {
					pullListView.onRefreshComplete(false);
				} else {
					pullListView.onRefreshComplete(true);
				}
				adpter.setQuestionList(questionList);
				adpter.notifyDataSetChanged();
				tv_empty.setVisibility(View.GONE);

			} else {
				// An empty or failed result while offline keeps the current list. Online, an empty
				// page 1 clears the list and shows the empty label; a failed one, or an empty later
				// page, only stops paging.
				if (!MSApp.getInstance().isConnectNet()) {
					Toast.makeText(context, "网络没连接", Toast.LENGTH_SHORT).show();
					pullListView.onRefreshComplete(false);
				} else {
					if (pullListView.getCurrentPage() == 1 && error.getErrorCode() == ErrorCode.OK) {
						questionList = new ArrayList<Question>();
						pullListView.onRefreshComplete(false);
						adpter.setQuestionList(questionList);
						tv_empty.setVisibility(View.VISIBLE);
						adpter.notifyDataSetChanged();
					} else {
						pullListView.onRefreshComplete(false);
					}
				}
			}
			// The progress dialog is dismissed 300 ms after any result, successful or not, and
			// only if it is still showing.
			getContentView().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}, 300);
		}
	};

	/**
	 * The root layout view is used both for the keyboard's window token and as the view that posts
	 * delayed work.
	 */
	View getContentView() {
		return findViewById(R.id.ll_content_view);
	}

	ApiCaller.ResultHandler<Integer> uploadHandler = new ApiCaller.ResultHandler<Integer>() {
		@Override
		public void doResult(Integer result, MyError error) {
			if (error.getErrorCode() == ErrorCode.OK) {
				String mesString = "修改头像成功";
				Toast.makeText(context, mesString, Toast.LENGTH_SHORT).show();

				// The cached file for the old avatar URL is deleted so that loadData cannot show
				// the replaced image. The user info is then fetched again to get the new avatar.
				File file = new File(Define.getFilenameForUrl(user.getAvatar()));
				if (file != null && file.exists()) {
					file.delete();
				}
				ApiCaller.getUserInfo(MSApp.getInstance().appSettings.token, userinfoHandler);
			} else {
				String string = "修改头像失败";
				// A non-empty server message takes priority over the generic failure text.
				if (!error.getMessage().equals("")) {
					string = error.getMessage();
				}
				Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
			}
		}
	};

	ApiCaller.ResultHandler<User> userinfoHandler = new ApiCaller.ResultHandler<User>() {
		@Override
		public void doResult(User result, MyError error) {
			// Only a successful, non-null reply replaces user. loadImage without a listener just
			// warms the ImageLoader cache; iv_head keeps the image it already has.
			if (error.getErrorCode() == ErrorCode.OK && result != null) {
				user = result;
				ImageLoader.getInstance().loadImage(user.getAvatar(), null);
				LogicControl.inserOrUpdateUser(result);
				tv_gold.setText(user.getGold());
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked. The branch depends only on whether the camera left a file at
		// the path given to CameraCommand.
		if (requestCode == TAKE_PHOTO_REQUESTCODE) {
			File file = new File(cameraCommand.getFilePath());
			if (file.exists()) {
				imagePath = file.getAbsolutePath();
				Bitmap bitmap = BitmapUtils.loadBitmap(context, imagePath);
				if (bitmap != null && (bitmap.getWidth() < imageWidth || bitmap.getHeight() < imageWidth)) {
					bitmap = BitmapUtils.scaleBitmap(bitmap, imageWidth);
				}
				iv_head.setImageBitmap(bitmap);

				MSApp.getInstance().persistLoad();
				ApiCaller.uploadAvatar(MSApp.getInstance().appSettings.token, new File(imagePath),
						uploadHandler);
			}
		}
		if (requestCode == SELECT_PHOTO_REQUESTCODE && data != null) {
			Uri originalUri = data.getData(); // 获得图片的uri
			// The DATA column gives a filesystem path for the picked image when the provider has
			// one.
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = managedQuery(originalUri, proj, null, null, null);
			Bitmap bm = null;
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String path = cursor.getString(column_index);
				try {
					// The image is also decoded from the URI, so there is still a bitmap to save
					// when no path comes back. If decoding fails, the exception is printed and bm
					// stays null.
					bm = MediaStore.Images.Media.getBitmap(
							((Activity) context).getContentResolver(), originalUri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (path != null) {// 系统返回的路径（如：/extra/0/*.png）
					// A file with a path is copied into the app's picture directory under the same
					// file name, so the upload reads from the app's own copy.
					String savePicPath = MSApp.getInstance().getPicPath() + StringUtil.getNamePart(path);
					FileUtil.copyFile(path, savePicPath); // 复制到本地
					imagePath = savePicPath;
					BitmapUtils.loadBitmap(context, imagePath);
				} else {// 系统返回的不是路径信息
					// Without a path, the decoded bitmap is saved under a millisecond-timestamp
					// PNG name in the picture directory.
					String savePicPath = MSApp.getInstance().getPicPath() + System.currentTimeMillis()
							+ ".png";
					imagePath = savePicPath;
					BitmapUtils.saveMyBitmap(imagePath, bm);
				}

				// Both gallery cases end in the same display-and-upload sequence as the camera
				// branch.
				Bitmap bitmap = BitmapUtils.loadBitmap(context, imagePath);
				if (bitmap != null && (bitmap.getWidth() < imageWidth || bitmap.getHeight() < imageWidth)) {
					bitmap = BitmapUtils.scaleBitmap(bitmap, imageWidth);
				}
				iv_head.setImageBitmap(bitmap);

				MSApp.getInstance().persistLoad();
				ApiCaller.uploadAvatar(MSApp.getInstance().appSettings.token, new File(imagePath),
						uploadHandler);
			}
		}
	}

	private class MyOnCreateContextMenuListener implements View.OnCreateContextMenuListener {
		private boolean hasPhoto = false;

		public MyOnCreateContextMenuListener(boolean hasPhoto) {
			this.hasPhoto = hasPhoto;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// Both menu actions report their result through onActivityResult using this class's
			// request codes.
			MenuItem photoItem = menu.add("拍照");
			photoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// A millisecond-timestamp name gives each photo its own file in the app's
					// picture directory.
					String savePicName = System.currentTimeMillis() + ".png";
					String savePicPath = MSApp.getInstance().getPicPath() + savePicName;
					cameraCommand = new CameraCommand(context, savePicPath, TAKE_PHOTO_REQUESTCODE);
					cameraCommand.execute();
					return true;
				}
			});
			MenuItem selectItem = menu.add("从相册中选择");
			selectItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, SELECT_PHOTO_REQUESTCODE);
					return true;
				}
			});
		}
	}

	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The list is loaded again from page 1, which replaces it.
			pullListView.setCurrentPage(1);
			// Both "tab2_selected" and "login" reload the list, but only "login" also refreshes
			// the user and the gold label.
			getCurrentQuestions();
			if (intent != null && intent.getAction() != null
					&& intent.getAction().equals("login")) {
				// refreshUser reads from local storage only, so the gold shown here is whatever
				// was stored last.
				refreshUser();
				if (user != null) {
					tv_gold.setText(user.getGold());
				}
			}
		}

	}
}
