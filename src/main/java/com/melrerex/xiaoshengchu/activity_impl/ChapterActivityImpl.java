/*
 * Lists four fixed exam entries under the title of the unit passed in the intent, and opens
 * ExamContentActivity for the first two. Both constructors call initialize, which only runs
 * initViews; the other hooks are empty. The list labels, the adapter count and the click handling
 * all index the same texts array.
 */
package com.melrerex.xiaoshengchu.activity_impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.melrerex.xiaoshengchu.activity.ExamContentActivity;
import com.melrerex.xiaoshengchu.model.Unit;

public class ChapterActivityImpl extends BaseActivityImpl {

	TextView tv_title;
	ListView lv_list;
	/**
	 * Row order is meaningful: positions 0 and 1 open ExamContentActivity with that position,
	 * while 2 and 3 only log.
	 */
	String[]  texts = {"测验主要考点提示一","测试主要考点提示二","模拟测试一","模拟测试二"};

	public ChapterActivityImpl(Context context, int view_res, Intent intent) {
		super(context, view_res, intent);
		// Field initializers such as texts and mExamAdapter have already run at this point, since
		// Java runs them right after super returns.
		initialize();
	}

	public ChapterActivityImpl(Context context, View contentView, Intent intent) {
		super(context, contentView, intent);
		initialize();
	}

	@Override
	public void initialize() {
		initViews();
	}

	@Override
	public void initData() {

	}

	@Override
	public void loadData() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void initViews() {
		Button bt_back = (Button) findViewById(R.id.bt_back);
        bt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭软键盘
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getContentView()
                        .getWindowToken(), 0);
                ((Activity) context).finish();
            }
        });
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		// The intent must carry a Unit under "unit_name"; a missing extra gives null, and the next
		// line throws.
		Unit mUnit = (Unit) getIntent().getSerializableExtra("unit_name");
		tv_title.setText(mUnit.unitname);
        lv_list = (ListView) findViewById(R.id.lv_list);
        lv_list.setAdapter(mExamAdapter);
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// This ListView has no header views added, so position indexes texts directly.
				String selectStr = texts[position];
				Toast.makeText(context, selectStr, Toast.LENGTH_SHORT).show();
				
				if(position == 0 || position ==1){
					Intent intent2 = new Intent(context,ExamContentActivity.class);
					intent2.putExtra("position", position);
					System.out.println(position+"::setOnItemClickListener");
					context.startActivity(intent2);
				}else{
					System.out.println("跳转到答题页面");
				}
			}
        });
	}
	
	/**
	 * getItem and getItemId carry no data, so rows depend on position alone.
	 */
	private BaseAdapter mExamAdapter = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Only a fresh row is inflated and has its TextView looked up once; recycled rows
			// reuse the holder stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.exam_item_min, null);
				holder.exam_subject_text = (TextView) convertView
						.findViewById(R.id.exam_subject_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.exam_subject_text.setText(texts[position]);
			return convertView;
		}
		
		class ViewHolder{
			public TextView exam_subject_text;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			// Four rows, one per entry in texts.
			return texts.length;
		}
	};

}
