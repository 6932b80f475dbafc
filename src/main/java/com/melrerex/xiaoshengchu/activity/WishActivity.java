/*
 * Hosts three tabs whose indicators are custom icon-and-text views, each tab launching its own
 * activity (WishesActivity, WishWriteActivity, MyWishesActivity), and opens on the middle tab. On
 * every tab change the indicators are recoloured by index from resHigh/resNormal and the soft
 * keyboard is hidden. Selecting the third tab sends a "tab2_selected" broadcast. A receiver
 * registered in onCreate and unregistered in onDestroy listens for the "submit" broadcast that
 * WishWriteActivity sends after a successful submission, and switches to that third tab.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melrerex.gaokao.R;

/**
 * 志愿填报咨询tab界面
 */
public class WishActivity extends TabActivity{
	
	Context context;
	private TabHost tabs;
	private View view;
	private MyReceiver receiver;//广播接收器
	
	/**
	 * Both arrays are indexed by tab position, so entry i must belong to the i-th added tab; a new
	 * tab needs an entry in each, or onTabChanged indexes past the end.
	 */
	int[] resHigh = {R.drawable.classmates_grn,R.drawable.ask_que,R.drawable.my_que_grn};
	int[] resNormal = {R.drawable.classmates_gray,R.drawable.ask_que_gray,R.drawable.my_que_gray};
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; receiver is set there, so onCreate must have
		// run before this.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		view = LayoutInflater.from(context).inflate(R.layout.question, null);
		setContentView(view);
		
		receiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("submit");
		// Any "submit" broadcast, such as the one WishWriteActivity sends after a successful
		// submission, reaches MyReceiver and switches to the third tab.
		context.registerReceiver(receiver, intentFilter);	//注册接收广播
		
		initialize();
	}
	
	public void initialize(){
		initViews();
		initData();
	}

	private void initViews() {
		// context is this activity, so the cast just yields this activity's own TabHost.
		tabs = ((TabActivity) context).getTabHost();
		
		final TabWidget tabWidget = tabs.getTabWidget();
		
		View view;

		view = LayoutInflater.from(context).inflate(R.layout.question_tab_item, null);
		ImageView iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
		iv_icon.setImageResource(resNormal[0]);
		TextView tv_text = (TextView) view.findViewById(R.id.tv_text);
		tv_text.setText("同学咨询");
		tabs.addTab(tabs
				.newTabSpec("tab1")
				.setIndicator(view)
				.setContent(
						new Intent(context, WishesActivity.class))); // 每个标签的名字和所显示的窗口
		
		view = LayoutInflater.from(context).inflate(R.layout.question_tab_item, null);
		iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
		iv_icon.setImageResource(resNormal[1]);
		tv_text = (TextView) view.findViewById(R.id.tv_text);
		tv_text.setText("志愿填报咨询");
		tabs.addTab(tabs
				.newTabSpec("tab2")
				.setIndicator(view)
				.setContent(
						new Intent(context, WishWriteActivity.class))); // 每个标签的名字和所显示的窗口

		view = LayoutInflater.from(context).inflate(R.layout.question_tab_item, null);
		iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
		iv_icon.setImageResource(resNormal[2]);
		tv_text = (TextView) view.findViewById(R.id.tv_text);
		tv_text.setText("我的咨询");
		tabs.addTab(tabs
				.newTabSpec("tab3")
				.setIndicator(view)
				.setContent(
						new Intent(context, MyWishesActivity.class))); // 每个标签的名字和所显示的窗口
		
		// The initial highlight of tab index 1 is applied here by hand, matching the
		// setCurrentTab(1) call at the end of this method.
		view = tabWidget.getChildTabViewAt(1);
		iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
		iv_icon.setImageResource(resHigh[1]);
		tv_text = (TextView) view.findViewById(R.id.tv_text);
		tv_text.setTextColor(context.getResources().getColor(R.color.news_color));
		
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				View view;
				ImageView iv_icon;
				TextView tv_text;
				// Only the current tab gets its resHigh icon and news_color text; every other tab
				// is reset to its resNormal icon and the normal colour.
				for (int i = 0; i < tabWidget.getChildCount(); i++) {
					view = tabWidget.getChildTabViewAt(i);
					iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
					tv_text = (TextView) view.findViewById(R.id.tv_text);
					if (i == tabs.getCurrentTab()) {
						iv_icon.setImageResource(resHigh[i]);
						tv_text.setTextColor(context.getResources().getColor(R.color.news_color));
					} else {
						iv_icon.setImageResource(resNormal[i]);
						tv_text.setTextColor(context.getResources().getColor(R.color.normal));
					}
				}
				
				// Index 2 is the third tab (MyWishesActivity); the action name "tab2_selected"
				// uses the zero-based index.
				if (tabs.getCurrentTab() == 2) {	//当切换到我的咨询的时候
					Intent intent = new Intent();
					intent.setAction("tab2_selected");
					WishActivity.this.context.sendBroadcast(intent);	//发送广播
				}
				
				//当切换的时候，关闭输入法
				WishActivity.this.closeInput();
				
			}

		});

		// Opens on the consultation-writing tab (index 1), whose indicator was already highlighted
		// above.
		tabs.setCurrentTab(1);
	}

	public void initData(){
		
	}

	//关闭输入法
	private void closeInput() {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the root view inflated in onCreate.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// When this actually changes the tab, onTabChanged runs too, so the third tab is
			// highlighted, "tab2_selected" is broadcast and the keyboard is hidden.
			WishActivity.this.tabs.setCurrentTab(2);
		}
	}
	
	

}
