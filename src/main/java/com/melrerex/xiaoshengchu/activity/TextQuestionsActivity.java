/*
 * Lists the subjects returned by Define.getSubjects, each with an icon looked up by subject name.
 * Tapping a row opens PapersActivity with that row's position. onCreate fills the name-to-drawable
 * map, builds the ExamView, and collects the names before binding the list. When there are no
 * names, a toast is shown instead of binding the list.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.model.Filter;
import com.melrerex.xiaoshengchu.view.ExamView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TextQuestionsActivity extends BaseActivity{
	private Context context;
	private ListView lv_list;
	private ArrayList<String> titles;
	ArrayList<Filter> subjectList; 
	/**
	 * Keys must match subject names exactly; getView unboxes the looked-up value, so a name
	 * without an entry makes setImageResource throw a NullPointerException.
	 */
	private Map<String, Integer> mImgs = new HashMap<String, Integer>();
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		context = this;
		mImgs.put("语文", R.drawable.btn_chain_normal2x);
		mImgs.put("数学", R.drawable.shuxue);
		mImgs.put("英语", R.drawable.yingyu);
		mImgs.put("物理", R.drawable.wuli);
		mImgs.put("化学", R.drawable.huaxue);
		mImgs.put("政治", R.drawable.zhengzhi);
		mImgs.put("历史", R.drawable.lishi);
		mImgs.put("地理", R.drawable.dili);
		mImgs.put("生物", R.drawable.shengwu);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		view = new ExamView(this,getIntent());
		setContentView(view);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("权威试卷");
		// Must run before showListview, which decides from titles whether to bind the list.
		getData();
		showListview();
		Button bt_back = (Button)findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					InputMethodManager  imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(view.getWindowToken(),0);
					((Activity)context).finish();
					
				}
			});
	}
	private void getData()
	{
		subjectList = Define.getSubjects(Define.PROJECT_TARGET);
		titles = new ArrayList<String>();
		// Names keep subjectList order, so a row position is also the subject's index in
		// subjectList.
		for (int i=0;i<subjectList.size();i++)
		{
			titles.add(subjectList.get(i).getName());
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	@Override
	protected void onPause() 
	{
		super.onPause();
		
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onStop(){
		// baseActivityImpl is inherited, and onStop is forwarded to it when present, before the
		// framework's own onStop.
		if(baseActivityImpl != null){
			baseActivityImpl.onStop();
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	
	}
	private BaseAdapter mExamAdapter = new BaseAdapter() 
	{
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) 
				{
					ViewHolder holder;
					if(convertView == null)
					{
						holder = new ViewHolder();
						convertView = View.inflate(context, R.layout.exam_item, null);
						holder.exam_subject_icon = (ImageView) convertView.findViewById(R.id.exam_subject_icon);
						holder.exam_subject_text = (TextView) convertView.findViewById(R.id.exam_subject_text);
						convertView.setTag(holder);
					}
					else
					{
						holder = (ViewHolder) convertView.getTag();
					}
					String subjectname = titles.get(position);
					// The icon comes from mImgs by the same name shown as the text.
					holder.exam_subject_icon.setImageResource(mImgs.get(subjectname));
					holder.exam_subject_text.setText(subjectname);
					return convertView;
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
					return titles.size();
				}
				class ViewHolder
				{
					public ImageView exam_subject_icon;
					public TextView exam_subject_text;
				}
	};
	protected void showListview()
	{
		// With no subjects, no adapter or click listener is set, and only the toast appears.
		if(titles.size()>0)
		{
			lv_list = (ListView) findViewById(R.id.lv_list);
			lv_list.setAdapter(mExamAdapter);
			lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,	int position, long arg3) 
				{
					Intent intent = new Intent(context,PapersActivity.class);
					// Only the row index is passed; it matches the order of Define.getSubjects for
					// this target.
					intent.putExtra("position", position);
					context.startActivity(intent);
				}
			});
		}
		else
		{
			Toast.makeText(this, "数据不存在", Toast.LENGTH_SHORT).show();
		}

	}
}
