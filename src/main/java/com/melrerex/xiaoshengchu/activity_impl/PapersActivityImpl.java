/*
 * Runs a paper-list screen: two segment tabs, a search bar, a filter picker and a pull-to-refresh
 * list that pages through papers from ApiCaller.getPaperList. Every request is built from shared
 * state: keywords, the criteria object paper, the page held by pullListView and a paper type
 * computed as 2 - currentIndex. Every reply lands in paperHandler, which caches the papers,
 * replaces or extends paperList and refreshes PaperAdapter. Tab switches, searches and filter
 * results set page 1 before reloading, so the reply replaces the list instead of being appended.
 */
package com.melrerex.xiaoshengchu.activity_impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.activity.FiltersActivity;
import com.melrerex.xiaoshengchu.activity.ReadPaperActivity;
import com.melrerex.xiaoshengchu.component.PullRefreshListViewUtil;
import com.melrerex.xiaoshengchu.component.PullToRefreshListView;
import com.melrerex.xiaoshengchu.component.SearchBar;
import com.melrerex.xiaoshengchu.component.SegmentView;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logger.Logger;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.Filter;
import com.melrerex.xiaoshengchu.model.Paper;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import java.util.ArrayList;

public class PapersActivityImpl extends BaseActivityImpl {
	PaperAdapter adpter;
	ProgressDialog dialog;
	ListView lv_list;
	/**
	 * Index into the subject list from the intent's "position" extra, defaulting to 0; it picks
	 * the subject the criteria start with.
	 */
	private int position;
	/**
	 * Sets the requested type as 2 - currentIndex: the initial 1 gives type 1 (first tab), 0 gives
	 * type 2 (second tab).
	 */
	int currentIndex = 1;
	/**
	 * Filters last returned by FiltersActivity; sent back on the next filter tap and emptied by
	 * tab switches and the "clear" broadcast.
	 */
	ArrayList<Filter> filtersChoosedList;
	PullRefreshListViewUtil pullListView;
	String keywords = "";
	/**
	 * Not a list row but the query criteria (subject, area, grade, school, year) passed to every
	 * getPaperList call; resets replace it with a fresh Paper keeping only the subject.
	 */
	Paper paper = null;
	ArrayList<Filter> subjectList;
	SearchBar searchbar;
	ArrayList<Paper> paperList;
	SegmentView segmentView;
	/**
	 * firstLoad is cleared by the first getCurrentPapers call, segmentUntouched by the first tab
	 * tap, pagingFirstLoad by any later getCurrentPapers call.
	 */
	private boolean firstLoad = true;
	private boolean segmentUntouched = true;
	private boolean pagingFirstLoad = true;

	public PapersActivityImpl(Context context, View contentView, Intent intent) {
		super(context, contentView, intent);
		initialize();
	}

	@Override
	public void initialize() {
		// Order matters: loadData needs segmentView and lv_list from initViews and the adapter
		// from initData, and getCurrentPapers needs pullListView and the criteria set in initData.
		initViews();
		initData();
		loadData();
		getCurrentPapers();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("clear");
		// The receiver is kept in registeredReceiver and listens only for the "clear" action.
		context.registerReceiver(registeredReceiver = new MyBroacastReceivier(), intentFilter);

	}

	@Override
	public void initViews() {
		Button bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
				((Activity) context).finish();

			}
		});
		Button bt_filter = (Button) findViewById(R.id.bt_filter);
		bt_filter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FiltersActivity.class);
				// Subtraction runs before the string join, so currentIndex 1 sends "1" and 0 sends
				// "2", matching the list's type; request code 101 is what onActivityResult checks.
				intent.putExtra("typeid", 2 - currentIndex + "");
				intent.putExtra("filters", filtersChoosedList);
				((Activity) context).startActivityForResult(intent, 101);

			}
		});
		LinearLayout ll_segment_container = (LinearLayout) findViewById(R.id.ll_segment_container);
		segmentView = new SegmentView(context);
		ll_segment_container.addView(segmentView);
		segmentView.setNormal(new int[] { R.drawable.tab_empty_left_double, R.drawable.tab_empty_left_double,
				R.drawable.tab_empty_righ_double, R.drawable.tab_empty_left_double });
		segmentView.setHigh(new int[] { R.drawable.tab_full_left_double, R.drawable.tab_full_left_double,
				R.drawable.tab_full_righ_double, R.drawable.tab_full_left_double });
		segmentView.setFontNomal(context.getResources().getColor(R.color.white));
		if (Define.PROJECT_TARGET.equals(Define.GAOKAO)) {
			segmentView.setFonthigh(context.getResources().getColor(R.color.news_color2));
		} else {
			segmentView.setFonthigh(context.getResources().getColor(R.color.news_color));
		}
		segmentView.setCallback(new SegmentView.SegmentViewCallback() {

			@Override
			public void onItemClick(int index) {
				// segment order is the reverse of the paper type order
				if (index == 0) {
					index = 1;
				} else if (index == 1) {
					index = 0;
				}
				// Posted to the view's queue; paperHandler dismisses the dialog 300 ms after the
				// reply.
				getContentView().post(new Runnable() {

					@Override
					public void run() {
						if (dialog != null && !dialog.isShowing()) {
							dialog.show();
						}

					}
				});
				// Page 1 makes paperHandler replace the old tab's rows instead of appending to
				// them.
				pullListView.setCurrentPage(1);
				currentIndex = index;
				filtersChoosedList = new ArrayList<Filter>();
				// paper1 carries the subject over, so the new criteria keep it while area, grade,
				// school and year are dropped with the filters.
				Paper paper1 = new Paper();
				paper1.setSubjectid(paper.getSubjectid());
				paper = new Paper();
				paper.setSubjectid(paper1.getSubjectid());
				segmentUntouched = false;
				// firstLoad is already cleared by initialize, so this call uses 2 - currentIndex
				// and clears pagingFirstLoad.
				getCurrentPapers();

			}

		});

		pullListView = new PullRefreshListViewUtil(context);
		final PullToRefreshListView lv_list = (PullToRefreshListView) findViewById(R.id.lv_list);
		lv_list.onRefreshComplete();

		// 执行数据加载回调
		pullListView.setLoadMore(true); // 还有更多
		lv_list.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {
			// More is fetched only while the list holds at least a full page; e.g. with a page
			// size of 10 and 7 rows, reaching the end requests nothing.
			@Override
			public void onLoadMore() {

				// 如果有更多则去加载
				if (paperList != null && paperList.size() >= pullListView.getPageSize())
					pullListView.loadMore();
			}
		});

		// 下拉刷新数据加载回调
		lv_list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				MSApp.getInstance().isConnectNet();

				pullListView.setCurrentPage(1);
				pullListView.loadCurrent();

			}
		});

		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list's position counts the header added below, so it is subtracted; a tap on
				// the header gives a negative index and is ignored.
				position = position - lv_list.getHeaderViewsCount();
				if (position < 0 || position >= paperList.size()) {
					return;
				}

				Intent intent = new Intent(context, ReadPaperActivity.class);
				// This local shadows the criteria field; the tapped row goes to ReadPaperActivity
				// as the "paper" extra.
				Paper paper = paperList.get(position);

				intent.putExtra("paper", paper);
				context.startActivity(intent);

			}
		});
		pullListView.setListView(lv_list);
		this.lv_list = lv_list;

		// Added before loadData sets the adapter, as older Android releases require headers to be
		// added before setAdapter.
		View headerView = LayoutInflater.from(context).inflate(R.layout.paper_list_header, null);
		lv_list.addHeaderView(headerView);

		pullListView.setPullRefreshListViewUtilCallback(new PullRefreshListViewUtil.PullRefreshListViewUtilCallback() {

			@Override
			public void execute(int currentpage, int pagesize, boolean refresh) {
				// Until a second getCurrentPapers call clears pagingFirstLoad, pages keep the type-1
				// request of the first load. After that the type follows currentIndex, so paging
				// stays on the tab the first page came from.
				if (pagingFirstLoad) {
					if (segmentUntouched) {
						ApiCaller.getPaperList(keywords, 1, pullListView.getCurrentPage(), pullListView.getPageSize(),
								paper, paperHandler);
					} else {
						ApiCaller.getPaperList(keywords, 2, pullListView.getCurrentPage(), pullListView.getPageSize(),
								paper, paperHandler);
					}
				} else {
					ApiCaller.getPaperList(keywords, 2 - currentIndex, pullListView.getCurrentPage(),
							pullListView.getPageSize(), paper, paperHandler);
				}

			}
		});

		searchbar = (SearchBar) findViewById(R.id.sb_search);
		searchbar.getEdSearch().setHint("请输入关键字");
		searchbar.setCallBack(new SearchBar.SearchBarCallback() {

			@Override
			public void doSearch(String keyword) {

				Logger.getLogger().d("keyword " + keyword);
				// An empty keyword only shows a toast and keeps the previous search; a non-empty
				// one restarts at page 1.
				if (!keyword.equals("")) {
					keywords = keyword;
					pullListView.setCurrentPage(1);
					getCurrentPapers();
				} else {
					Toast.makeText(context, "关键字不能为空", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void cancelSearch() {

				Logger.getLogger().d("cancelSearch ");
				// Cancelling drops the keyword and reloads page 1 with the current tab and
				// filters.
				keywords = "";
				pullListView.setCurrentPage(1);
				getCurrentPapers();
			}

			@Override
			public void beginSearch() {
				Logger.getLogger().d("beginSearch ");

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

	@Override
	public void initData() {
		position = getIntent().getIntExtra("position", 0);
		// Offline, cached papers from LogicControl fill the list at once; online it starts empty
		// and waits for the first reply.
		if (!MSApp.getInstance().isConnectNet()) {
			paperList = LogicControl.getPapers();
		}
		if (paperList == null) {
			paperList = new ArrayList<Paper>();
		}
		adpter = new PaperAdapter();
		subjectList = Define.getSubjects(Define.PROJECT_TARGET);
		if (subjectList == null) {
			subjectList = new ArrayList<Filter>();
		}
		paper = new Paper();
		// position must index into subjectList, so the list can't be empty here.
		paper.setSubjectid(subjectList.get(position).getId());
	}

	@Override
	public void loadData() {

		// Tab 0 maps to currentIndex 1 (type 1) and tab 1 to currentIndex 0 (type 2).
		String[] texts = { "名校考卷", "统考真题" };
		segmentView.setData(texts);

		lv_list.setAdapter(adpter);

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	/**
	 * Reads the paperList field on every call, so a list replaced by paperHandler shows after
	 * notifyDataSetChanged; the click handler reads paperList directly rather than getItem.
	 */
	class PaperAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return paperList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The cast holds because this adapter only returns PaperItemView rows; ListView
			// handles the header view itself.
			PaperItemView view = (PaperItemView) convertView;
			if (view == null) {
				view = new PaperItemView(context);
			}
			Paper paper = paperList.get(position);
			view.setPaper(paper);
			return view;
		}

	}

	class PaperItemView extends LinearLayout {
		TextView tv_title;
		ImageView iv_hot, iv_new;
		RatingBar rt_difficult;

		public PaperItemView(Context context) {
			super(context);
			// paper_item is inflated into this layout, so the findViewById calls below search its
			// children.
			View view = LayoutInflater.from(context).inflate(R.layout.paper_item, null);
			this.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			tv_title = (TextView) findViewById(R.id.tv_title);
			if (Define.PROJECT_TARGET.equals(Define.GAOKAO)) {
				tv_title.setTextColor(context.getResources().getColor(R.color.news_color3));
			}
			rt_difficult = (RatingBar) findViewById(R.id.rt_difficult);
			iv_new = (ImageView) findViewById(R.id.iv_new);
			iv_hot = (ImageView) findViewById(R.id.iv_hot);

		}

		public void setPaper(Paper paper) {
			if (paper != null) {
				tv_title.setText(paper.getTitle());
				// Difficulty arrives as a string and must parse as a float; a non-numeric value
				// makes parseFloat throw NumberFormatException.
				rt_difficult.setRating(Float.parseFloat(paper.getDifficulty()));
				// Only the exact string "1" shows a badge; anything else hides it, so a reused row
				// doesn't keep the previous paper's badge.
				if (paper.getIs_hot().equals("1")) {
					iv_hot.setVisibility(View.VISIBLE);
				} else {
					iv_hot.setVisibility(View.GONE);
				}
				if (paper.getIs_new().equals("1")) {
					iv_new.setVisibility(View.VISIBLE);
				} else {
					iv_new.setVisibility(View.GONE);
				}
			}

		}
	}

	@SuppressWarnings("unchecked")
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// resultCode isn't checked; only a returned "filters" extra counts.
		if (requestCode == 101 && intent != null && intent.getExtras() != null && intent.getExtras().containsKey("filters")) {

			filtersChoosedList = (ArrayList<Filter>) intent.getSerializableExtra("filters");
			if (filtersChoosedList == null) {
				filtersChoosedList = new ArrayList<Filter>();
			}
			ArrayList<Filter> typeList = new ArrayList<Filter>();
			// Filters not chosen are cleared once, before the chosen ones are applied.
			paper.setAreaid("");
			paper.setGradeid("");
			paper.setSchoolid("");
			paper.setYear("");
			// Each filter is matched by a substring of its parentid, and a later filter with the
			// same parent overwrites an earlier one. Subject isn't cleared above, so it stays
			// unless a subjectid filter replaces it.
			for (int i = 0; i < filtersChoosedList.size(); i++) {
				Logger.getLogger().d("filters: " + filtersChoosedList.get(i).getId().toString());
				Logger.getLogger().d("filters: " + filtersChoosedList.get(i).getName().toString());
				Logger.getLogger().d("filters: " + filtersChoosedList.get(i).getParentid().toString());
				if (filtersChoosedList.get(i).getParentid().contains("areaid")) {
					paper.setAreaid(filtersChoosedList.get(i).getId());
				}
				if (filtersChoosedList.get(i).getParentid().contains("gradeid")) {
					paper.setGradeid(filtersChoosedList.get(i).getId());
				}
				if (filtersChoosedList.get(i).getParentid().contains("subjectid")) {
					paper.setSubjectid(filtersChoosedList.get(i).getId());
				}
				if (filtersChoosedList.get(i).getParentid().contains("schoolid")) {
					paper.setSchoolid(filtersChoosedList.get(i).getId());
				}
				if (filtersChoosedList.get(i).getParentid().contains("year")) {
					paper.setYear(filtersChoosedList.get(i).getId());
				}
			}
			pullListView.setCurrentPage(1);

			getCurrentPapers();
		}
	}

	/**
	 * Every caller except initialize sets page 1 first, so the reply replaces the list.
	 */
	void getCurrentPapers() {
		// The very first load asks for type 1, as currentIndex 1 (the first tab) does. Every later
		// call uses 2 - currentIndex and clears pagingFirstLoad, which switches the paging callback
		// over to the same rule.
		if (firstLoad) {
			ApiCaller.getPaperList(keywords, 1, pullListView.getCurrentPage(), pullListView.getPageSize(), paper, paperHandler);
			firstLoad = false;
		} else {
			ApiCaller.getPaperList(keywords, 2 - currentIndex, pullListView.getCurrentPage(), pullListView.getPageSize(), paper, paperHandler);
			pagingFirstLoad = false;

		}

	}

	ApiCaller.ResultHandler<ArrayList<Paper>> paperHandler = new ApiCaller.ResultHandler<ArrayList<Paper>>() {

		@Override
		public void doResult(ArrayList<Paper> result, MyError err) {
			if (result != null && result.size() > 0) {
				for (int i = 0; i < result.size(); i++) {
					// Each returned paper is stored through LogicControl before it is shown.
					LogicControl.inserOrUpdatePaper(result.get(i), false);
				}
				if (pullListView.getCurrentPage() == 1) {
					paperList = result;
				} else {
					paperList.addAll(result);
				}
				// Paging is switched off only when page 1 comes back short; e.g. with page size
				// 10, 6 rows on page 1 report no more, while 4 rows on page 3 still report more.
				if (result.size() < pullListView.getPageSize() && pullListView.getCurrentPage() == 1) {
					pullListView.onRefreshComplete(false);
				} else {
					pullListView.onRefreshComplete(true);
				}
				adpter.notifyDataSetChanged();
			} else {
				// Empty or failed reply: offline keeps the rows already shown and stops paging,
				// online page 1 clears the list, and an empty later page just ends paging.
				if (!MSApp.getInstance().isConnectNet()) {
					Toast.makeText(context, "网络没连接", Toast.LENGTH_SHORT).show();
					pullListView.onRefreshComplete(false);
				} else if (pullListView.getCurrentPage() == 1) {
					paperList = new ArrayList<Paper>();
					pullListView.onRefreshComplete(false);
					adpter.notifyDataSetChanged();
				} else {
					pullListView.onRefreshComplete(false);
				}
			}
			// Runs after every reply, dismissing only a dialog that is still showing.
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

	public class MyBroacastReceivier extends BroadcastReceiver {

		@Override
		public void onReceive(Context context2, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			}
			String action = intent.getAction();
			if (action.equals("clear")) {
				// Same reset as a tab switch, keeping only the subject, but it reloads through
				// pullListView.loadCurrent rather than getCurrentPapers, so pagingFirstLoad is
				// left as it is.
				Paper paper1 = new Paper();
				paper1.setSubjectid(paper.getSubjectid());
				filtersChoosedList = new ArrayList<Filter>();
				paper = new Paper();
				paper.setSubjectid(paper1.getSubjectid());
				MSApp.getInstance().isConnectNet();

				pullListView.setCurrentPage(1);
				pullListView.loadCurrent();

			}
		}

	}
}
