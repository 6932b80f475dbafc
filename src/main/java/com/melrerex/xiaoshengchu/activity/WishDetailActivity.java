/*
 * Shows one question and its answer. It starts from a Question passed as the serializable extra
 * "question", then refreshes it from the server with ApiCaller.getQuestionDetail. The handler
 * keeps the requested ask id, replaces the field, stores it through LogicControl and renders it
 * again with loadData. The status decides the title and share button: "0" means no answer yet and
 * "-1" means it failed review, and both hide sharing. Sharing takes a screenshot of the container,
 * saves it, reloads it through BitmapUtils and opens OnekeyShare with the question's share link.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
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
import com.melrerex.xiaoshengchu.adapter.AnswerItemView;
import com.melrerex.xiaoshengchu.adapter.QuestionItemView;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.Question;
import com.melrerex.xiaoshengchu.util.BitmapUtils;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import java.io.File;
import java.util.HashMap;

/**
 * 志愿详情
 */
public class WishDetailActivity extends BaseActivity {
	
	Context context;
	//顶部栏副控件
	TextView tv_title;
	Button bt_share;
	//提问和回答父容器
	LinearLayout ll_question;
    LinearLayout ll_answer;
    QuestionItemView questionItemView;
    AnswerItemView answerItemView;
    
    Question question;
    
    ProgressDialog dialog;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wish_detail);
		
		//获取传递过来的数据
		if (getIntent() != null && getIntent().getExtras().containsKey("question")) {
			question = (Question)getIntent().getExtras().getSerializable("question");
		}
		
		initialize();
	}
	
	public void initialize(){
		// initViews runs while question may still be null, so its status check is skipped when no
		// extra was given. initData must precede the API call, which reads question.getAskid().
		initViews();
		initData();
		loadData();
		// detailHandler reads question.getAskid() again when the reply arrives, so the field must
		// still hold the question whose id was sent here.
		ApiCaller.getQuestionDetail(MSApp.getInstance().appSettings.token, question.getAskid(), detailHandler);
		
	}

	private void initViews() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		Button bt_back = (Button)findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
				((Activity)context).finish();
			}
		});
		
		//分享按钮
		bt_share = (Button)findViewById(R.id.bt_share);
		bt_share.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// The screenshot covers the ll_container view, not the whole window.
				View view = WishDetailActivity.this.findViewById(R.id.ll_container);
				//截屏
				Bitmap bitmap = BitmapUtils.shotScreen(view);
            	String filePathString = MSApp.getInstance().getPicPath()+"share_temp.png";
            	// Any earlier temp file is deleted first, so the shared image always comes from
            	// this press.
            	if (new File(filePathString).exists()) {
            		new File(filePathString).delete();
        		}
            	//保存截屏到本地
            	BitmapUtils.saveBitmap(filePathString,  bitmap);
            	//重新加载图片，压缩处理
            	bitmap = BitmapUtils.loadBitmap(context, filePathString, 440);
            	BitmapUtils.saveBitmap(filePathString, bitmap);
            	
				//分享之前初始化ShareSDK，然后一键分享
								ShareSDK.initSDK(context);
								OnekeyShare onekeyShare = new OnekeyShare();
				
								String conteString = "给你推荐一个咨询填报志愿的APP，不用谢我，请叫我雷锋。 (*/ω＼*)";
				
								// The link comes from the current question, which detailHandler
								// may already have replaced with the server's copy.
								String url = question.getShare_link();
								// 标题
								onekeyShare.setTitle(getResources().getString(R.string.app_name));
								// 分享文本
								onekeyShare.setText(conteString+url);
								// 本地图片路径
								onekeyShare.setImagePath(filePathString);
								// 标题链接
								onekeyShare.setTitleUrl(url);
								onekeyShare.setUrl(url);
								onekeyShare.setFilePath(filePathString);
								onekeyShare.setSiteUrl(url);
								// 评论
								onekeyShare.setComment(conteString+url);
								onekeyShare.setNotification(R.drawable.icon_small, "正在分享...");
								//设置自定义的外部回调
								onekeyShare.setCallback(new PlatformActionListener() {
									
									@Override
									public void onError(Platform platform, int action, Throwable throwable) {
										// 忽略QQ和人人网的分享错误
										if (!platform.getName().equals(QQ.NAME) && !platform.getName().equals(Renren.NAME)) {
											onekeyShare.onError(platform, action, throwable);
										}
									}
									
									@Override
									public void onComplete(Platform platform, int action,
										HashMap<String, Object> res) {
										onekeyShare.onComplete(platform, action, res);
									}
									
									@Override
									public void onCancel(Platform platform, int action) {
										onekeyShare.onCancel(platform, action);
									}
								});
								
								//启动分享GUI
								onekeyShare.show(context);
				
			}
		});
		
		//根据状态代号，显示文字
		if (question != null) {
			// Any other status leaves the layout's default title and the visible share button
			// untouched.
			if (question.getStatus().equals("0")) {
				tv_title.setText("暂无解答");
				bt_share.setVisibility(View.INVISIBLE);
			} else if (question.getStatus().equals("-1")) {
				tv_title.setText("审核未过");
				bt_share.setVisibility(View.INVISIBLE);
			}
		}
		
		ll_question = (LinearLayout) findViewById(R.id.ll_question);
	    ll_answer = (LinearLayout) findViewById(R.id.ll_answer);

	    questionItemView = new QuestionItemView(context);
	    ll_question.addView(questionItemView);
	    
	    answerItemView = new AnswerItemView(context);
	    ll_answer.addView(answerItemView);
	    
	    //初始化进度条
	    initProgressDialog();
	}
	
    //初始化进度条
	private void initProgressDialog() {
		dialog = new ProgressDialog(context);
		dialog.setMessage("加载中...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
	}

	//加载数据
	private void loadData() {
		if (question != null) {
			questionItemView.setQuestion(question, false, false);
			// An answer is shown only when the status is "1", the answer text is non-empty and an
			// answer model exists. Otherwise status "0" or "-1" is passed through and anything
			// else maps to "0". Example: status "1" with an empty answer calls setAnser(null, "0",
			// ...).
			if (question.getAnswer().equals("") || question.getAnswerModel() == null || !question.getStatus().equals("1")) {
				if (question.getStatus().equals("0") || question.getStatus().equals("-1")) {
					answerItemView.setAnser(null, question.getStatus(), false, false);
				}else {
					answerItemView.setAnser(null, "0", false, false);
				}
			} else {
				answerItemView.setAnser(question.getAnswerModel(), "1", false, false);
			}
		}else {
			ll_answer.removeAllViews();
		}
	}

	public void initData(){
		// An empty Question keeps later calls such as getAskid() in initialize from failing on
		// null.
		if (question == null) {
			question = new Question();
		}
	}
	
	//获取内容view
	View getContentView(){
		// The back button uses this view's window token to hide the keyboard.
		return findViewById(R.id.ll_content_view);
	}
	
	//单个问题详情回调
	ApiCaller.ResultHandler<Question> detailHandler = new ApiCaller.ResultHandler<Question>() {

		@Override
		public void doResult(Question result, MyError error) {
			// The success path needs both an OK code and a non-null result; otherwise the server
			// message is shown instead.
			if (error.getErrorCode() == ErrorCode.OK  && result != null) {
				//加上提问id
				result.setAskid(question.getAskid());
				question = result;
				//存入数据库
				LogicControl.inserOrUpdateQuestion(question, true);
				//加载数据
				loadData();
				
			} else{
				// Only this failure path dismisses the dialog, and only if it is showing.
				Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}
	};
	
	
}
