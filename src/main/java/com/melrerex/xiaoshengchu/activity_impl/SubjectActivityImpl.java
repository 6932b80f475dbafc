/*
 * Drives a screen that lists eight fixed topic names from texts in a ListView, colouring two
 * exam-tip rows red, and opens ChapterActivity with the tapped topic's text as the "title" extra.
 * Both constructors hand the view to the base class and then call initialize, which wires the back
 * button, the header text and the list. The adapter field is already set by then, because field
 * initializers run before the constructor body continues.
 */
package com.melrerex.xiaoshengchu.activity_impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.activity.ChapterActivity;

public class SubjectActivityImpl extends BaseActivityImpl {

	ListView lv_list;
	TextView tv_title;


	/**
	 * Row order here is the list order: the adapter draws row i from texts[i], the click handler
	 * reads texts[pos], and the red rows are fixed at indices 3 and 7.
	 */
	String[] texts={"挚爱亲情","浓浓师恩","四季景色","期中考试考前提示","生命感悟","自然奥秘","名著魅力","期末考试考前提示"} ;

	public SubjectActivityImpl(Context context, int view_res, Intent intent) {
		super(context, view_res, intent);
		initialize();
	}

	public SubjectActivityImpl(Context context, View view, Intent intent) {
		super(context, view, intent);
		initialize();
	}

	public void initialize() {
		initViews();
	}


	public void onStart() {

	}

	public void onStop() {

	}

	public void initData() {

	}

	public void loadData() {

	}

	public void initViews() {
		Button bt_back=(Button)this.findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
				// Closes any open soft keyboard against this screen's window before the hosting
				// Activity finishes.
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
				((Activity) context).finish();

			}
		});
		TextView tv_title=(TextView)this.findViewById(R.id.tv_title);
		Intent mIntent = getIntent();
		String title = mIntent.getStringExtra("title");
		String id = mIntent.getStringExtra("id");
		System.out.println("id=" + title);
		// The header shows the "id" extra; concatenating with an empty string turns a missing
		// extra into the text "null".
		tv_title.setText(id+"");
		
		
		lv_list=(ListView)this.findViewById(R.id.lv_list);
		lv_list.setAdapter(mExamAdapter);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
			// pos indexes texts directly because getItem returns null; for example, tapping the
			// third row sends texts[2] as the "title" extra.
			String selectStr = texts[pos];
			Toast.makeText(context, selectStr, Toast.LENGTH_SHORT).show();
				
				Intent intent = new Intent(context, ChapterActivity.class);
				intent.putExtra("title", selectStr);
				context.startActivity(intent);
				
			}
		});
	}
	
	
	
	private BaseAdapter mExamAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return texts.length;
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
		public View getView(final int position, View v, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows keep their ViewHolder in the tag, so the layout is only inflated and
			// searched when no view is passed in.
			if (v == null) {
				holder = new ViewHolder();
				v = View.inflate(context, R.layout.exam_item_min, null);
				holder.exam_subject_text=(TextView)v.findViewById(R.id.exam_subject_text);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			// 考前提示项显示为红色
			if (position == 3||position==7) {
				holder.exam_subject_text.setTextColor(Color.RED);
			} else {
				// A reused row that showed a tip turns black again.
				holder.exam_subject_text.setTextColor(Color.BLACK);
			}
			// The text is set on every call, whether the row is new or recycled.
			holder.exam_subject_text.setText(texts[position]);
			if(texts[position].contains("挚爱亲情")){
				System.out.println("this设置了多少次颜色呢?角标BLACK分别为："+position);
			     holder.exam_subject_text.setTextColor(Color.BLACK);
			}
			return v;
		}

		class ViewHolder {
			public TextView exam_subject_text;
		}

	};


}
