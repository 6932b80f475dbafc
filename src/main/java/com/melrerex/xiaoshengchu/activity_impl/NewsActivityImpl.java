/*
 * Drives a news screen made of category tabs, a paged pull-to-refresh list, a search bar and one
 * new-content marker per tab. The constructors call initialize, which wires the views and loads
 * cached categories. When offline it also loads cached news. It then builds the tabs from that
 * cache and asks the server for fresh categories. The replies run in a chain: categoryHandler,
 * then newsUpdateTimeHandler, then getCurrentNews, whose answer lands in newsHandler. Tab clicks,
 * searches, pull-to-refresh and load-more all set the page in pullListView and call
 * getCurrentNews, which reads the shared currentIndex and keywords.
 */
package com.melrerex.xiaoshengchu.activity_impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.activity.ContentActivity;
import com.melrerex.xiaoshengchu.component.PullRefreshListViewUtil;
import com.melrerex.xiaoshengchu.component.PullToRefreshListView;
import com.melrerex.xiaoshengchu.component.SearchBar;
import com.melrerex.xiaoshengchu.component.SegmentView;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.ErrorCode;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logger.Logger;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.Category;
import com.melrerex.xiaoshengchu.model.News;
import com.melrerex.xiaoshengchu.util.DateTools;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsActivityImpl extends BaseActivityImpl {
	TextView tv_title;
	LinearLayout ll_segment_new_container;
	SegmentView segmentView;
	PullRefreshListViewUtil pullListView;
	/**
	 * Holds the same PullToRefreshListView that initViews finds. The click handler uses it to
	 * count header rows.
	 */
	ListView lv_list;

	NewsAdapter newsAdapter;
ProgressDialog dialog;
	ArrayList<Category> categories;
	ArrayList<News> newsList;

	/**
	 * Index of the selected tab, used for both categories and ll_is_new. A tab click sets it, and
	 * getCurrentNews and newsHandler read it.
	 */
	int currentIndex = 0;
	// "new content" markers, one per category tab
	int[] ll_is_new = { R.id.ll_new1, R.id.ll_new2, R.id.ll_new3, R.id.ll_new4 };

	/**
	 * Sent with every list request. Empty means no filter; doSearch sets it and cancelSearch
	 * clears it.
	 */
	String keywords = "";
	
	public NewsActivityImpl(Context context, int view_res, Intent intent) {
		super(context, view_res, intent);
		initialize();
	}

	public NewsActivityImpl(Context context, View contentView, Intent intent) {
		super(context, contentView, intent);
		initialize();
	}

	@Override
	public void initialize() {
		initViews();
		initData();
		loadData();
		// The tabs are first built from cached categories. They are rebuilt when this request
		// returns, which then asks for the update times.
		ApiCaller.getCategories(categoryHandler);
	}

	@Override
	public void initViews() {

		Button bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);  
				// Hides any keyboard the search bar opened before finishing the host. The cast
				// requires context to be an Activity.
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
				((Activity)context).finish();
			}
		});
		tv_title = (TextView) findViewById(R.id.tv_title);
		LinearLayout ll_segment_container = (LinearLayout) findViewById(R.id.ll_segment_container);

		// The cast requires the container's parent to be a FrameLayout. Margins are scaled by
		// Define.DENSITY, so a density of 2.0 gives 20 px on each side.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ll_segment_container.getLayoutParams();
		params.leftMargin = (int) (10 * Define.DENSITY);
		params.rightMargin = (int) (10 * Define.DENSITY);
		params.topMargin = (int) (10 * Define.DENSITY);
		params.bottomMargin = (int) (10 * Define.DENSITY);
		ll_segment_container.setLayoutParams(params);

		segmentView = new SegmentView(context);
		// Each array has four entries, the same count as ll_is_new. The fourth entry reuses the
		// left-hand drawables.
		segmentView.setNormal(new int[] { R.drawable.tab_empty_left_news, R.drawable.tab_empty_mid_news,
				R.drawable.tab_empty_right_news, R.drawable.tab_empty_left_news });
		segmentView.setHigh(new int[] { R.drawable.tab_full_left_news, R.drawable.tab_full_mid_news,
				R.drawable.tab_full_right_news, R.drawable.tab_full_left_news });
		if (Define.PROJECT_TARGET.equals(Define.GAOKAO)) {
			segmentView.setFontNomal(context.getResources().getColor(R.color.news_color2));
		} else {
			segmentView.setFontNomal(context.getResources().getColor(R.color.news_color));
		}
		segmentView.setFonthigh(context.getResources().getColor(R.color.white));
		ll_segment_container.addView(segmentView);
		segmentView.setCallback(new SegmentView.SegmentViewCallback() {

			@Override
			public void onItemClick(int index) {
				// Showing the dialog is posted, so it runs after this handler returns, while the
				// request below has already started. newsHandler dismisses it.
				getContentView().post(new Runnable() {
					
					@Override
					public void run() {
						if (dialog!=null&&!dialog.isShowing()) {
							dialog.show();
						}
					}
				});
				// Going back to page 1 makes newsHandler replace newsList instead of appending to
				// it.
				pullListView.setCurrentPage(1);
				currentIndex = index;
				getCurrentNews();
			}
		});

		ll_segment_new_container = (LinearLayout) findViewById(R.id.ll_segment_new_container);

		pullListView = new PullRefreshListViewUtil(context);
		pullListView.setLoadMore(true);
		PullToRefreshListView lv_list = (PullToRefreshListView) findViewById(R.id.lv_list);
		lv_list.onRefreshComplete();
		lv_list.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// More is loaded only when the list holds at least a full page. With a page size
				// of 10 and 7 items there is no next page.
				if (newsList == null || newsList.size() < pullListView.getPageSize()) {
					return;
				}
				pullListView.loadMore();
			}
		});
		lv_list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				MSApp.getInstance().isConnectNet();
				// A refresh always restarts from page 1. loadCurrent reaches getCurrentNews
				// through the callback set further down.
				pullListView.setCurrentPage(1);
				pullListView.loadCurrent();
			}
		});
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position, long arg3) {
				if (!MSApp.getInstance().isConnectNet()) {
					Toast.makeText(context, "网络没连接", Toast.LENGTH_SHORT).show();
				} else {
					// Position counts the header inflated below. With one header, position 1 is
					// the first news item.
					int index = position - NewsActivityImpl.this.lv_list.getHeaderViewsCount();
					// header and footer rows have no news item
					if (index < 0 || index >= newsList.size()) {
						return;
					}
					Intent intent = new Intent(context, ContentActivity.class);
					News news = newsList.get(index);
					intent.putExtra("news", news);
					// Titles come from the categories the tabs show and share the tab index.
					intent.putExtra("title", categories.get(currentIndex).getCatname());
					context.startActivity(intent);
				}

			}
		});
		pullListView.setListView(lv_list);
		this.lv_list = lv_list;
		// The header view is added before the adapter is set in loadData.
		View headerView = LayoutInflater.from(context).inflate(R.layout.paper_list_header, null);
		lv_list.addHeaderView(headerView);

		SearchBar searchbar = (SearchBar) findViewById(R.id.sb_search);
		searchbar.setCallBack(new SearchBar.SearchBarCallback() {

			@Override
			public void beginSearch() {
				Logger.getLogger().d("beginSearch ");
			}

			@Override
			public void cancelSearch() {
				Logger.getLogger().d("cancelSearch ");
				// Clears the filter and reloads page 1 of the current tab, without the progress
				// dialog.
				keywords = "";
				pullListView.setCurrentPage(1);
				getCurrentNews();
			}

			@Override
			public void doSearch(final String keyword) {
				if (!keyword.equals("")) {
					// The keyword is stored only when the posted runnable runs, so a search starts
					// after this call returns.
					getContentView().post(new Runnable() {
						
						@Override
						public void run() {
							if (dialog!=null&&!dialog.isShowing()) {
								dialog.show();
							}
							keywords = keyword;
							pullListView.setCurrentPage(1);
							getCurrentNews();
						}
					});

				} else {
					Toast.makeText(context, "关键字不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
		pullListView.setPullRefreshListViewUtilCallback(new PullRefreshListViewUtil.PullRefreshListViewUtilCallback() {
			
			@Override
			public void execute(int currentpage, int pagesize, boolean refresh) {
				getCurrentNews();
			}
		});
		// Until this runs dialog is null, which is why every show and dismiss checks for null
		// first.
		initProgressDialog();
	}

	/**
	 * When no category exists at currentIndex, the refresh just ends with no more pages, and a
	 * toast appears only when offline. Otherwise it requests the current page of the selected
	 * category, filtered by keywords.
	 */
	void getCurrentNews() {
		if(categories==null || currentIndex >= categories.size()) {
			if(!MSApp.getInstance().isConnectNet()) {
				if (!MSApp.getInstance().isConnectNet()) {
					Toast.makeText(context, "网络没连接", Toast.LENGTH_SHORT).show();
				}
				pullListView.onRefreshComplete(false);
			} else {
				pullListView.onRefreshComplete(false);
			}
		} else {
			Category category = categories.get(currentIndex);
			ApiCaller.getNewsList(category.getCatid(), keywords, pullListView.getCurrentPage(), pullListView.getPageSize(), newsHandler);
		}
	}
	
	private void initProgressDialog() {
		dialog=new ProgressDialog(context);
		dialog.setMessage("加载中...");
		dialog.setIndeterminate(true);
		// Cancelable, so the back key can close the dialog before the reply arrives.
		dialog.setCancelable(true);
	}

	@Override
	public void initData() {

		newsAdapter = new NewsAdapter();
		// Categories cached by LogicControl; the result may be null.
		categories = LogicControl.getCategorys();
		if(categories==null) {
			categories = new ArrayList<Category>();
		}
		// offline: show cached news of the first category
		if (categories!=null && categories.size() > 0) {
			// Cached news is read only when offline. When online the list starts empty and waits
			// for newsHandler.
			if(!MSApp.getInstance().isConnectNet()) {
				newsList = LogicControl.getNewsWithCatId(categories.get(0).getCatid());
			}
		} 
		if(newsList==null) {
			newsList = new ArrayList<News>();
		}
	}

	@Override
	public void loadData() {

		if (Define.PROJECT_TARGET.equals(Define.XIAOSHENGCHU)) {
			tv_title.setText("学生帮");
		} else if (Define.PROJECT_TARGET.equals(Define.ZHONGKAO)) {
			tv_title.setText("学生帮");
		} else if (Define.PROJECT_TARGET.equals(Define.GAOKAO)) {
			tv_title.setText("学生帮");
		}
		// Markers for existing tabs start INVISIBLE, which keeps their space, and markers past the
		// last tab are GONE. With two categories, ll_new3 and ll_new4 are removed from the layout.
		if (categories.size() > 0) {
			String[] texts = new String[categories.size()];
			for (int i = 0; i < categories.size(); i++) {
				Category category = categories.get(i);
				texts[i] = category.getCatname();
			}
			for (int i = 0; i < ll_is_new.length; i++) {
				View view = findViewById(ll_is_new[i]);
				if (i < categories.size()) {
					view.setVisibility(View.INVISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
			segmentView.setData(texts);
			// The marker row gets the same width as the tab strip.
			ll_segment_new_container.getLayoutParams().width = segmentView.getMyWidth();
		} else {
			// With no cached categories the marker row is hidden until categoryHandler shows it
			// again.
			ll_segment_new_container.setVisibility(View.GONE);
		}
		// Set after initData, so newsList is never null when the adapter first counts rows.
		lv_list.setAdapter(newsAdapter);
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	/**
	 * Tab labels taken from the latest categories reply.
	 */
	private String[] news_titles;

	ApiCaller.ResultHandler<ArrayList<Category>> categoryHandler = new ApiCaller.ResultHandler<ArrayList<Category>>() {

		@Override
		public void doResult(ArrayList<Category> result, MyError error) {
			// Each fresh category takes the stored update time of the cached category at the same
			// position before it is saved. Matching is by position, not catid, so if the server
			// order differs a tab gets another category's time.
			if (result != null && result.size() > 0) {
				news_titles = new String[result.size()];
				for (int i = 0; i < result.size(); i++) {
					Category category = result.get(i);
					if(i < categories.size()) {
						category.setUpdatetime(categories.get(i).getUpdatetime());
					}
					LogicControl.inserOrUpdateCategroy(result.get(i));
					news_titles[i] = result.get(i).getCatname();
				}
				// Replaced only after the loop, because the loop still reads the old cached list.
				categories = result;
				for (int i = 0; i < ll_is_new.length; i++) {
					View view = findViewById(ll_is_new[i]);
					if (i < categories.size()) {
						view.setVisibility(View.INVISIBLE);
					} else {
						view.setVisibility(View.GONE);
					}
				}
				segmentView.setData(news_titles);
				ll_segment_new_container.getLayoutParams().width = segmentView.getMyWidth();
				ll_segment_new_container.setVisibility(View.VISIBLE);
				// Requested after categories is replaced, since newsUpdateTimeHandler matches
				// server times against it.
				ApiCaller.getAllNewsUpdateTime(newsUpdateTimeHandler);
			} else {
				// A failed or empty reply leaves the cached tabs in place.
				if (!MSApp.getInstance().isConnectNet()) {
					Toast.makeText(context, "网络没有连接", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, "没有数据", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * Success here is signalled by a non-null error whose code is OK, not by a null error. Server
	 * times are matched to tabs by list position. Each stored updatetime must be a decimal string,
	 * or Long.parseLong throws. The current list is loaded after, also when the request fails.
	 */
	ApiCaller.ResultHandler<ArrayList<HashMap<String, String>>> newsUpdateTimeHandler = new ApiCaller.ResultHandler<ArrayList<HashMap<String, String>>>() {

		@Override
		public void doResult(ArrayList<HashMap<String, String>> result, MyError error) {
			if (error != null && error.getErrorCode().equals(ErrorCode.OK)) {
				for (int i = 0; i < result.size(); i++) {
					HashMap<String, String> map = result.get(i);
					if (categories != null && i < categories.size()) {
						Category category = categories.get(i);
						long old = Long.parseLong(category.getUpdatetime());
						long timestamp = Long.parseLong(map.get("updatetime"));
						// With a stored time of 1000 and a server time of 1200 the marker shows.
						// The stored time then becomes 1200, so the same server time later hides
						// the marker.
						if (old < timestamp) {
							updateAtIndex(i, true);
						} else {
							updateAtIndex(i, false);
						}
						category.setUpdatetime(map.get("updatetime"));
						LogicControl.updateCategory(category);
					}
				}
			}
			getCurrentNews();
		}
	};

	ApiCaller.ResultHandler<ArrayList<News>> newsHandler = new ApiCaller.ResultHandler<ArrayList<News>>() {

		@Override
		public void doResult(ArrayList<News> result, MyError error) {
			if (result != null && result.size() > 0) {
				// Every returned item is cached, even when it belongs to another tab.
				for (int i = 0; i < result.size(); i++) {
					LogicControl.inserOrUpdateNews(result.get(i), false);
				}
				// A reply for a tab left before it came is stored only.
				if (!result.get(0).getCatid().equals(categories.get(currentIndex).getCatid())) {
					return;
				}
				// On page 1 the first item's inputtime is compared with the category's stored
				// time. With stored 1200 and item 1300 the marker shows and 1200 is kept.
				// Otherwise the item time is stored and the marker is hidden, so stored 1300 with
				// item 1250 becomes 1250.
				if (pullListView.getCurrentPage() == 1) {
					String updateTime = result.get(0).getInputtime();
					long newsTime = Long.parseLong(updateTime);
					Category category = categories.get(currentIndex);
					long localTimestamp = Long.parseLong(category.getUpdatetime());
					if (newsTime > localTimestamp) {
						updateAtIndex(currentIndex, true);
					} else {
						category.setUpdatetime(newsTime + "");
						LogicControl.updateCategory(category);
						updateAtIndex(currentIndex, false);
					}
					newsList = result;
				} else {
					newsList.addAll(result);
				}
				// More pages are turned off only when page 1 comes back short. With a page size of
				// 10, page 1 returning 6 passes false, but page 2 returning 6 passes true.
				if (result.size() < pullListView.getPageSize() && pullListView.getCurrentPage() == 1) {
					pullListView.onRefreshComplete(false);
				} else {
					pullListView.onRefreshComplete(true);
				}
				newsAdapter.notifyDataSetChanged();
				
			} else {
				// An empty reply when online empties the list only on page 1. This is how a search
				// with no hits shows an empty list.
				if(!MSApp.getInstance().isConnectNet()) {
					Toast.makeText(context, "网络没连接", Toast.LENGTH_SHORT).show();
					pullListView.onRefreshComplete(false);
				} else if(pullListView.getCurrentPage() == 1) {
					newsList = new ArrayList<News>();
					pullListView.onRefreshComplete(false);
					newsAdapter.notifyDataSetChanged();
				} else {
					pullListView.onRefreshComplete(false);
				}
			}
			// The dialog closes 300 ms after a handled reply. A stale-tab reply returns earlier
			// and leaves the dialog to the current tab's reply.
			getContentView().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (dialog!=null&&dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}, 300);
		}
	};

	/**
	 * The parameter is a tab index, separate from the field of the same name. Indices beyond the
	 * four markers are ignored. INVISIBLE hides a marker but keeps its space.
	 */
	public void updateAtIndex(int currentIndex, boolean hasnew) {
		if (ll_is_new.length > currentIndex) {
			View view = findViewById(ll_is_new[currentIndex]);
			if (hasnew) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Reads newsList directly, so swapping or extending that list and calling notifyDataSetChanged
	 * updates the rows. getItem and getItemId return placeholders, so callers index newsList
	 * instead.
	 */
	class NewsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return newsList.size();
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
			View view = convertView;
			if (view == null) {
				// A new row is built only when there is nothing to recycle. Recycled rows are
				// refilled by setNews, and the cast relies on every row being a NewsItemView.
				view = new NewsItemView(context);
			}
			News news = newsList.get(position);
			((NewsItemView) view).setNews(news);
			return view;
		}

	}

	class NewsItemView extends LinearLayout {

		TextView tv_title;
		TextView tv_content;
		TextView tv_time;
		ImageView iv_top;

		public NewsItemView(Context context) {
			super(context);
			View view = LayoutInflater.from(context).inflate(R.layout.news_item, null);
			// The inflated layout is wrapped full width, and the findViewById calls below search
			// inside it.
			super.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			tv_title = (TextView) findViewById(R.id.tv_title);
			if (Define.PROJECT_TARGET.equals(Define.GAOKAO)) {
				tv_title.setTextColor(context.getResources().getColor(R.color.news_color3));
			}
			tv_content = (TextView) findViewById(R.id.tv_content);
			tv_time = (TextView) findViewById(R.id.tv_time);
			iv_top = (ImageView) findViewById(R.id.iv_top);
		}

		public void setNews(News news) {
			if (news != null) {
				tv_title.setText(news.getTitle());
				tv_content.setText(news.getDescription());
				setTime(news.getInputtime());
				// A top flag of "1" shows the pin icon. Any other value removes the icon from the
				// layout, and the flag must not be null.
				if (news.getIs_top().equals("1")) {
					iv_top.setVisibility(View.VISIBLE);
				} else {
					iv_top.setVisibility(View.GONE);
				}
			}
		}

		// timeText is a unix timestamp in seconds
		public void setTime(String timeText) {
			String text = timeText;
			if (timeText != null && !timeText.equals("")) {
				try {
					// Seconds become milliseconds, so "1500000000" becomes 1500000000000. Today
					// shows as 今天, yesterday as 昨天, and anything else as yyyy-MM-dd. Text that
					// fails to parse, or is empty or null, is shown unchanged.
					long time = Long.parseLong(timeText);
					time = time * 1000;
					text = DateTools.timestampToStr(time, "yyyy-MM-dd");
					boolean isToday = DateTools.isToday(time);
					if (isToday) {
						text = "今天";
					} else if (DateTools.isNDaysAgo(time, 1)) {
						text = "昨天";
					}
				} catch (Exception e) {

				}
			}
			tv_time.setText(text);
		}
	}

}
