/*
 * Tracks paging for a list whose rows come from a caller-supplied loader. setListView attaches a
 * tappable footer, and loadCurrent, loadMore, loadback and footer taps ask the
 * PullRefreshListViewUtilCallback for a page. The caller must answer each request with
 * onRefreshComplete. The loadingMore flag lets one request run at a time; onRefreshComplete clears
 * it, steps a failed next page back, and switches the footer between its loading and failed rows.
 * setListView must run before onRefreshComplete or refreshLoadMore, since both use the footer it
 * creates.
 */
package com.melrerex.xiaoshengchu.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;

public class PullRefreshListViewUtil
{
	/**
	 * Pages are numbered from 1. Only loadMore, loadback, the footer click, setCurrentPage and a
	 * next page that did not load change this value.
	 */
	int					currentPage	= 1;
	/**
	 * Set when a request is sent and cleared by onRefreshComplete (or setLoadMore); while it is
	 * true, every load call and footer tap does nothing.
	 */
	boolean				loadingMore;
	/** Whether the request in flight asks for the next page (loadMore or the footer). */
	boolean				loadingNext;
	Context				context;
	PullRefreshListViewUtilCallback callback;
	View				homeBottom;
	ListView			lv_list;
	/**
	 * Rows per page, passed unchanged to every callback request.
	 */
	int currentPageSize=10;
	/**
	 * When true the footer is still inflated, so onRefreshComplete can update it, but it is never
	 * added to the list.
	 */
	boolean noloadmore;
	
	public PullRefreshListViewUtil(Context context)
	{
		this.context = context;
		noloadmore = false;
		initialize();
	}
	public PullRefreshListViewUtil(Context context,boolean noloadmore)
	{
		this.context = context;
		this.noloadmore = noloadmore;
		initialize();
	}
	
	
	public void setListView(ListView lv)
	{
		this.lv_list = lv;
		
		lv_list.setDivider(null);
		lv_list.setSelector(R.color.transparent);
		
		homeBottom = LayoutInflater.from(context).inflate(R.layout.home_bottom, null);
		homeBottom.setTag("homeBottom");
		homeBottom.setVisibility(View.VISIBLE);
		
		if(!noloadmore){
			lv_list.addFooterView(homeBottom);
		}
		
		// A footer tap asks for the next page exactly as loadMore does, so a failed tap is stepped
		// back the same way.
		homeBottom.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if (loadingMore == false)
				{
					currentPage++;
					loadingNext = true;
					loadingMore = true;
					if (callback != null)
					{
						callback.execute(getCurrentPage(), getPageSize(),false);
					}
				}
				
			}
		});
		
	}
	
	public void initialize()
	{
	}
	
	/**
	 * Asks again for the current page with clear set to true, so the callback replaces the rows
	 * instead of appending them.
	 */
	public void loadCurrent()
	{
		
		if (loadingMore == false)
		{
			loadingMore = true;
			if (callback != null)
			{
				callback.execute(getCurrentPage(), getPageSize(),true);
			}
		}
	}
	
	public void loadMore()
	{
		
		if (loadingMore == false)
		{
			currentPage++;
			loadingNext = true;
			loadingMore = true;
			if (callback != null)
			{
				callback.execute(getCurrentPage(), getPageSize(),false);
			}
		}
	}
	
	/**
	 * Steps back one page but not below 1, so on page 1 it reloads page 1; loadingNext stays
	 * false, so a failure here leaves the page number as it is.
	 */
	public void loadback()
	{
		if (loadingMore == false)
		{
			currentPage--;
			if(currentPage<1)
				currentPage = 1;
			loadingMore = true;
			if (callback != null)
			{
				callback.execute(getCurrentPage(), getPageSize(),false);
			}
			
		}
	}
	
	/**
	 * 完成加载更多的 成功，失败操作
	 */
	public void onRefreshComplete(boolean actionSuccess)
	{
		// A next page that failed or came back empty was not loaded: the next try asks for it
		// again.
		if (!actionSuccess && loadingNext && currentPage > 1)
		{
			// Example: on page 3, loadMore asks for page 4; if that fails, this puts the page back
			// to 3.
			currentPage--;
		}
		loadingNext = false;
		if (actionSuccess)
		{
			
			refreshLoadMore(true);
			homeBottom.setVisibility(View.VISIBLE);
		}
		else
		{
			// Both branches keep the footer visible; refreshLoadMore chooses the failure text from
			// the connection state.
			if (!MSApp.getInstance().isConnectNet())
			{
				homeBottom.setVisibility(View.VISIBLE);
				refreshLoadMore(false);
			}
			else
			{
				refreshLoadMore(false);
				
				homeBottom.setVisibility(View.VISIBLE);
			}
		}
		
		loadingMore = false;
		// A pull-to-refresh list also has its pull header closed here.
		if(lv_list instanceof PullToRefreshListView)
			((PullToRefreshListView)lv_list).onRefreshComplete();
	}
	
	public void setLoadMore(boolean loadmore)
	{
		this.loadingMore = loadmore;
	}
	
	public void setPageSize(int currentPagesize)
	{
		this.currentPageSize = currentPagesize;
	}
	
	public int getPageSize()
	{
		return currentPageSize;
	}
	
	public void setCurrentPage(int currentPage)
	{
		this.currentPage = currentPage;
	}
	
	public int getCurrentPage()
	{
		return currentPage;
	}
	
	public ListView getListView()
	{
		return lv_list;
	}
	
	/**
	 * Shows the loading row when more can load; otherwise it shows the failure row, whose text
	 * says the network is not connected when offline and that there is no more data when online,
	 * each inviting a tap to retry.
	 */
	public void refreshLoadMore(boolean canLoadMore)
	{
		if (canLoadMore)
		{
			View loading = homeBottom.findViewById(R.id.ll_loading);
			View loading_fail = homeBottom.findViewById(R.id.ll_loading_fail);
			loading.setVisibility(View.VISIBLE);
			loading_fail.setVisibility(View.GONE);
		}
		else
		{
			View loading = homeBottom.findViewById(R.id.ll_loading);
			View loading_fail = homeBottom.findViewById(R.id.ll_loading_fail);
			TextView tv_fail = (TextView) homeBottom.findViewById(R.id.tv_fail);
			if (!MSApp.getInstance().isConnectNet())
				tv_fail.setText("网络没有连接,点击重试");
			else
				tv_fail.setText("没有更多数据,点击重试");
			loading.setVisibility(View.GONE);
			loading_fail.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * clear is true only for loadCurrent; paging and footer requests pass false, asking the
	 * receiver to append.
	 */
	public interface PullRefreshListViewUtilCallback
	{
		public void execute(int currentpage, int currentPagesize,boolean clear);
	}
	
	public void setPullRefreshListViewUtilCallback(PullRefreshListViewUtilCallback callback)
	{
		this.callback = callback;
	}
	
}
