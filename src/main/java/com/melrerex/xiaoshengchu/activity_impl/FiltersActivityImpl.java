/*
 * Shows the filter groups for one typeid and lets the user pick one option per group before
 * returning the picks. The group list comes from ApiCaller.getPaperListFilters, whose handler
 * caches each group through LogicControl and replaces filtersList; when offline, initData first
 * fills the list from that cache. Tapping a group opens FilterActivity with request code 101, and
 * onActivityResult merges the returned "choosed" option into filtersChoosedList. The adapter reads
 * filtersChoosedList to show the picked name beside each group, and OK returns that list with
 * result code 201.
 */
package com.melrerex.xiaoshengchu.activity_impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.activity.FilterActivity;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.Filter;
import com.melrerex.xiaoshengchu.model.Filters;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import java.util.ArrayList;

public class FiltersActivityImpl extends BaseActivityImpl {

	ListView lv_list;
	ArrayList<Filters> filtersList;
	ArrayList<Filter> filtersChoosedList;
	FiltersAdapter adpter;
	/**
	 * Used when the intent carries no "typeid" extra.
	 */
	String typeid = "1";

	public FiltersActivityImpl(Context context, View contentView, Intent intent) {
		super(context, contentView, intent);

		if (intent != null && intent.getExtras().containsKey("typeid")) {
			typeid =intent.getExtras().getString("typeid");
			
		}
		
		if (intent != null && intent.getExtras().containsKey("filters")) {
			// The caller's earlier picks, so reopening this screen shows them already chosen.
			filtersChoosedList = (ArrayList<Filter>) intent.getSerializableExtra("filters");
		}
		
		initialize();
	}

	@Override
	public void initialize() {
		initViews();
		initData();
		loadData();

		// The request is sent after loadData has attached the adapter, so the handler's
		// notifyDataSetChanged refreshes a list that is already on screen.
		ApiCaller.getPaperListFilters(typeid, filtersHandler);
	}

	@Override
	public void initViews() {

		lv_list = (ListView) findViewById(R.id.lv_list);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(context, FilterActivity.class);
				Filters filters = filtersList.get(position);
				intent.putExtra("filters", filters);
				((Activity) context).startActivityForResult(intent, 101);

			}
		});

		Button bt_clear = (Button) findViewById(R.id.bt_clear);
		bt_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing empties the pick list in place, redraws the rows so every label hides,
				// and sends a "clear" broadcast.
				if (filtersChoosedList != null) {
					filtersChoosedList.clear();
					adpter.notifyDataSetChanged();
					context.sendBroadcast(new Intent("clear"));

				}

			}
		});

		Button bt_ok = (Button) findViewById(R.id.bt_ok);
		bt_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();

				// An empty pick list returns an intent with no "filters" extra, still under code
				// 201.
				if (filtersChoosedList != null && filtersChoosedList.size() > 0) {
					intent.putExtra("filters", filtersChoosedList);

				}

				((Activity) context).setResult(201, intent);
				((Activity) context).finish();
			}
		});
	}

	@Override
	public void initData() {
		adpter = new FiltersAdapter();

		// When online, the list stays empty until filtersHandler delivers fresh data.
		if (!MSApp.getInstance().isConnectNet()) {
			filtersList = LogicControl.getFilterss();

		}

		if (filtersList == null) {
			filtersList = new ArrayList<Filters>();

		}

		if (filtersChoosedList == null) {
			filtersChoosedList = new ArrayList<Filter>();

		}
	}

	@Override
	public void loadData() {

		lv_list.setAdapter(adpter);

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	ApiCaller.ResultHandler<ArrayList<Filters>> filtersHandler = new ApiCaller.ResultHandler<ArrayList<Filters>>() {

		@Override
		public void doResult(ArrayList<Filters> result, MyError error) {

			// A null or empty result leaves the current list unchanged and only shows a toast,
			// whose message depends on the network state.
			if (result != null && result.size() > 0) {
				for (int i = 0; i < result.size(); i++) {
					LogicControl.inserOrUpdateFilters(result.get(i));

				}

				filtersList = result;
				adpter.notifyDataSetChanged();

			} else {

				if (!MSApp.getInstance().isConnectNet()) {
					Toast.makeText(context, "网络没有连接", Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(context, "没有数据", Toast.LENGTH_SHORT).show();

				}
			}
		}

	};

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only results from request 101 that carry a "choosed" option are merged.
		if (requestCode == 101
				&& data != null
				&& data.getExtras() != null
				&& data.getExtras().containsKey("choosed")) {

			Filter filter = (Filter) data.getSerializableExtra("choosed");

			if (filtersChoosedList == null) {
				filtersChoosedList = new ArrayList<Filter>();

			}

			// A new pick replaces the earlier pick from the same group, matched by parent id; for
			// example, choosing option B in a group where option A was picked removes A and then
			// appends B.
			for (int i = 0; i < filtersChoosedList.size(); i++) {

				if (filtersChoosedList.get(i).getParentid()
						.equals(filter.getParentid())) {

					filtersChoosedList.remove(i);
					i--;
					i = i < 0 ? 0 : i;

				}
			}

			filtersChoosedList.add(filter);
			adpter.notifyDataSetChanged();

		}

	}

	class FiltersAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return filtersList.size();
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

			View v = convertView;

			if (v == null) {
				v = new FiltersItemView(context);

			}

			// Binds the group title, then clears the picked label, because the row may be recycled
			// from another group.
			Filters filters = filtersList.get(position);
			((FiltersItemView) v).setFilters(filters);

			((FiltersItemView) v).setChoosed("");

			// Picks are matched to this group by comparing each Filter's parent id with the
			// group's field; if several match, the last one in the list is shown.
			for (int i = 0; i < filtersChoosedList.size(); i++) {
				Filter ft = filtersChoosedList.get(i);
				if (ft.getParentid().equals(filters.getField())) {

					((FiltersItemView) v).setChoosed(ft.getName());

				}

			}

			return v;
		}

	}

	class FiltersItemView extends LinearLayout {

		TextView tv_title;
		TextView tv_choosed;

		public FiltersItemView(Context context) {
			super(context);

			View view = LayoutInflater.from(context).inflate(
					R.layout.filters_item, null);
			addView(view, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			tv_title = (TextView) findViewById(R.id.tv_title);
			tv_choosed = (TextView) findViewById(R.id.tv_choosed);

		}

		public void setFilters(Filters filters) {
			if (filters == null) {
				return;

			}
			tv_title.setText(filters.getName());

		}

		public void setChoosed(String choosed) {

			// Null or empty text hides the label with INVISIBLE, so it keeps its space in the row
			// layout.
			if (choosed == null || choosed.equals("")) {
				tv_choosed.setVisibility(View.INVISIBLE);
				return;
				
			}
			
			tv_choosed.setText(choosed);
			tv_choosed.setVisibility(View.VISIBLE);

		}

	}
}
