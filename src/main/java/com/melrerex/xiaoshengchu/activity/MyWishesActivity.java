/*
 * Shows the signed-in user's questions of type Define.TYPE_VOLUNTARY in a pull-to-refresh list,
 * paged through PullRefreshListViewUtil. Setup builds the views, fills the list from LogicControl
 * when offline, attaches the adapter and requests the current page. Every response lands in
 * questionHandler, which stores each question through LogicControl, replaces the list on page 1 or
 * appends on later pages, then refreshes the adapter and the empty label. Pulling, loading more
 * and the "tab2_selected" broadcast all lead back to getCurrentQuestions, which reads the page and
 * page size from pullListView.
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
import android.widget.TextView;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.adapter.QuestionAdapter;
import com.melrerex.xiaoshengchu.component.PullRefreshListViewUtil;
import com.melrerex.xiaoshengchu.component.PullToRefreshListView;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.Question;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import java.util.ArrayList;

public class MyWishesActivity extends BaseActivity {

	Context context;
	ListView lv_list;
	PullRefreshListViewUtil pullListView;
	ArrayList<Question> questionList;
	TextView tv_empty;
	QuestionAdapter adpter;
	ProgressDialog dialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wishes_me);
		initialize();

	}

	/**
	 * The order matters: initViews creates pullListView and lv_list, which loadData and
	 * getCurrentQuestions use.
	 */
	public void initialize() {
		initViews();
		initData();
		loadData();
		getCurrentQuestions();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("tab2_selected");
		// QuestionActivity sends "tab2_selected" when its third tab is chosen, so that switch
		// reloads this list.
		context.registerReceiver(registeredReceiver = new MyReceiver(), intentFilter);
	}

	public void initViews() {
		Button bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The keyboard is hidden before finishing so it does not stay open over the
				// previous screen.
				InputMethodManager imm = (InputMethodManager) MyWishesActivity.this.context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(),
						0);
				((Activity) context).finish();
			}
		});
		pullListView = new PullRefreshListViewUtil(context);
		final PullToRefreshListView lv_list = (PullToRefreshListView) findViewById(R.id.lv_list);
		lv_list.onRefreshComplete();
		pullListView.setLoadMore(true);
		lv_list.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {

			public void onLoadMore() {
				// More is requested only when at least one full page is already shown. With a page
				// size of 10, a list of 7 requests nothing.
				if (questionList != null
						&& questionList.size() >= pullListView.getPageSize()) {
					pullListView.loadMore();
				}
			}
		});
		lv_list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			public void onRefresh() {
				MSApp.getInstance().isConnectNet();
				// Refreshing resets to page 1, so the handler replaces the list instead of
				// appending.
				pullListView.setCurrentPage(1);
				pullListView.loadCurrent();

			}
		});
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Header rows of the pull-to-refresh list count in position. With one header, a
				// tap at position 3 opens questionList index 2.
				position -= lv_list.getHeaderViewsCount();
				Intent intent = new Intent(context, WishDetailActivity.class);
				Question question = questionList.get(position);
				intent.putExtra("question", question);
				context.startActivity(intent);
			}
		});
		pullListView.setListView(lv_list);
		this.lv_list = lv_list;
		pullListView
				.setPullRefreshListViewUtilCallback(new PullRefreshListViewUtil.PullRefreshListViewUtilCallback() {

					public void execute(int currentpage, int pagesize,
							boolean refresh) {
						// The page and refresh arguments are not used here; getCurrentQuestions
						// reads them from pullListView.
						getCurrentQuestions();

					}
				});
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		initProgressDialog();
	}

	private void initProgressDialog() {
		dialog = new ProgressDialog(context);
		dialog.setMessage("加载中...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
	}

	public void initData() {
		// Offline, locally stored questions are shown at once; online, the list starts empty and
		// waits for the response.
		if (!MSApp.getInstance().isConnectNet()) {
			questionList = LogicControl.getQuestions();
		}
		if (questionList == null) {
			questionList = new ArrayList<Question>();
		}
		// The adapter holds the list reference, so after page 1 replaces questionList the handler
		// must pass the new list with setQuestionList.
		adpter = new QuestionAdapter(context, questionList, true, false);

	}

	public void loadData() {
		lv_list.setAdapter(adpter);
	}

	void getCurrentQuestions() {
		MSApp.getInstance().persistLoad();
		ApiCaller.getMyQuestionList(MSApp.getInstance().appSettings.token,
				Define.TYPE_VOLUNTARY, pullListView.getCurrentPage(),
				pullListView.getPageSize(), questionHandler);

	}

	ApiCaller.ResultHandler<ArrayList<Question>> questionHandler = new ApiCaller.ResultHandler<ArrayList<Question>>() {
		public void doResult(ArrayList<Question> result, MyError error) {
			if (result != null && result.size() > 0) {
				for (int i = 0; i < result.size(); i++) {
					LogicControl
							.inserOrUpdateQuestion(result.get(i), false);
				}
				// Page 1 replaces the list and later pages append to it.
				if (pullListView.getCurrentPage() == 1) {
					questionList = result;
				} else {
					questionList.addAll(result);
				}
				// A short first page passes false; a full page, or any later page, passes true.
				// With a page size of 10, page 1 with 4 items gives false, and page 3 with 4 items
				// gives true.
				if (result.size() < pullListView.getPageSize()
						&& pullListView.getCurrentPage() == 1) {
					pullListView.onRefreshComplete(false);
				} else {
					pullListView.onRefreshComplete(true);
				}
				adpter.setQuestionList(questionList);
				adpter.notifyDataSetChanged();
				tv_empty.setVisibility(View.GONE);

			} else if (!MSApp.getInstance().isConnectNet()) {
				Toast.makeText(context, "网络没连接", Toast.LENGTH_SHORT).show();
				pullListView.onRefreshComplete(false);
			} else if (pullListView.getCurrentPage() == 1 && error.getErrorCode() == ErrorCode.OK) {
				// Only a page 1 that came back empty clears the list; a failed one keeps it.
				questionList = new ArrayList<Question>();
				pullListView.onRefreshComplete(false);
				adpter.setQuestionList(questionList);
				tv_empty.setVisibility(View.VISIBLE);
				adpter.notifyDataSetChanged();
			} else {
				pullListView.onRefreshComplete(false);
			}
			// Every response, whatever its outcome, dismisses the progress dialog 300 ms later if
			// it is showing.
			getContentView().postDelayed(new Runnable() {

				public void run() {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}, 300);

		}
	};

	/**
	 * Root view of the layout, used for the keyboard window token and for posting delayed work.
	 */
	View getContentView() {
		return findViewById(R.id.ll_content_view);
	}

	/**
	 * Receives "tab2_selected", registered in initialize.
	 */
	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The list is loaded again from page 1, which replaces it.
			pullListView.setCurrentPage(1);
			getCurrentQuestions();

		}
	}
}
