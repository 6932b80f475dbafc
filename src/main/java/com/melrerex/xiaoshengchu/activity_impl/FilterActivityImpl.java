/*
 * Lists the options of one Filters group, passed in the "filters" extra, and returns the tapped
 * Filter to the caller. A tap puts that Filter under "choosed" with result code 201 and finishes.
 * Cancel finishes without setting a result. initData turns a missing group or a null option list
 * into an empty list, so the adapter and the click handler can index filtersList without null
 * checks.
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

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.model.Filter;
import com.melrerex.xiaoshengchu.model.Filters;

import java.util.ArrayList;

public class FilterActivityImpl extends BaseActivityImpl {

	ListView lv_list;
	TextView tv_title;
	
	Filters filters;
	ArrayList<Filter> filtersList;
	FilterAdapter adpter;

	public FilterActivityImpl(Context context, View contentView, Intent intent) {
		super(context, contentView, intent);

		// The extra is read before initialize runs, because initData and loadData both depend on
		// filters.
		if (intent != null && intent.getExtras().containsKey("filters")) {
			filters = (Filters) intent.getSerializableExtra("filters");
		}

		initialize();
	}

	@Override
	public void initialize() {
		initViews();
		initData();
		loadData();

	}

	@Override
	public void initViews() {

		lv_list = (ListView) findViewById(R.id.lv_list);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The position indexes filtersList directly; the adapter's getItem and getItemId
				// are not used here.
				Filter filter = filtersList.get(position);
				
				Intent intent = new Intent();
				intent.putExtra("choosed", filter);
				((Activity) context).setResult(201, intent);

				((Activity) context).finish();
				
			}
		});
		tv_title = (TextView) findViewById(R.id.tv_title);
		Button bt_cancle = (Button) findViewById(R.id.bt_cancle);
		bt_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				((Activity) context).finish();

			}
		});
	}

	@Override
	public void initData() {
		adpter = new FilterAdapter();
		
		if (filters != null) {
			filtersList = filters.getFilters();

		} 
		
		if(filtersList == null) {
			filtersList = new ArrayList<Filter>();

		}

	}

	@Override
	public void loadData() {

		// When no group was passed, the title keeps whatever the layout sets.
		lv_list.setAdapter(adpter);
		if (filters != null) {
			tv_title.setText(filters.getName());

		}

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

		
	}

	/**
	 * Creates a FilterItemView only when the list supplies no convertView, then rebinds that row
	 * to the filter at the given position.
	 */
	class FilterAdapter extends BaseAdapter {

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
				v = new FilterItemView(context);

			}

			Filter filter = filtersList.get(position);
			((FilterItemView) v).setFilter(filter);
			return v;
		}

	}

	/**
	 * Row view that inflates filters_item and fills only its title; the layout's other views are
	 * left as inflated.
	 */
	class FilterItemView extends LinearLayout {

		TextView tv_title;
		
		public FilterItemView(Context context) {
			super(context);

			View view = LayoutInflater.from(context).inflate(
					R.layout.filters_item, null);
			addView(view, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			tv_title = (TextView) findViewById(R.id.tv_title);
			
		}
		
		public void setFilter(Filter filters) {
			// A null filter leaves the row's previous title in place, which matters when the view
			// is recycled.
			if (filters == null) {
				return;
				
			}
			tv_title.setText(filters.getName());

		}

	}

}
