/*
 * A form for submitting a consultation as text plus an optional photo taken by camera or picked
 * from the gallery. imagePath holds the photo ("" means none), and the submit button is enabled
 * once there is non-blank text or a photo, through setSubmitClickable. The photo container's
 * context menu offers camera and gallery, plus delete when a photo is attached. Its listener is
 * replaced with a new hasPhoto flag whenever the photo state changes. Camera and gallery results
 * return through onActivityResult by request code. Submitting goes through ApiCaller; on success
 * the form is cleared and a "submit" broadcast is sent, which WishActivity answers by switching to
 * its third tab.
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
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.util.BitmapUtils;
import com.melrerex.xiaoshengchu.util.CameraCommand;
import com.melrerex.xiaoshengchu.util.FileUtil;
import com.melrerex.xiaoshengchu.util.StringUtil;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 志愿填写界面
 */
public class WishWriteActivity extends BaseActivity {
	
	Context context;
	
	private View view;
	
	private LinearLayout ll_take_photo;	//照片容器
	private EditText et_content;		//咨询内容
	private ImageView iv_photo;			//照片
	private Button bt_send;				//提交按钮
	private ProgressDialog progressDialog;	//进度条
	private Button bt_back;				//返回按钮
	
	private CameraCommand cameraCommand;	//命令调用拍照
	private static final int TAKE_PHOTO_REQUESTCODE = 1;//拍照的请求码
	//从相册中选择图片的请求码
	private static final int SELECT_PHOTO_REQUESTCODE = 2;
	/**
	 * "" means no photo; submit turns a path that doesn't name an existing file into a null file
	 * argument.
	 */
	private String imagePath = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = LayoutInflater.from(context).inflate(R.layout.wish_write, null);
		setContentView(view);
		
		initialize();
		
	}
	
	public void initialize(){
		initViews();
		initData();
	}

	private void initViews() {
		ll_take_photo = (LinearLayout) findViewById(R.id.ll_take_photo);
		et_content = (EditText) findViewById(R.id.et_content);
		iv_photo = (ImageView) findViewById(R.id.iv_photo);
		bt_send = (Button) findViewById(R.id.bt_send);
		
		progressDialog = new ProgressDialog(context);
		
		bt_back = (Button)findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 返回上一个界面，关闭键盘
				WishWriteActivity.this.finish();
				WishWriteActivity.this.closeInput();
			}
		});
		
		//提交按钮
		bt_send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// With no photo, new File("") does not exist, so the request is sent with a null
				// image.
				File imageFile = new File(imagePath);
				//显示进度条
				progressDialog.setMessage("提交中");
				progressDialog.setCancelable(false);
				progressDialog.show();
				//提交数据(关键)
				if (!imageFile.exists()) {
					imageFile = null;
				}
				// Text is sent as typed (untrimmed) with type Define.TYPE_VOLUNTARY and an empty
				// fourth argument.
				ApiCaller.submitQuestion(MSApp.getInstance().appSettings.token, et_content.getText().toString(), Define.TYPE_VOLUNTARY, "", imageFile, submitQuestionResultHandler);
			}
		});
		
		//设置提交按钮不可点击
		setSubmitClickable(false);
		
		//监听输入框内容变化
		et_content.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Clearing all text disables submit unless a photo is attached. Whitespace-only
				// text leaves the button as it was. For example, deleting "a" from " a" keeps it
				// enabled.
				if (s.toString().length() == 0) {
					// Clearing the text defers to checkAllEmpty, so an attached photo keeps submit
					// enabled.
					checkAllEmpty();
				}else {
					if ( !checkContentIsEmpty() ) {
						setSubmitClickable(true);
					}
				}
			}
		});
		
		//父容器
		ll_take_photo.setOnCreateContextMenuListener(new MyOnCreateContextMenuListener(false));
		// A plain tap opens the same context menu a long press would.
		ll_take_photo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ll_take_photo.showContextMenu();
			}
		});
		
	}
	
	/**
	 * 检查内容是否为空
	 * @return
	 */
	private boolean checkContentIsEmpty() {
		// True when only whitespace remains; "\s" already covers newlines and spaces, so "  \n"
		// reduces to "" and counts as empty.
		return et_content.getText().toString().replaceAll("\n", "").replaceAll("\\s", "").replaceAll(" ", "").equals("");
	}

	public void initData(){
		
	}
	
	/**
	 * 设置提交按钮是否可以点击
	 * @param Clickable
	 */
	public void setSubmitClickable(boolean Clickable){
		// Appearance and clickability always change together; the disabled look is half_white text
		// with no background.
		if (Clickable) {
			bt_send.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_circle_white));	//背景
			bt_send.setTextColor(getResources().getColor(R.color.blue));	//文字颜色
			bt_send.setClickable(true);		//可点击
		}else {
			bt_send.setTextColor(getResources().getColor(R.color.half_white));	//文字颜色
			bt_send.setBackgroundDrawable(null);		//清空背景
			bt_send.setClickable(false);		//不可点击
		}
	}
	
    /**
     * 清空内容
     */
    private void clearContent() {
    	// setText("") fires afterTextChanged while imagePath still holds the old photo, which may
    	// re-enable submit; the final setSubmitClickable(false) settles the state.
    	et_content.setText("");
    	imagePath = "";
    	iv_photo.setImageDrawable(getResources().getDrawable(R.drawable.in_foto));
    	ll_take_photo.setOnCreateContextMenuListener(new MyOnCreateContextMenuListener(false));
    	setSubmitClickable(false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Success is judged by whether a file exists at the command's path, not by resultCode;
		// cameraCommand is the one created when "拍照" was chosen.
		if (requestCode == TAKE_PHOTO_REQUESTCODE) {
			//拍照返回处理
			File file = new File(cameraCommand.getFilePath());
			if (file.exists()) {
				imagePath = file.getAbsolutePath();
				Bitmap bm = BitmapUtils.loadBitmap(context, imagePath);
				iv_photo.setImageBitmap(bm);
				ll_take_photo.setOnCreateContextMenuListener(new MyOnCreateContextMenuListener(true));
				
				//设置提交按钮可点击
				setSubmitClickable(true);
			}
		}
		// A null data means nothing was picked, and the form is left unchanged.
		if (requestCode == SELECT_PHOTO_REQUESTCODE && data != null) {
			// 从相册中选择返回处理
			Uri originalUri = data.getData(); // 获得图片的uri

			String[] proj = { MediaStore.Images.Media.DATA };

			// 查询图片在媒体库中的路径
			Cursor cursor = managedQuery(originalUri, proj, null, null, null);
			Bitmap bm = null;
			if (cursor != null) {
				// 获得图片路径所在列的索引
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// 将光标移至开头
				cursor.moveToFirst();
				// 最后根据索引值获取图片路径
				String path = cursor.getString(column_index);

				// 读取图片
				try {
					// The bitmap is decoded from the Uri as well, for the case where the media
					// store has no file path; on failure it stays null and the trace is printed.
					bm = MediaStore.Images.Media.getBitmap(((Activity) context)
							.getContentResolver(), originalUri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// With a path, the file is copied under its own name into the app's picture folder
				// and the preview is reloaded from that copy; without one, the decoded bitmap is
				// saved as "<millis>.png".
				if (path != null) {
					// 从相册中选择的图片 ，直接复制到本地
					String savePicPath = MSApp.getInstance().getPicPath()
					+ StringUtil.getNamePart(path);
					FileUtil.copyFile(path, savePicPath);
					imagePath = savePicPath;

					// 重新加载图片
					bm = BitmapUtils.loadBitmap(context, imagePath);
				} else {
					String savePicPath = MSApp.getInstance().getPicPath()
							+ System.currentTimeMillis() + ".png";
					imagePath = savePicPath;
					BitmapUtils.saveMyBitmap(imagePath, bm);
				}

				iv_photo.setImageBitmap(bm);
				// The new listener adds the delete item to the next menu.
				ll_take_photo.setOnCreateContextMenuListener(new MyOnCreateContextMenuListener(true));
				
				//设置提交按钮可点击
				setSubmitClickable(true);
			}
		}
	}
	
	/*
	 * 检验是不是都为空
	 * 如果都为空不能提交,只要有一项不为空，就可以提交
	 */
	private void checkAllEmpty() {
		
		//如果都为空
		if ((imagePath == null || imagePath.equals("")) && et_content.getText().toString().length() == 0) {
			setSubmitClickable(false);
		}else {
			setSubmitClickable(true);
		}
		
	}
	
	/**
	 * 显示本地相册和拍照选项
	 */
	private class MyOnCreateContextMenuListener implements View.OnCreateContextMenuListener {
		
		/**
		 * Chosen at construction; the menu is rebuilt on each opening, so the listener is replaced
		 * whenever the photo state changes.
		 */
		private boolean hasPhoto = false;
		
		public MyOnCreateContextMenuListener(boolean hasPhoto) {
			this.hasPhoto = hasPhoto;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			// 拍照
			MenuItem photoItem = menu.add("拍照");
			photoItem
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// A timestamp name gives each capture a new file; the field
							// cameraCommand keeps the path for onActivityResult.
							String savePicName = System.currentTimeMillis()
									+ ".png";
							String savePicPath = MSApp.getInstance()
									.getPicPath()
									+ savePicName;
							cameraCommand = new CameraCommand(context, savePicPath,
									WishWriteActivity.TAKE_PHOTO_REQUESTCODE);
							cameraCommand.execute();
							return true;
						}
					});

			// 从相册中选择
			MenuItem selectItem = menu.add("从相册中选择");
			selectItem
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							Intent intent = new Intent(
									Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							startActivityForResult(intent,
									SELECT_PHOTO_REQUESTCODE);
							return true;
						}
					});
			
			if (hasPhoto) {
				// 删除图片
				MenuItem deleteItem = menu.add("删除图片");
				deleteItem
						.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

							@Override
							public boolean onMenuItemClick(MenuItem item) {
								iv_photo.setImageDrawable(getResources()
										.getDrawable(R.drawable.in_foto));
								ll_take_photo.setOnCreateContextMenuListener(new MyOnCreateContextMenuListener(false));
								// imagePath is cleared before checkAllEmpty, so a form with only a
								// photo and no text becomes unsubmittable.
								imagePath = "";
								
								//当只有照片的时候删除，提交按钮不可用
								checkAllEmpty();
								
								return false;
							}
						});
			}
		}
	}
	
	//提交问题回调
	private ApiCaller.ResultHandler<Integer> submitQuestionResultHandler = new ApiCaller.ResultHandler<Integer>() {

		@Override
		public void doResult(Integer result, MyError error) {
			// 隐藏进度条
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			String mesString;
			if (error.getErrorCode() == ErrorCode.OK) {
				mesString = "提交成功";
				Toast.makeText(context, mesString, Toast.LENGTH_SHORT).show();

				// 清空原先的提问
				clearContent();

				// 发广播
				Intent intent = new Intent();
				intent.setAction("submit");
				context.sendBroadcast(intent);

			} else {
				mesString = "修改失败";
				// A non-empty server message replaces the default failure text.
				if (!error.getMessage().equals("")) {
					mesString = error.getMessage();
				}
				Toast.makeText(context, mesString, Toast.LENGTH_SHORT).show();
			}
		}
	};

	//关闭输入法
	private void closeInput() {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the root view inflated in onCreate.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	

}
