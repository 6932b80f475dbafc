/*
 * Hosts three tabs, each running its own activity: classmates' questions, a write form and the
 * user's own questions. Icons come from resHigh and resNormal by tab position. The tabs open on
 * the write form, and every change recolors all tabs and hides the keyboard. Choosing tab index 2
 * broadcasts "tab2_selected". A "submit2" broadcast, handled by a receiver registered in
 * initialize and removed in onDestroy, switches to tab index 2.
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

@SuppressWarnings("deprecation")
public class QuestionActivity extends TabActivity {

	Context context;
	View view;

	/**
	 * These arrays run parallel to the tab order: entry i belongs to tab i, so each needs exactly
	 * one entry per tab.
	 */
	int[] resHigh = new int[] { R.drawable.classmates_grn,
			R.drawable.ask_que, R.drawable.my_que_grn };
	int[] resNormal = new int[] { R.drawable.classmates_gray,
			R.drawable.ask_que_gray, R.drawable.my_que_gray };
	TabHost tabs;
	private MyReceiver registeredReceiver;

	@Override
	protected void onDestroy() {
		// This pairs with the registration in initialize; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(registeredReceiver);
		super.onDestroy();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;
		// The inflated root is kept so closeInput can take its window token.
		view = LayoutInflater.from(context).inflate(R.layout.question, null);
		this.setContentView(view);
		initialize();
	}

	public void initialize() {
		initViews();
		initData();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("submit2");
		context.registerReceiver(registeredReceiver = new MyReceiver(), intentFilter);
	}

	private void initViews() {
		// The cast holds because context is this TabActivity.
		tabs = ((TabActivity) context).getTabHost();
		final TabWidget tabWidget = tabs.getTabWidget();

		View tabView = LayoutInflater.from(context).inflate(
				R.layout.question_tab_item, null);
		ImageView iv_icon = (ImageView) tabView.findViewById(R.id.iv_icon);
		iv_icon.setImageResource(resNormal[0]);
		TextView tv_text = (TextView) tabView.findViewById(R.id.tv_text);
		tv_text.setText("同学提问");
		tabs.addTab(tabs.newTabSpec("tab1").setIndicator(tabView)
				.setContent(new Intent(context, QuestionsActivity.class)));
		tabView = LayoutInflater.from(context).inflate(R.layout.question_tab_item, null);
		iv_icon = (ImageView) tabView.findViewById(R.id.iv_icon);
		iv_icon.setImageResource(resNormal[1]);
		tv_text = (TextView) tabView.findViewById(R.id.tv_text);
		tv_text.setText("提问作业");
		tabs.addTab(tabs.newTabSpec("tab2").setIndicator(tabView)
				.setContent(new Intent(context, QuestionWriteActivity.class))); 

		tabView = LayoutInflater.from(context).inflate(R.layout.question_tab_item,
				null);
		iv_icon = (ImageView) tabView.findViewById(R.id.iv_icon);
		iv_icon.setImageResource(resNormal[2]);
		tv_text = (TextView) tabView.findViewById(R.id.tv_text);
		tv_text.setText("我的提问");
		tabs.addTab(tabs.newTabSpec("tab3").setIndicator(tabView)
				.setContent(new Intent(context, MyQuestionsActivity.class)));
		
		// The listener is set only after this call, so it does not run for the first selection,
		// and the highlight is applied by hand just below.
		tabs.setCurrentTab(1);
		tabView = tabWidget.getChildTabViewAt(1);
		iv_icon = (ImageView) tabView.findViewById(R.id.iv_icon);
		iv_icon.setImageResource(resHigh[1]);
		tv_text = (TextView) tabView.findViewById(R.id.tv_text);
		tv_text.setTextColor(context.getResources().getColor(R.color.news_color));

		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			public void onTabChanged(String tabId) {
				// Each tab is redrawn, highlighted if it is current and plain otherwise.
				for (int i = 0; i < tabWidget.getChildCount(); i++) {
					View tabView = tabWidget.getChildTabViewAt(i);
					ImageView iv_icon = (ImageView) tabView
							.findViewById(R.id.iv_icon);
					TextView tv_text = (TextView) tabView
							.findViewById(R.id.tv_text);
					if (i == tabs.getCurrentTab()) {
						iv_icon.setImageResource(resHigh[i]);
						tv_text.setTextColor(context.getResources().getColor(
								R.color.news_color));
					} else {
						iv_icon.setImageResource(resNormal[i]);
						tv_text.setTextColor(context.getResources().getColor(
								R.color.normal));
					}
				}
				// Index 2 is the tab tagged "tab3"; the broadcast lets listeners such as
				// MyWishesActivity reload from page 1.
				if(tabs.getCurrentTab() == 2)
				{
					context.sendBroadcast(new Intent("tab2_selected"));
				}
				// The keyboard is closed on every switch, for example when leaving the write form.
				closeInput();
			}
		});
	}

	public void initData() {

	}

	private void closeInput() {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// When this changes the tab, the change listener runs and so also broadcasts
			// "tab2_selected".
			tabs.setCurrentTab(2);

		}

	}

}
