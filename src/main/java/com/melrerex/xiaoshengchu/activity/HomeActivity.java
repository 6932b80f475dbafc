/*
 * Home screen that shows the login state, the nickname and a daily gold animation, and opens the
 * other screens from its tiles. onCreate builds the views, then initData loads the stored User and
 * loadData shows it; when logged in it also asks the server for today's gold and for the user
 * info. Server replies come back through the two ResultHandler fields, which send "golddisplay" or
 * "login" broadcasts that the inner receiver turns into the gold animation or refresh(). The
 * question tile and onActivityResult share one grade check that opens a grade picker (request 104)
 * or ExamActivity, and handleIntent routes launch extras to detail screens.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.activity_impl.ListPickerActivityImpl;
import com.melrerex.xiaoshengchu.component.GoldDisplay;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.util.StringUtil;
import com.melrerex.xiaoshengchu.web.ApiCaller;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;

public class HomeActivity extends JpushBaseActivity{
	Context context;
	String TAG="xiaoshengchu";
	/**
	 * Created in code in initViews and added to ll_gold_container; the receiver sets its "+N" text
	 * and starts it.
	 */
	GoldDisplay goldDisplay;
	TextView tv_nickname,tv_papers,tv_news;
	LinearLayout ll_login,ll_nologin,ll_gold_container;
	/**
	 * Null while logged out; initData sets it to the stored record, or to an empty User when none
	 * is found, and the grade checks read it.
	 */
	User user=null;
	private long clickTime = 0;// 上次点击的时间
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the inner listeners and handlers can use it as the Context and cast it to
		// Activity.
		context=HomeActivity.this;
		// Must run before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		UmengUpdateAgent.silentUpdate(this);
		// Records this instance's hash code in an app-wide static field.
		MSApp.activity_hashcode=hashCode();
		initViews();
		
		// initData has to come before loadData, which reads the user it sets.
		initData();
		loadData();
		
		// Both requests need the stored token, so they run only when logged in; their handlers
		// update the screen through broadcasts.
		if(MSApp.getInstance().IsLogin())
		{
			ApiCaller.getTodayGold(MSApp.getInstance().appSettings.token, getGoldCountHandler);
			ApiCaller.getUserInfo(MSApp.getInstance().appSettings.token, userinfoHandler);
		}
		
		   IntentFilter intentFilter = new IntentFilter();  
	       intentFilter.addAction("login");
	       intentFilter.addAction("logout");
	       intentFilter.addAction("golddisplay");
		   // Listens for the actions sent by this class's handlers and by other screens; the
		   // receiver object is kept in registeredReceiver.
		   context.registerReceiver(registeredReceiver = new  MyBroacastReceivier(),intentFilter);  
		   // Handles extras of the launching intent; later intents to a running instance arrive
		   // through onNewIntent.
		   handleIntent(getIntent());
		   
	}  
	   /**
	    * Receiver for the "login", "logout" and "golddisplay" broadcasts registered in onCreate.
	    */
	   public class MyBroacastReceivier extends  BroadcastReceiver{  
		         
		       @Override  
		       public void onReceive(Context context, Intent intent) {  
		            
		    	  if(intent!=null&&intent.getAction()!=null){
		    		  // Login and logout are handled alike, because refresh re-reads the current
		    		  // login state itself.
		    		  if(intent.getAction().equals("login")||intent.getAction().equals("logout")){
		    			  refresh();
		    		  }
		    		  else if(intent.getAction().equals("golddisplay"))
		    		  {
		    			  // The count arrives as a string, so with 5 gold the widget shows "+5"
		    			  // and animates with 400 passed to startDisplay.
		    			  String count=intent.getExtras().getString("goldcount");
		    			  goldDisplay.setGoldCount("+"+count);
		  					goldDisplay.startDisplay(400);
		    		  }
		    	  }
		       }
	   }  
	/**
	 * Finds the views, attaches click listeners and adds the gold widget; every listener first
	 * calls isRepeatClick, so a tap within 800 ms of the previous one is ignored.
	 */
	public void initViews() {

		ImageView iv_news=(ImageView)findViewById(R.id.iv_news);
		iv_news.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isRepeatClick()) {
					return;
				}
				Intent intent=new Intent(HomeActivity.this,NewsActivity.class);
				startActivity(intent);
			}
		});
		ImageView iv_papers=(ImageView)findViewById(R.id.iv_papers);
		iv_papers.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isRepeatClick()) {
					return;
				}
				Intent intent=new Intent(HomeActivity.this,TextQuestionsActivity.class);
				startActivity(intent);
				
			}
		});
		
		LinearLayout ll_news_item=(LinearLayout)findViewById(R.id.ll_news_item);
		ll_news_item.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isRepeatClick()) {
					return;
				}
				Intent intent=new Intent(HomeActivity.this,NewsActivity.class);
				startActivity(intent);
			}
		});
		LinearLayout ll_setting=(LinearLayout)findViewById(R.id.ll_setting);
		ll_setting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isRepeatClick()) {
					return;
				}
				Intent intent=new Intent(HomeActivity.this,SettingActivity.class);
				startActivity(intent);
			}
		});
		
		ll_gold_container=(LinearLayout)findViewById(R.id.ll_gold_container);
		goldDisplay=new GoldDisplay(context);
		ll_gold_container.addView(goldDisplay,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// ll_login and ll_nologin are alternative headers; loadData makes one visible and hides
		// the other.
		ll_login=(LinearLayout)findViewById(R.id.ll_login);
		ll_login.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isRepeatClick()) {
					return;
				}
				Intent intent=new Intent(HomeActivity.this,SettingActivity.class);
				startActivity(intent);
			}
		});
		
		ll_nologin=(LinearLayout)findViewById(R.id.ll_nologin);
		ll_nologin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isRepeatClick()) {
					return;
				}
				Intent intent=new Intent(HomeActivity.this,LoginActivity.class);
					// Tells LoginActivity which screen opened it.
					intent.putExtra("FromTo", "Home_Activity");
					startActivity(intent);
			}
		});
		
		tv_nickname=(TextView)findViewById(R.id.tv_nickname);
		tv_papers=(TextView)findViewById(R.id.tv_papers);
		tv_news=(TextView)findViewById(R.id.tv_news);
		
		
		ImageView iv_question=(ImageView)findViewById(R.id.iv_quesion);
		ImageView iv_wish=(ImageView)findViewById(R.id.iv_wish);
		ImageView iv_yugao=(ImageView)findViewById(R.id.iv_yugao);
		
		TextView tv_question=(TextView)findViewById(R.id.tv_question);
		TextView tv_wish=(TextView)findViewById(R.id.tv_wish);
		tv_wish.setText("免费讲座");
		TextView tv_yugao=(TextView)findViewById(R.id.tv_yugao);
		
		// With version code 1 the three lower tiles show blue blocks with hidden labels and get no
		// click listeners, so tapping them does nothing.
		if(MSApp.getInstance().getVersionCode()==1)
		{
			iv_question.setImageResource(R.drawable.blue_block);
			iv_wish.setImageResource(R.drawable.blue_block);
			iv_yugao.setImageResource(R.drawable.blue_block);
			tv_question.setVisibility(View.INVISIBLE);
			tv_wish.setVisibility(View.INVISIBLE);
			tv_yugao.setVisibility(View.INVISIBLE);
				
		}
		else
		{
			LinearLayout ll_question_item=(LinearLayout)findViewById(R.id.ll_question_item);
			ll_question_item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (isRepeatClick()) {
						return;
					}
					// A logged-in user needs a grade before an exam: an empty grade, or grade id
					// 11 or 12 with science id "0", opens the grade picker with request 104, whose
					// result onActivityResult handles; otherwise ExamActivity opens directly.
					if (MSApp.getInstance().IsLogin()) {
						if(user.getGrade().equals(""))
						{
							  Log.e("Home","grade");
								Intent intent=new Intent(context,ListPickerActivity.class);
								intent.putExtra("type", ListPickerActivityImpl.GRADE_TYPE);
								intent.putExtra("title", "年级");
								User mUser = new User();
								mUser.setNickname(mUser.getGradeid());
								intent.putExtra("user", mUser);
								
								((Activity)context).startActivityForResult(intent, 104);
						}
						else if((user.getGradeid().equals("11")||user.getGradeid().equals("12"))&&user.getScienceid().equals("0"))
						{
							Log.e("Home","grade  0");
							Intent intent=new Intent(context,ListPickerActivity.class);
							intent.putExtra("type", ListPickerActivityImpl.GRADE_TYPE);
							intent.putExtra("title", "年级");
							User mUser = new User();
							mUser.setNickname(mUser.getGradeid());
							intent.putExtra("user", mUser);
							
							((Activity)context).startActivityForResult(intent, 104);
						}
						else{
						Intent intent=new Intent(HomeActivity.this,ExamActivity.class);
						startActivity(intent);
						}
					} else {
						// Logged out: offer login, opened for result 102 so onActivityResult can
						// run the same grade check once the user is logged in.
						AlertDialog.Builder builder=new AlertDialog.Builder(context);
						builder.setMessage("你还没有登录，现在登录？");
						builder.setTitle("登录");
						builder.setPositiveButton("马上登录/注册", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Intent intent=new Intent(HomeActivity.this,LoginActivity.class);
								intent.putExtra("FromTo", "Setting_Activity");
								startActivityForResult(intent, 102);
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
			LinearLayout ll_wish_item=(LinearLayout)findViewById(R.id.ll_wish_item);
			ll_wish_item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (isRepeatClick()) {
						return;
					}
					Intent intent=new Intent(HomeActivity.this,AskWebviewActivity.class);
					String url="https://lectures.example/course/?level="+Define.PROJECT_TARGET;
					// The token is added as a second query parameter only for a logged-in user
					// whose token is non-empty.
					if(MSApp.getInstance().IsLogin()&&!MSApp.getInstance().appSettings.token.equals(""))
					{
						url+="&token="+MSApp.getInstance().appSettings.token;
					}
					intent.putExtra("url",url);
					intent.putExtra("title", "免费讲座");
					startActivity(intent);
				}
			});
			
			LinearLayout ll_yugao_item=(LinearLayout)findViewById(R.id.ll_yugao_item);
			ll_yugao_item.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (isRepeatClick()) {
						return;
					}
					Intent intent=new Intent(HomeActivity.this,AskWebviewActivity.class);
					// No url extra is passed here; the forFangxue flag is set instead.
					intent.putExtra("forFangxue",true);
					intent.putExtra("title", "放学十三分钟");
					startActivity(intent);
				}
			});
		}

		
		
	}

	/**
	 * Returns true when less than 800 ms have passed since the previous call. clickTime is updated
	 * on every call, including ignored ones, so taps 500 ms apart keep being ignored after the
	 * first, while a tap 900 ms after the last one is accepted.
	 */
	public synchronized boolean isRepeatClick() {
		boolean flag = false;
		if (System.currentTimeMillis() - clickTime < 800) {
			clickTime = System.currentTimeMillis();
			flag = true;
	    } else {
			flag = false;
		clickTime = System.currentTimeMillis();
	    }

		return flag;
    }
	
	/**
	 * Reloads the user from storage and redraws the header; used after login or logout broadcasts,
	 * a login result and a test_question intent.
	 */
	public void refresh(){
		initData();
		loadData();
	}
	public void initData(){
		if(MSApp.getInstance().IsLogin()){
			// Looks the user up by the stored username and keeps only the first match.
			ArrayList<User> users = LogicControl.getUserWithId(MSApp.getInstance().appSettings.username);
			if(null != users && users.size() > 0){
				user = users.get(0);
			} else {
				// With no stored record an empty User is used, so later reads of user don't hit
				// null, and the app settings are loaded again.
				user = new User();
				MSApp.getInstance().persistLoad();
			}
		}else{
			user = null;
			
		}
	}
	
	public void loadData(){
		// The logged-in header needs both a login state and a user; otherwise the not-logged-in
		// header shows.
		if(MSApp.getInstance().IsLogin()&&user!=null){
			ll_login.setVisibility(View.VISIBLE);
			ll_nologin.setVisibility(View.GONE);

			// A blank or all-whitespace nickname shows "已登录" instead.
			if(user.getNickname().equals("")||StringUtil.isAllWhiteSpace(user.getNickname()))
			{
				tv_nickname.setText("已登录");	
			}
			else
			{
				tv_nickname.setText(user.getNickname());
			}
		}else{
			ll_login.setVisibility(View.GONE);
			ll_nologin.setVisibility(View.VISIBLE);
		}
		// Each of the three project targets sets the same label; any other target keeps the
		// layout's text.
		if(Define.PROJECT_TARGET.equals(Define.XIAOSHENGCHU)){
			tv_news.setText("学生帮");
		}else if(Define.PROJECT_TARGET.equals(Define.ZHONGKAO)){
			tv_news.setText("学生帮");
		}else if(Define.PROJECT_TARGET.equals(Define.GAOKAO)){
			tv_news.setText("学生帮");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Reply to getTodayGold: on success a positive count is broadcast as "golddisplay" for the
	 * receiver's animation and the user info is fetched again; a zero count or an error shows
	 * nothing.
	 */
	private ApiCaller.ResultHandler<Integer> getGoldCountHandler = new ApiCaller.ResultHandler<Integer>() {
		@Override
		public void doResult(Integer result, MyError error) {
			if (error.getErrorCode() == ErrorCode.OK && result.intValue() > 0) {
					Intent intent = new Intent("golddisplay");
					intent.putExtra("goldcount", result + "");
					context.sendBroadcast(intent);
				ApiCaller.getUserInfo(MSApp.getInstance().appSettings.token, userinfoHandler);
					
				}
			}
		};
		
	/**
	 * Reply to getUserInfo: a returned user is saved locally, and the "login" broadcast makes the
	 * receiver refresh the header.
	 */
	ApiCaller.ResultHandler<User> userinfoHandler = new ApiCaller.ResultHandler<User>() {
		@Override
		public void doResult(User result, MyError error) {
			if(error.getErrorCode() == ErrorCode.OK && null != result){
					LogicControl.inserOrUpdateUser(result);
					context.sendBroadcast(new Intent("login"));
				}
			}
		};
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Request 104 returns from the grade picker; request 102 returns from LoginActivity.
			if (requestCode == 104) {
				if (data != null) {
					if (data.getExtras() != null) {
						if (data.getExtras().containsKey("choosed")) {
							// The picker's choosed, id and scienceid extras become grade, grade id
							// and science id. They are saved locally first, then a User holding
							// only those three fields is sent to the server with no result
							// handler, and the exam opens without waiting for it.
							user.setGrade(data.getExtras().getString("choosed"));
							user.setGradeid(data.getExtras().getString("id"));
							user.setScienceid(data.getExtras().getString("scienceid"));
							LogicControl.inserOrUpdateUser(user);
							User mUser = new User();
							mUser.setGradeid(user.getGradeid());
							mUser.setGrade(user.getGrade());
							mUser.setScienceid(user.getScienceid());
							ApiCaller.setUserInfo(MSApp.getInstance().appSettings.token,mUser, "", null);
							Intent intent = new Intent(this,ExamActivity.class);
							startActivity(intent);
						}
					}
				}
			
			}else if (requestCode == 102) {
					if (data != null) {
						// Reloads the newly logged-in user before the same grade check as the
						// question tile; a null data intent does nothing.
						refresh();
						if(user.getGrade().equals(""))
						{
							Intent intent=new Intent(context,ListPickerActivity.class);
							intent.putExtra("type", ListPickerActivityImpl.GRADE_TYPE);
							intent.putExtra("title", "年级");
							User mUser = new User();
							mUser.setNickname(mUser.getGradeid());
							intent.putExtra("user", mUser);
							
							((Activity)context).startActivityForResult(intent, 104);
						}
						else if((user.getGradeid().equals("11")||user.getGradeid().equals("12"))&&user.getScienceid().equals("0"))
						{
							Intent intent=new Intent(context,ListPickerActivity.class);
							intent.putExtra("type", ListPickerActivityImpl.GRADE_TYPE);
							intent.putExtra("title", "年级");
							User mUser = new User();
							mUser.setNickname(mUser.getGradeid());
							intent.putExtra("user", mUser);
							
							((Activity)context).startActivityForResult(intent, 104);
						}
						else{
							Intent intent = new Intent(this,ExamActivity.class);
							startActivity(intent);
						}
					}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		@Override
		protected void onNewIntent(Intent intent) {
			super.onNewIntent(intent);
			// Covers intents delivered to an instance that is already running.
			handleIntent(intent);
		
		}
		
		/**
		 * Acts only on the first matching extra, checked in the order news, question,
		 * test_question; news and question objects are passed on unchanged to their detail
		 * screens, and test_question reloads the user before opening the exam.
		 */
		void handleIntent(Intent intent){
			if (intent == null ||intent.getExtras() == null) {return;}
			if(intent.getExtras().containsKey("news")){
				Intent myinIntent=new Intent(context,ContentActivity.class);
				myinIntent.putExtra("news", intent.getExtras().getSerializable("news"));
				startActivity(myinIntent);
			}else if(intent.getExtras().containsKey("question")){
				Intent myinIntent=new Intent(context,QuestionDetailActivity.class);
				myinIntent.putExtra("question", intent.getExtras().getSerializable("question"));
				startActivity(myinIntent);
			}else if(intent.getExtras().containsKey("test_question")){
				refresh();
				Intent test_quest_intent = new Intent(this,ExamActivity.class);
				startActivity(test_quest_intent);
			}
		}
}
