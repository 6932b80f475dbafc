/*
 * Shows a fixed list of rows and returns the tapped choice to the calling activity with result
 * code 201 before finishing. The "type" extra selects either five grade rows or four identity
 * rows. For grades, the row labels are fixed in filters, while the grade ids come from filterList.
 * That list is first read from the local store in initData, then replaced by the server answer
 * from ApiCaller.getGrades, which also writes each grade back to the store. A tap maps the row to
 * a grade, merging the arts and science rows in the gaokao build, and returns "choosed", "id" and
 * "scienceid" extras. For identities, filterList is built in memory with ids 1 to 4.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.activity.FilterActivity;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.Filter;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import java.util.ArrayList;

public class ListPickerActivityImpl extends BaseActivityImpl {
	public static int GRADE_TYPE = 1;// 年级选择
	public static int IDENTITY_TYPE = 2;// 身份类型（家长1、学生2、老师3、其他4）

	TextView tv_title;
	ListView lv_list;
	ImageView iv_return;
	TextView tv_return;
	Button bt_clear;
	/**
	 * Stays GRADE_TYPE when the intent carries no "type" extra; title then stays null.
	 */
	int type = GRADE_TYPE;
	String title;
	FiltersAdapter adpter;
	/**
	 * Row labels for the grade picker, positions 0 to 4; positions 1 and 2, and 3 and 4, are the
	 * arts and science rows of one grade.
	 */
	String[] filters = { "高一", "高二文", "高二理", "高三文", "高三理" };
	String[] identity = { "家长", "学生", "老师", "其他" };

	/**
	 * Indexed by gradeIndex for grades and directly by row position for identities.
	 */
	ArrayList<Filter> filterList;
	boolean isSendToEmail = false;

	public ListPickerActivityImpl(Context context, View view, Intent intent) {
		super(context, view, intent);

		if (intent != null && intent.getExtras() != null
				&& intent.getExtras().containsKey("type")) {
			type = intent.getExtras().getInt("type");
			title = intent.getExtras().getString("title");
		}
		if (intent.hasExtra("isSendToEmail")) {
			isSendToEmail = true;
		}
		// fromRegister makes loadData hide the return and clear controls, so the user can only
		// leave by picking a row.
		if (intent.hasExtra("fromRegister")) {
			fromRegister = true;
		
		}
		// Runs only after the extras are parsed, because initData and loadData branch on type and
		// fromRegister.
		initialize();
	}

	@Override
	public void initialize() {
		initViews();
		initData();
		loadData();
		if (type == GRADE_TYPE) {
			// The cached grades are already in place from initData; this request refreshes them
			// when its answer arrives.
			ApiCaller.getGrades(filterHandler);
		}
		
	}

	/**
	 * On a non-empty result, it stores each grade locally, replaces filterList and redraws the
	 * list. On a null or empty result, it only shows a toast that tells a missing connection apart
	 * from an empty answer.
	 */
	ApiCaller.ResultHandler<ArrayList<Filter>> filterHandler = new ApiCaller.ResultHandler<ArrayList<Filter>>() {

		@Override
		public void doResult(ArrayList<Filter> result, MyError error) {

			if (result != null && result.size() > 0) {
				// 更新本地数据
				for (int i = 0; i < result.size(); i++) {
					LogicControl.inserOrUpdateFilter(result.get(i));
				}

				// 读取数据
				filterList = result;
				// The row count does not depend on filterList, so this only redraws the rows; the
				// new list matters for the ids returned on the next tap.
				adpter.notifyDataSetChanged();
			}

			else {

				if (!MSApp.getInstance().isConnectNet()) {
					Toast.makeText(context, "网络没有连接", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(context, "没有数据", Toast.LENGTH_SHORT).show();
				}
			}

		}
	};

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void initViews() {
		lv_list = (ListView) findViewById(R.id.lv_list);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Identity rows and the in-memory filterList share the same four entries in the
				// same order, so position indexes the list directly.
				if (type == IDENTITY_TYPE) {
					Intent intent = new Intent(context, FilterActivity.class);
					Filter filter = filterList.get(position);
					intent.putExtra("choosed", filter.getName());
					intent.putExtra("id", filter.getId());
					((Activity) context).setResult(201,
							intent);
					((Activity) context).finish();

					return;

				}

				// In the gaokao build, positions fold onto grades: 0→0, 1 and 2→1, 3 and 4→2. For
				// example, a tap on 高二理 at position 2 reads filterList[1]. Otherwise gradeIndex
				// equals position.
				int gradeIndex = position;
				// 选择年级
				if (Define.PROJECT_TARGET.equals(Define.GAOKAO)) {
					// 文理科的列表项对应同一个年级
					if (position == 1 || position == 2) {
						gradeIndex = 1;
					}
					if (position == 3 || position == 4) {
						gradeIndex = 2;
					}

				}

				// The five rows are fixed, the grades they map to come from the server or the
				// cache: until there are some, a tap has nothing to pick.
				if (gradeIndex >= filterList.size()) {
					return;
				}
				Intent intent = new Intent(context, FilterActivity.class);
				Filter filter = filterList.get(gradeIndex);
				if (filter.getId().equals("11")) {
					// The label comes from filters[position] rather than the grade's name, so the
					// returned text keeps the arts or science split.
					intent.putExtra("choosed", filters[position]);
					// 11是高二的年级ID
					if (position == 1) {
						// 高二文
						intent.putExtra("scienceid", "1");
					} else if (position == 2) {
						// 高二理
						intent.putExtra("scienceid", "2");
					}
					intent.putExtra("id", "11");
				} else if (filter.getId().equals("12")) {
					intent.putExtra("choosed", filters[position]);
					// 12是高三的年级ID
					if (position == 3) {
						// 高三文
						intent.putExtra("scienceid", "1");
					} else if (position == 4) {
						// 高三理
						intent.putExtra("scienceid", "2");
					}
					intent.putExtra("id", "12");
				} else {
					// Any other grade returns its server name and scienceid "0", which marks no
					// arts or science split.
					intent.putExtra("choosed", filter.getName());
					intent.putExtra("scienceid", "0");

					intent.putExtra("id", filter.getId());
				}

				((Activity) context).setResult(201, intent);
				((Activity) context).finish();
			}
		});

		iv_return = (ImageView) findViewById(R.id.iv_return);
		tv_return = (TextView) findViewById(R.id.tv_return);

		bt_clear = (Button) findViewById(R.id.bt_clear);
		bt_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns code 201 with no extras, so the caller gets neither "choosed" nor "id".
				Intent intent = new Intent();
				((Activity) context).setResult(201,
						intent);
				((Activity) context).finish();
			}
		});

		tv_title = (TextView) findViewById(R.id.tv_title);
	}

	@Override
	public void initData() {
		if (type == GRADE_TYPE) {
			filterList = LogicControl
					.getFiltersWithType(Filter.FIELD_NAME_GRADEID);
			if (filterList == null) {
				filterList = new ArrayList<Filter>();
			}

		} else if (type == IDENTITY_TYPE) {
			filterList = new ArrayList<Filter>();

			// 设置数据
			Filter filter1 = new Filter();
			filter1.setName("家长");
			filter1.setId("1");
			filterList.add(filter1);

			Filter filter2 = new Filter();
			filter2.setName("学生");
			filter2.setId("2");
			filterList.add(filter2);

			Filter filter3 = new Filter();
			filter3.setName("老师");
			filter3.setId("3");
			filterList.add(filter3);

			Filter filter4 = new Filter();
			filter4.setName("其他");
			filter4.setId("4");
			filterList.add(filter4);
		}

		// The null check below covers a type that is neither constant, since neither branch above
		// then fills filterList.
		adpter = new FiltersAdapter();
		if (filterList == null) {
			filterList = new ArrayList<Filter>();
		}
	}

	@Override
	public void loadData() {
		// fromRegister is set in the constructor before initialize runs, so it is already final by
		// this point.
		if (fromRegister) {
			iv_return.setVisibility(View.GONE);
			tv_return.setVisibility(View.GONE);
			bt_clear.setVisibility(View.GONE);
		}

		tv_title.setText(title);
		lv_list.setAdapter(adpter);
	}

	class FiltersAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count comes from the label arrays, not from filterList, so rows appear before
			// any grades load; the click handler's size check covers that gap.
			return type == GRADE_TYPE ? filters.length : identity.length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {

			if (view == null) {
				// A recycled row is reused as is. The row is set up again on every call, and
				// setChoosed("") hides the choice text each time.
				view = new FiltersItemView(context);
			}

			if (type == GRADE_TYPE) {
				((FiltersItemView) view).setTitle(filters[position]);
			} else {
				((FiltersItemView) view).setTitle(identity[position]);
			}
			((FiltersItemView) view).setChoosed("");

			return view;
		}

	}

	/**
	 * One list row: a filters_item layout filled to full width, whose title and choice TextViews
	 * are looked up once and then updated by the adapter.
	 */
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

		public void setTitle(String filters) {
			if (filters != null) {
				tv_title.setText(filters);
			}
		}

		public void setChoosed(String choosed) {
			// Null or an empty string hides the choice text with INVISIBLE, so the row keeps its
			// layout space.
			if (choosed != null && !choosed.equals("")) {
				tv_choosed.setText(choosed);
				tv_choosed.setVisibility(View.VISIBLE);
			} else {
				tv_choosed.setVisibility(View.INVISIBLE);
			}
		}

	}

	public boolean fromRegister = false;

}
