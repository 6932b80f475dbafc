package com.melrerex.xiaoshengchu.component;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.model.Filter;

import java.util.ArrayList;

/**
 * Dropdown list of Filter names, 290 dp wide and as tall as its content.
 */
public class ListViewPopup {

	Context context;

	private View popView;
	private ListView listView;
	private PopupWindow popupWindow;

	private MyAdapter listViewAdapter;

	private ArrayList<Filter> titles;

	public ListViewPopup(Context context) {
		this.context = context;

		// Order matters: initViews creates listView, initData creates the adapter, and only then
		// can the adapter be set.
		initViews();
		initData();
		listView.setAdapter(listViewAdapter);
	}

	public ListViewPopupCallback getCallback() {
		return callback;
	}

	public void setCallback(ListViewPopupCallback callback) {
		this.callback = callback;
	}

	ListViewPopupCallback callback;

	public interface ListViewPopupCallback {
		void onItemClick(int position);

		void onDismissListener();
	}

	public void initData() {
		titles = new ArrayList<Filter>();

		listViewAdapter = new MyAdapter();

	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		popView = LayoutInflater.from(context).inflate(
				R.layout.popup_listview, null);
		listView = (ListView) popView.findViewById(R.id.lv_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Dismissing first runs the dismiss listener, so onDismissListener reaches the
				// callback before onItemClick.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				if (callback != null) {
					callback.onItemClick(position);
				}

			}
		});
		popupWindow = new PopupWindow(popView,
				(int) (290 * Define.DENSITY), ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is needed for outside touches to dismiss the popup
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Outside touches and, with focus, the back key dismiss the popup.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (callback != null) {
					callback.onDismissListener();
				}
			}
		});
	}

	public void showAsDropDown(View parentView, int x, int y) {
		popupWindow.showAsDropDown(parentView, x, y);
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return titles.size();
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
			// A row view is built only when the list has none to recycle, and every row is then
			// refilled from titles.
			if (convertView == null) {
				convertView = new PopViewItemView(context);
			}
			Filter filter = titles.get(position);
			((PopViewItemView) convertView).setFilter(filter);

			return convertView;
		}

	}

	public ArrayList<Filter> getTitles() {
		return titles;
	}

	public void setTitles(ArrayList<Filter> titles) {
		// The list is kept by reference, and null becomes an empty list so getCount never sees
		// null.
		this.titles = titles;
		if (titles == null) {
			this.titles = new ArrayList<Filter>();
		}
		listViewAdapter.notifyDataSetChanged();
	}

	private class PopViewItemView extends LinearLayout {

		private TextView textView;

		public PopViewItemView(Context context) {
			super(context);
			addView(LayoutInflater.from(context).inflate(
					R.layout.popup_listview_item, null), new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			textView = (TextView) findViewById(R.id.tv_title);
		}

		public void setFilter(Filter filter) {
			textView.setText(filter.getName());
			// The tag holds the filter id next to the shown name.
			textView.setTag(filter.getId());
		}
	}
}
