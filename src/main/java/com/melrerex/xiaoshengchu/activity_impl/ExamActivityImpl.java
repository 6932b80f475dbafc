/*
 * Lists subjects from an Info in a ListView, each row showing the subject name and an icon looked
 * up by that name. Tapping a row opens SubjectActivity with the subject name as its "title" extra.
 * The back button hides the soft keyboard and then finishes the Activity. Only the four-argument
 * constructor replaces mSubjects; the other constructors keep the Info made by the field
 * initializer.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.activity.SubjectActivity;
import com.melrerex.xiaoshengchu.model.Info;

import java.util.HashMap;
import java.util.Map;

public class ExamActivityImpl extends BaseActivityImpl {
	ListView lv_list;
	TextView tv_title;
	/**
	 * Replaced by the infos argument before initialize runs. The adapter reads this field on every
	 * call, so it sees the replacement.
	 */
	Info mSubjects = new Info(); // 科目列表数据
	/**
	 * Maps a subject name to its drawable id. It is filled in initialize and read in getView.
	 */
	Map<String, Integer> mImgs = new HashMap<String, Integer>();

	public ExamActivityImpl(Context context, int view_res, Intent intent) {
		super(context, view_res, intent);

		this.initialize();
	}

	public ExamActivityImpl(Context context, View contentView, Intent intent) {
		super(context, contentView, intent);
		System.out.println("ExamActivityImpl 构造方法 有没有执行");

		this.initialize();
	}

	public ExamActivityImpl(Context context, View view, Intent intent,
			Info infos) {
		super(context, view, intent);
		mSubjects = infos;

		this.initialize();
	}

	@Override
	public void initialize() {
		System.out.println("initialize有没有执行");
		// Keys have to match subjectname exactly, because getView passes the looked-up id straight
		// to setImageResource.
		mImgs.put("语文科", R.drawable.btn_chain_normal2x);
		mImgs.put("数学科", R.drawable.shuxue);
		mImgs.put("英语科", R.drawable.yingyu);
		mImgs.put("物理科", R.drawable.wuli);
		mImgs.put("化学科", R.drawable.huaxue);
		mImgs.put("政治科", R.drawable.zhengzhi);
		mImgs.put("历史科", R.drawable.lishi);
		mImgs.put("地理科", R.drawable.dili);
		mImgs.put("生物科", R.drawable.shengwu);
		initViews();
	}

	@Override
	public void initViews() {

		Button bt_back = (Button) this.findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard using the content view's window token before the Activity
				// closes.
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
				((Activity) context).finish();
			}
		});

		lv_list = (ListView) this.findViewById(R.id.lv_list);
		lv_list.setAdapter(mExamAdapter);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes mSubjects.list directly, in the same order getView uses to draw
				// the rows.
				String selectStr = mSubjects.list.get(position).subjectname;
				Toast.makeText(context, selectStr, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(context, SubjectActivity.class);
				intent.putExtra("title", selectStr);
				context.startActivity(intent);
			}

		});
	}

	/**
	 * Field initializers run before any constructor body, so the adapter already exists when
	 * initViews attaches it. getCount and getView read mSubjects.list on every call.
	 */
	private BaseAdapter mExamAdapter = new BaseAdapter() {
		@Override
		public int getCount() {

			return mSubjects.list.size();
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

			ViewHolder holder;
			// A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.exam_item, null);
				holder.exam_subject_icon = (ImageView) convertView
						.findViewById(R.id.exam_subject_icon);
				holder.exam_subject_text = (TextView) convertView
						.findViewById(R.id.exam_subject_text);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String subjectname = mSubjects.list.get(position).subjectname;
			holder.exam_subject_icon.setImageResource(mImgs.get(subjectname)); // 加载图片
			holder.exam_subject_text.setText(subjectname);

			return convertView;
		}

		class ViewHolder {
			public ImageView exam_subject_icon;
			public TextView exam_subject_text;
		}

	};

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

}
