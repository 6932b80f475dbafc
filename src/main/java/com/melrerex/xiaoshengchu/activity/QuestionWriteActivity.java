/*
 * Runs a screen for writing a homework question: the user picks a subject from a popup list, types
 * text, may attach a photo from the camera or gallery, and submits it through
 * ApiCaller.submitQuestion. The send button is enabled only when the caller asks for it and the
 * cached user has at least one gold; setSubmitClickable applies both checks and is called from the
 * text watcher, the photo results, the delete item and the user-info callback. The user starts
 * from the local store in initData and is replaced from the server at startup and after each
 * successful submit. imagePath is shared state: empty means no photo, and the photo context menu
 * is rebuilt with or without a delete item whenever it changes.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.component.ListViewPopup;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.Filter;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.util.BitmapUtils;
import com.melrerex.xiaoshengchu.util.CameraCommand;
import com.melrerex.xiaoshengchu.util.FileUtil;
import com.melrerex.xiaoshengchu.util.StringUtil;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class QuestionWriteActivity extends BaseActivity {

	/**
	 * Request codes tell camera results apart from gallery results in onActivityResult.
	 */
	private static final int TAKE_PHOTO_REQUESTCODE = 1;
	private static final int SELECT_PHOTO_REQUESTCODE = 2;
	Context context;
	private TextView tv_title;
	private Button bt_back, bt_send;
	private EditText et_content;
	private LinearLayout ll_take_photo, ll_select;
	private ImageView iv_photo;
	/**
	 * Empty means no photo. On send, a File built from this path is attached only if it exists, so
	 * "" gives a text-only submission.
	 */
	private String imagePath="";
	private ProgressDialog progressDialog;
	/**
	 * Source of the subject popup; the chosen entry's id is kept as the tag of tv_subject, and a
	 * null tag means no subject has been chosen.
	 */
	ArrayList<Filter> subjectList;
	private CameraCommand cameraCommand;
	private View view;
	/**
	 * Null when not logged in, which keeps the send button disabled because no gold can be read.
	 */
	User user =null;
	TextView tv_subject,tv_gold_count,tv_gold_red;
	ImageView iv_arrow;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Kept in a field because closeInput needs its window token.
		view = LayoutInflater.from(context).inflate(R.layout.question_write, null);
		setContentView(view);
		initialize();
	}
	public void initialize() {
		initViews();
		initData();
		loadData();
		// Runs after initData, so the locally stored gold shows first and userinfoHandler later
		// replaces it with the server's value.
		ApiCaller.getUserInfo(MSApp.getInstance().appSettings.token, userinfoHandler);
	}
	private void initViews() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("提问作业");

		tv_subject=(TextView)findViewById(R.id.tv_subject);
		iv_arrow=(ImageView)findViewById(R.id.iv_arrow);
		
		bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				closeInput();
			}
		});

		bt_send = (Button) findViewById(R.id.bt_send);
		if(Define.PROJECT_TARGET.equals(Define.GAOKAO)) {
		    bt_send.setTextColor(context.getResources().getColor(R.color.news_color));
		}
		bt_send.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Without a subject the picker opens instead of submitting.
				if(tv_subject.getTag()==null){
					ll_select.performClick();
					Toast.makeText(context, "请选择学科", Toast.LENGTH_SHORT).show();
				}
				else{
					File imageFile = new File(imagePath);
					progressDialog.setMessage("提交中");
					progressDialog.setCancelable(false);
					// The dialog cannot be cancelled and is dismissed only by
					// submitQuestionResultHandler.
					progressDialog.show();
					if(!imageFile.exists()){
						imageFile = null;
					}
					ApiCaller.submitQuestion(MSApp.getInstance().appSettings.token,
							et_content.getText().toString(), Define.TYPE_HOMEWORK, tv_subject.getTag().toString(), imageFile, submitQuestionResultHandler);
				}
			}
		});
		// user is still null here, because initData runs after initViews, so the button starts
		// disabled whatever is passed.
		setSubmitClickable(false);

		et_content = (EditText) findViewById(R.id.et_content);
		et_content.addTextChangedListener(new TextWatcher() {// 编辑框监听
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					// An empty field disables sending unless a photo is attached. Whitespace-only
					// text leaves the button state as it was.
					public void afterTextChanged(Editable s) {
						if (s.toString().length() == 0) {
							checkAllEmpty();
						} else {
							// Any non-blank text asks for sending; gold can still veto it in
							// setSubmitClickable.
							if (!checkContentIsEmpty()){
								setSubmitClickable(true);
							}
						}
					}
				});
		ll_take_photo = (LinearLayout) findViewById(R.id.ll_take_photo);
		// With no photo yet, the menu offers only camera and gallery.
		ll_take_photo.setOnCreateContextMenuListener(new MyOnCreateContextMenuListener(
                false));
		ll_take_photo.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				ll_take_photo.showContextMenu();
			}
		});
		ll_select=(LinearLayout) findViewById(R.id.ll_select);
		ll_select.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				closeInput();
				final ListViewPopup listViewPopup=new ListViewPopup(context);
				listViewPopup.setTitles(subjectList);
				listViewPopup.setCallback(new ListViewPopup.ListViewPopupCallback() {
					
					public void onItemClick(int position) {
						Filter filter=subjectList.get(position);
						tv_subject.setText(filter.getName());
						// The id stored here is what the send handler passes as the subject.
						tv_subject.setTag(filter.getId());
					}

					public void onDismissListener() {
						iv_arrow.setImageResource(R.drawable.tri);
					}
				});
				iv_arrow.setImageResource(R.drawable.tri_up);
				// Horizontal offset of the popup; e.g. widthPx 1080 and DENSITY 3 give
				// (1080-60)/2-435 = 75 px.
				listViewPopup.showAsDropDown(ll_select, (int)((Define.widthPx-20*Define.DENSITY)/2-145*Define.DENSITY), 0);
			}
		});

		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		progressDialog = new ProgressDialog(context);

		tv_gold_count = (TextView) findViewById(R.id.tv_gold_count);
		tv_gold_red = (TextView) findViewById(R.id.tv_gold_red);
	}
	/**
	 * 处理除空格、空行之外的文字内容是否为空
	 */
	private boolean checkContentIsEmpty() {
		String conString = et_content.getText().toString();
		// Counts as empty once all whitespace is stripped; e.g. "  \n " becomes "" and is empty.
		return (conString.equals("") || conString.replaceAll("\n", "")
				.replaceAll("\\s", "").replaceAll(" ", "").equals(""));
	}
	public void initData() {
		subjectList=Define.getSubjects(Define.PROJECT_TARGET);
		if(subjectList==null)
			subjectList=new ArrayList<Filter>();

		if(MSApp.getInstance().IsLogin()){
			// The first stored user with the saved username is used; if none is found, an empty
			// User stands in and persistLoad is called.
			ArrayList<User> users=LogicControl.getUserWithId(MSApp.getInstance().appSettings.username);
			if(users!=null&&users.size()>0){
				user=users.get(0);
			}
			else{
				user= new User();
				MSApp.getInstance().persistLoad();
			}
		}
		else{
			user=null;
		}
	}
	public void loadData() {
		refreshGold();
	}
	public void refreshGold() {
		// With no user or no gold value the gold display is left unchanged.
		if (user==null||user.getGold().equals("")) {
			return;
		}
		// Expects gold to be a whole-number string; e.g. "0" shows the red marker and "5" hides
		// it.
		if (Integer.parseInt(user.getGold())<1) {
			tv_gold_red.setVisibility(View.VISIBLE);
		}
		else{
			tv_gold_red.setVisibility(View.INVISIBLE);
		}
		tv_gold_count.setText(user.getGold());
	}
	/**
	 * The caller's wish is ANDed with having gold of at least 1; e.g. text entered with gold "0"
	 * still leaves the button disabled.
	 */
	public void setSubmitClickable(boolean Clickable) {
		boolean gold=false;
		if(user!=null&&!user.getGold().equals("")){
			if(Integer.parseInt(user.getGold())<1){
				gold=false;
			}
			else{
				gold=true;
			}
		}
		if (Clickable&&gold) {
			
			bt_send.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.shape_circle_white));
			bt_send.setTextColor(getResources().getColor(R.color.blue));
			// For this project target the text colour overrides the blue set just above.
			if(Define.PROJECT_TARGET.equals(Define.GAOKAO)) {
			    bt_send.setTextColor(context.getResources().getColor(R.color.news_color));
			}
			bt_send.setClickable(true);
		} else {
			bt_send.setTextColor(getResources().getColor(R.color.half_white));
			bt_send.setBackgroundDrawable(null);
			bt_send.setClickable(false);
		}
	}
	private class MyOnCreateContextMenuListener implements View.OnCreateContextMenuListener {
		/**
		 * Decides whether a delete item is added; a new listener is installed each time a photo is
		 * added or removed.
		 */
		private boolean hasPhoto = false;

		public MyOnCreateContextMenuListener(boolean hasPhoto) {
			this.hasPhoto = hasPhoto;
		}

		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			MenuItem item_camera = menu.add("拍照");
			item_camera.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				public boolean onMenuItemClick(MenuItem item) {
					// The timestamp gives each capture its own file name under the app picture
					// path.
					String savePicName = System.currentTimeMillis() + ".png";
					String savePicPath = MSApp.getInstance().getPicPath()
							+ savePicName;
					// Stored in a field because onActivityResult reads the file path from it.
					cameraCommand = new CameraCommand(context, savePicPath,
							TAKE_PHOTO_REQUESTCODE);
					cameraCommand.execute();
					return true;
				}
			});

			MenuItem item_album = menu.add("从相册中选择");
			item_album.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, SELECT_PHOTO_REQUESTCODE);
					return true;
				}
			});
			if (hasPhoto) {
				MenuItem item_delete = menu.add("删除图片");
				item_delete
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							
							public boolean onMenuItemClick(MenuItem item) {
								iv_photo.setImageDrawable(getResources()
										.getDrawable(R.drawable.in_foto));
								ll_take_photo
										.setOnCreateContextMenuListener(new MyOnCreateContextMenuListener(
                                                false));

								// The path is cleared before checkAllEmpty so the button is judged
								// on the text alone.
								imagePath = "";
								checkAllEmpty();
								return false;
							}
						});
			}
		}

	}

	/**
	 * Resets the form to its starting state after a successful submit, including the subject
	 * choice.
	 */
	private void clearContent() {
		et_content.setText("");
		imagePath = "";
		iv_photo.setImageDrawable(getResources().getDrawable(
				R.drawable.in_foto));
		ll_take_photo.setOnCreateContextMenuListener(new MyOnCreateContextMenuListener(false));
		setSubmitClickable(false);
		tv_subject.setTag(null);
		tv_subject.setText("请选择学科");
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TAKE_PHOTO_REQUESTCODE) {
			// resultCode is not consulted; a photo counts as taken only if a file exists at the
			// command's path.
			File file = new File(cameraCommand.getFilePath());

			if (file.exists()) {
				imagePath = file.getAbsolutePath();

				Bitmap bm = BitmapUtils.loadBitmap(context, imagePath);
				iv_photo.setImageBitmap(bm);
				ll_take_photo
						.setOnCreateContextMenuListener(new MyOnCreateContextMenuListener(
                                true));
				setSubmitClickable(true);
			}
		}
		// The gallery result is handled only when an Intent came back with it.
		if (requestCode == SELECT_PHOTO_REQUESTCODE && data != null) {
			Uri originalUri = data.getData();
			String[] proj = { MediaStore.Images.Media.DATA };

			// Asks the media store for the file path behind the returned Uri.
			Cursor cursor = managedQuery(originalUri, proj, null, null, null);
			String savePicPath;
			Bitmap bm = null;
			if (cursor != null) {
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				try {
					// Decoded straight from the Uri as a fallback for when no file path is found;
					// read errors are only logged and leave bm null.
					bm = MediaStore.Images.Media.getBitmap(((Activity) context).getContentResolver(), originalUri);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				String path = cursor.getString(column_index);
				// With a real path the image is copied into the app picture folder under the same
				// name, and imagePath and the preview both use the copy.
				if (path != null) {
					savePicPath = MSApp.getInstance().getPicPath()
							+ StringUtil.getNamePart(path);
					FileUtil.copyFile(path, savePicPath);

					imagePath = savePicPath;

					bm = BitmapUtils.loadBitmap(context, imagePath);
				} else {
					// No picture could be read: nothing is attached.
					if (bm == null) {
						return;
					}
					// Without a path the decoded bitmap is saved as a new timestamped png so that
					// send has a file to attach.
					savePicPath = MSApp.getInstance().getPicPath() + System.currentTimeMillis()
							+ ".png";
					imagePath = savePicPath;
					BitmapUtils.saveMyBitmap(imagePath, bm);
				}
				iv_photo.setImageBitmap(bm);

				ll_take_photo
						.setOnCreateContextMenuListener(new MyOnCreateContextMenuListener(
                                true));
				// A photo alone is enough to ask for sending.
				setSubmitClickable(true);
			}
		}
	}

	private void checkAllEmpty() {
		// Unlike afterTextChanged, whitespace counts as content here; e.g. "  " with no photo asks
		// for sending.
		if ((imagePath == null || imagePath.equals("")) && et_content.getText().toString().length() == 0) {
			setSubmitClickable(false);
		} else {
			setSubmitClickable(true);
		}
	}

	private ApiCaller.ResultHandler<Integer> submitQuestionResultHandler = new ApiCaller.ResultHandler<Integer>() {
		public void doResult(Integer result, MyError e) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// On success the form is reset, a "submit2" broadcast is sent, and user info is
			// fetched again so the gold display and button follow the server's count.
			if (e.getErrorCode() == ErrorCode.OK) {
				String mesString="提交成功";
				Toast.makeText(context, mesString, Toast.LENGTH_SHORT).show();
				clearContent();
				Intent intent=new Intent();
				intent.setAction("submit2");
				context.sendBroadcast(intent);
				ApiCaller.getUserInfo(MSApp.getInstance().appSettings.token, userinfoHandler);
			} else {
				// Used only when the server's error message is empty.
				String message = "修改失败";
				if(!e.getMessage().equals(""))
					message=e.getMessage();
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}

		}
	};
	private void closeInput() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // 隐藏键盘
	}
	ApiCaller.ResultHandler<User> userinfoHandler=new ApiCaller.ResultHandler<User>() {
		public void doResult(User result, MyError error) {
			if(error.getErrorCode()==ErrorCode.OK){
				if(result!=null){
					// Saved locally so that the next initData finds this user.
					LogicControl.inserOrUpdateUser(result);
					user=result;
					loadData();
					// Fresh gold may allow (or stop) sending what is already written.
					checkAllEmpty();
			        // Sends a "login" broadcast after each successful user update.
			        Intent i = new Intent("login");
					context.sendBroadcast(i);
				}
			}
			
		}
	};
}
