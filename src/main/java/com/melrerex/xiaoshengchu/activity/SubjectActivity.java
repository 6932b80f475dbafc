/*
 * Fetches the units for one exam selection from a web API and lists them, opening ChapterActivity
 * when a unit is tapped. onCreate builds an ExamView from the launching intent, sets the title and
 * starts the request. getURL copies the intent extras into fields, and the item click later reuses
 * the token stored there. A Volley GsonRequest parses the reply into InfoUnit; when ret is "0" it
 * is kept in mInfoUnit and the list is bound, otherwise a toast is shown. The progress dialog
 * stays up until either listener runs.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.model.InfoUnit;
import com.melrerex.xiaoshengchu.model.Unit;
import com.melrerex.xiaoshengchu.view.ExamView;

import me.storm.volley.data.GsonRequest;
import me.storm.volley.data.RequestManager;

public class SubjectActivity extends BaseActivity 
{
	private String token;
	private String gradeid;
	private String subjectid;
	private String scienceid;//高中科目科目
	private String termid;									//高中分年级
	private Intent mIntent;
	private Context context;
	private TextView tv_title;//标题
	private ProgressDialog progressDialog;//加载界面
	/**
	 * Replaced as a whole by a successful response; the adapter reads its list anew on each call.
	 */
	private InfoUnit mInfoUnit = new InfoUnit();//试卷列表数据
	private ListView lv_list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		context = this;
		mIntent = getIntent();
		String mStr = mIntent.getStringExtra("title");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// view comes from BaseActivity; the back button also uses it for the window token.
		view = new ExamView(this,getIntent());

		setContentView(view);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(mStr);
		getData();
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

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onStop(){
		// baseActivityImpl is inherited, and onStop is forwarded to it before the framework's own
		// onStop.
		if(baseActivityImpl != null){
			baseActivityImpl.onStop();
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	
	}
	private void getData()
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("正在加载...");
		progressDialog.show();
		// getURL also fills token and the other fields, so this must run before any item click
		// reads token.
		String url = getURL();
		// the URL carries the token, so it is not printed
		System.out.println("这个地址就是去请求获取数据的地址");
		GsonRequest<InfoUnit> request = new GsonRequest<InfoUnit>(url, InfoUnit.class, new Response.Listener<InfoUnit>() {

				@Override
				public void onResponse(InfoUnit infoUnit) 
				{
					progressDialog.dismiss();
					// Only ret equal to "0" counts as success; the dialog is dismissed first
					// either way.
					if (infoUnit.ret.equals("0"))
					{
						System.out.println("onResponse有没有执行");
						mInfoUnit = infoUnit;
						System.out.println("数据:"+infoUnit.toString());
						showListview();
					}
					else
					{
						Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
					}
				}
		},new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				System.out.println("onErrorResponse有没有执行");
				Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			}
		});
		RequestManager.addRequest(request, this);
	}

	private String getURL()
	{
		token = mIntent.getStringExtra("token");
		gradeid = mIntent.getStringExtra("gradeid");
		subjectid = mIntent.getStringExtra("subjectid");
		scienceid = mIntent.getStringExtra("scienceid");
		termid = mIntent.getStringExtra("id");
		
		// Each extra is concatenated as it is, so an absent extra appears as the text null in the
		// query.
		return "http://api.example/api/exam_site/get_units?"
				+ "token="+token+"&gradeId="+gradeid+"&subjectid="+subjectid+"&scienceid="+scienceid+"&termid="+termid+"&level="+Define.PROJECT_NAME;
	}
	private BaseAdapter mExamAdapter = new BaseAdapter() 
	{
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) 
				{
					ViewHolder holder;
					// Rows are recycled: a new row is inflated and tagged with its holder only
					// when no old view is offered.
					if(convertView == null)
					{
						holder = new ViewHolder();
						convertView = View.inflate(context, R.layout.exam_item_min, null);
						holder.exam_subject_text = (TextView) convertView.findViewById(R.id.exam_subject_text);
						convertView.setTag(holder);
					}
					else
					{
						holder = (ViewHolder) convertView.getTag();
					}
					Unit unit =  mInfoUnit.list.get(position);
					holder.exam_subject_text.setText(unit.unitname);

					// is_exam equal to "1" is drawn red; the color is set in both branches because
					// a recycled row keeps its previous color.
					if(unit.is_exam.equals("1"))//试卷红色
					{
						holder.exam_subject_text.setTextColor(Color.RED);
					}
					else
					{
						holder.exam_subject_text.setTextColor(Color.BLACK);
					}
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
					// The row count comes from mInfoUnit.list, so the adapter is attached only
					// after a successful response has filled it.
					return mInfoUnit.list.size();
				}
				class ViewHolder
				{
					public TextView exam_subject_text;
				}
	};
	
	protected void showListview()
	{
		tv_title = (TextView) findViewById(R.id.tv_title);
		String mStr = mIntent.getStringExtra("title");
		tv_title.setText(mStr);
		lv_list = (ListView) findViewById(R.id.lv_list);
		lv_list.setAdapter(mExamAdapter);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,	int position, long arg3) {
				Intent intent = new Intent(context,ChapterActivity.class);
				Unit unit = mInfoUnit.list.get(position);
				// The whole Unit is passed under the key "unit_name", together with the token that
				// getURL stored.
				intent.putExtra("unit_name", unit);
				intent.putExtra("token",token);
				context.startActivity(intent);
			}
		});
	}
	
	
}
