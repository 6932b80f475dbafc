/*
 * Shows a paged, pull-to-refresh list of questions of type Define.TYPE_VOLUNTARY and opens
 * WishDetailActivity for the tapped one. onCreate registers a receiver for the "submit" action,
 * then initialize wires the list, builds the adapter over questionList, attaches it and requests
 * the current page. Every fetch goes through getCurrentQuestions with the page number and size
 * kept in pullListView. questionHandler then replaces or extends questionList and tells
 * pullListView whether more pages remain.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.adapter.QuestionAdapter;
import com.melrerex.xiaoshengchu.component.PullRefreshListViewUtil;
import com.melrerex.xiaoshengchu.component.PullToRefreshListView;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.Question;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import java.util.ArrayList;

public class WishesActivity extends BaseActivity {
	Context context;
	ProgressDialog dialog;
	// list
	PullRefreshListViewUtil pullListView;
	ListView lv_list;
	ArrayList<Question> questionList;
	QuestionAdapter adpter;

	private MySubmitReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		receiver = new MySubmitReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("submit");
		// Registered on this activity's context for the "submit" action; the same object is kept
		// in registeredReceiver.
		context.registerReceiver(registeredReceiver = receiver, intentFilter);
		setContentView(R.layout.wishes);
		initialize();
	}

	/**
	 * Order matters: initViews assigns the lv_list field that loadData uses, and initData creates
	 * the adapter that loadData attaches before the first fetch.
	 */
	public void initialize() {
		initViews();
		initData();
		loadData();
		getCurrentQuestions();
	}

	public void initViews() {
		Button bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关闭软键盘
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
				((Activity) context).finish();
			}
		});
		pullListView = new PullRefreshListViewUtil(context);
		final PullToRefreshListView lv_list = (PullToRefreshListView) findViewById(R.id.lv_list);
		lv_list.onRefreshComplete();
		// 默认支持上拉加载
		pullListView.setLoadMore(true);
		// 上拉加载的监听
		lv_list.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// 当超过一页的数据时才允许加载下一页
				if (questionList != null && questionList.size() >= pullListView.getPageSize()) {
					pullListView.loadMore();
				}
			}
		});
		lv_list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				MSApp.getInstance().isConnectNet();
				// Pull-to-refresh always restarts from page 1, so questionHandler replaces the
				// list instead of appending to it.
				pullListView.setCurrentPage(1);
				pullListView.loadCurrent();
			}
		});
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row positions count the list's header views; with one header, a tap at position
				// 1 maps to questionList index 0.
				position -= lv_list.getHeaderViewsCount();
				Intent intent = new Intent(context, WishDetailActivity.class);
				Question question = questionList.get(position);
				intent.putExtra("question", question);
				context.startActivity(intent);
			}
		});
		pullListView.setListView(lv_list);
		this.lv_list = lv_list;
		// pullListView invokes this when it wants a page; the arguments go unused because
		// getCurrentQuestions reads the page and size from pullListView itself.
		pullListView.setPullRefreshListViewUtilCallback(new PullRefreshListViewUtil.PullRefreshListViewUtilCallback() {
			@Override
			public void execute(int currentpage, int pagesize, boolean refresh) {
				getCurrentQuestions();
			}
		});
		initProgressDialog();
	}

	private void initProgressDialog() {
		dialog = new ProgressDialog(context);
		dialog.setMessage("加载中...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
	}

	public void initData() {
		// Cached questions from LogicControl are shown only when offline; when online, the list
		// starts empty until the first fetch returns.
		boolean isNetwork = MSApp.getInstance().isConnectNet();
		if (!isNetwork) {
			questionList = LogicControl.getQuestions();
		}
		if (questionList == null) {
			questionList = new ArrayList<Question>();
		}
		adpter = new QuestionAdapter(context, questionList, false, false);
	}

	public void loadData() {
		lv_list.setAdapter(adpter);
	}

	ApiCaller.ResultHandler<ArrayList<Question>> questionHandler = new ApiCaller.ResultHandler<ArrayList<Question>>() {
		@Override
		public void doResult(ArrayList<Question> result, MyError error) {
			if (result != null && result.size() > 0) {
				for (int i = 0; i < result.size(); i++) {
					LogicControl.inserOrUpdateQuestion(result.get(i), true);
				}
				// 从刷新页拿到的是要替换的数据
				if (pullListView.getCurrentPage() == 1) {
					questionList = result;
				} else {
					questionList.addAll(result);
				}
				// 最后一页
				if (result.size() < pullListView.getPageSize() && pullListView.getCurrentPage() == 1) {
					pullListView.onRefreshComplete(false);
				} else {
					pullListView.onRefreshComplete(true);
				}
				adpter.setQuestionList(questionList);
				adpter.notifyDataSetChanged();
			} else {
				// For a null or empty result: offline shows a toast; online on page 1 clears the
				// list; on a later page the list is kept.
				boolean isNetwork = MSApp.getInstance().isConnectNet();
				if (!isNetwork) {
					Toast.makeText(context, "网络没连接", Toast.LENGTH_SHORT).show();
					pullListView.onRefreshComplete(false);
				} else {
					// 刷新首页
					if (pullListView.getCurrentPage() == 1) {
						questionList = new ArrayList<Question>();
						pullListView.onRefreshComplete(false);
						adpter.setQuestionList(questionList);
						adpter.notifyDataSetChanged();
					} else {
						pullListView.onRefreshComplete(false);
					}
				}
			}
			// The dialog is closed 300 ms after every response, empty or not.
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
	 * persistLoad runs before the token is read from appSettings; the page and size come from
	 * pullListView, and the response arrives in questionHandler.
	 */
	void getCurrentQuestions() {
		MSApp.getInstance().persistLoad();
		ApiCaller.getQuestionList(MSApp.getInstance().appSettings.token, "", Define.TYPE_VOLUNTARY, pullListView.getCurrentPage(),
				pullListView.getPageSize(), questionHandler);
	}

	View getContentView() {
		return findViewById(R.id.ll_content_view);
	}

	/**
	 * On a "submit" broadcast, reloads from page 1 exactly as a pull-to-refresh does.
	 */
	private class MySubmitReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context con, Intent intent) {
			MSApp.getInstance().isConnectNet();
			pullListView.setCurrentPage(1);
			pullListView.loadCurrent();
		}
	}
}
