/*
 * Shows the chapters of one unit, fetched from the web API, and opens the chapter the user taps.
 * onCreate trims the unit name, sets ExamView as content, sets the title and calls getData.
 * getData sends a Volley GsonRequest for InfoChapter; when the reply's ret is "0" it replaces
 * mInfoChapter and showListview binds the adapter. A tap calls getArticle, which opens
 * ExamContentActivity for type 1 and TestExamWebviewActivity otherwise. getURL stores the token
 * that getArticleURL later reuses, so the chapter request must be built before any article
 * request.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.model.ChapterText;
import com.melrerex.xiaoshengchu.model.InfoArticle;
import com.melrerex.xiaoshengchu.model.InfoChapter;
import com.melrerex.xiaoshengchu.model.Unit;
import com.melrerex.xiaoshengchu.view.ExamView;

import me.storm.volley.data.GsonRequest;
import me.storm.volley.data.RequestManager;

public class ChapterActivity extends BaseActivity {
	private ProgressDialog progressDialog;
	private Context context;
	private Intent mIntent;
	private ListView lv_list;
	private TextView tv_title;
	private InfoChapter mInfoChapter=new InfoChapter();
	private String token;
	/**
	 * Set true in getArticle and cleared in both of its callbacks, so taps are ignored while an
	 * article request is pending.
	 */
	private boolean isLoadingArticle=false;
	private Unit mUnit;
	private InfoArticle mInfoArticle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		mIntent= getIntent();
		// The intent must carry a Unit under "unit_name"; its fields are read below with no null
		// check.
		mUnit= (Unit) mIntent.getSerializableExtra("unit_name");
		
		// 去掉单元名中冒号及其后的内容
		{
		String unitStr = mUnit.unitname;
			// Cuts the name at the first ASCII colon, or else at the first full-width colon, and
			// writes it back into mUnit; e.g. "Unit 1:Spring" becomes "Unit 1".
			int index = unitStr.indexOf(":");
			if(index != -1){
				unitStr = unitStr.substring(0, index);
				mUnit.unitname = unitStr;
			}else{
				index = unitStr.indexOf("：");
				if(index != -1){
					unitStr = unitStr.substring(0, index);
					mUnit.unitname = unitStr;
				}
			}
		}
		// This must come before setContentView, or Android rejects the window feature request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//不要标题  
		
		// ExamView supplies tv_title, lv_list and bt_back, which the findViewById calls here and
		// in showListview rely on.
		view = new ExamView(this, getIntent()); 
		this.setContentView(view);
		tv_title = (TextView) findViewById(R.id.tv_title);
		String unitname = mUnit.unitname;
		// Only names containing 单元 are cut: at the first space, else at a remaining colon; e.g.
		// "第一单元 春天" shows "第一单元". Other names show whole.
		if(unitname.contains(" ") && unitname.contains("单元")){
			tv_title.setText(unitname.substring(0, unitname.indexOf(" ")));
		}else if(unitname.contains("：") && unitname.contains("单元")){
			tv_title.setText(unitname.substring(0, unitname.indexOf("：")));
		}else if(unitname.contains(":") && unitname.contains("单元")){
			tv_title.setText(unitname.substring(0, unitname.indexOf(":")));
		}else{
			tv_title.setText(unitname);
		}
		getData();
		
		Button bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the keyboard using the content view's window token before finishing.
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0); 
				((Activity) context).finish();
			}
		});
		
	}
	
	/**
	 * Reads mInfoChapter at draw time, so rows appear only after onResponse replaces it. getItem
	 * and getItemId are stubs; the click listener reads the list by position instead.
	 */
	private BaseAdapter mExamAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mInfoChapter.list.size();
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
			// Recycled rows reuse the TextView cached in the tag instead of looking it up again.
			if(convertView==null){
				holder=new ViewHolder();
				convertView=View.inflate(context, R.layout.exam_item_min, null);
				holder.exam_subject_text=(TextView) convertView.findViewById(R.id.exam_subject_text);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			
			holder.exam_subject_text.setText(mInfoChapter.list.get(position).name);
			
			return convertView;
		}
		class ViewHolder{
			public TextView exam_subject_text;
			
		}
	};
	private void getData(){
		String url=getURL();
		
		// Shown before the request is sent and dismissed in both the success and error listeners.
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		// The regex masks everything after "token=" up to the next '&', so the logged URL hides
		// the token.
		System.out.println(url.replaceAll("token=[^&]*", "token=***")+"这个地址就是去请求获取数据的地址");
		GsonRequest<InfoChapter> request = new GsonRequest<InfoChapter>(url, InfoChapter.class, new com.android.volley.Response.Listener<InfoChapter>() {
			@Override
			public void onResponse(InfoChapter mlist) {
				progressDialog.dismiss();
				// ret "0" marks success; any other value leaves the old list and shows a toast.
				if(mlist.ret.equals("0")){
					System.out.println("onResponse有没有执行");
					mInfoChapter=mlist;
					System.out.println("数据:"+mlist.toString());
					showListview();
					
				}else{
					Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
					
				}
			}
		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				System.out.println("onErrorResponse有没有执行");
				Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			}
		});

		RequestManager.addRequest(request, this);
	}
	private String getURL() {
		// Stores the token in the field so getArticleURL can reuse it.
		token=mIntent.getStringExtra("token");
		String mUnitid=mUnit.unitid;
		String requestURL = "http://apps.exam-api.example/api/exam_site/get_unit_data?"+"token="
				+token
				+"&unitid="+mUnitid+"&level="+Define.PROJECT_NAME;
		return requestURL;
	}
	protected void showListview() {
		lv_list = (ListView) findViewById(R.id.lv_list);
		lv_list.setAdapter(mExamAdapter);
		lv_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				ChapterText mChapterText=mInfoChapter.list.get(position);
				
				// A tap made while another article is loading is dropped without notice.
				if(!isLoadingArticle){
					getArticle(mChapterText);
				}
				
			}
		});
	}
	
	private void getArticle(final ChapterText mChapterText){
		isLoadingArticle=true;
		String url=getArticleURL(mChapterText);
		System.out.println(url.replaceAll("token=[^&]*", "token=***")+"这个地址就是去请求获取数据的地址2");
		GsonRequest<InfoArticle> request = new GsonRequest<InfoArticle>(url, InfoArticle.class, new com.android.volley.Response.Listener<InfoArticle>() {
			@Override
			public void onResponse(InfoArticle mlist) {
				System.out.println("onResponse有没有执行");
				System.out.println("数据:"+mlist.toString());
				mInfoArticle=mlist;
				System.out.println("type的类型"+mChapterText.type);
				// Type 1 passes the whole fetched article as an extra; other types pass only the
				// chapter id.
				if(mChapterText.type==1){
					Intent intent=new Intent(context,ExamContentActivity.class);
					intent.putExtra("mInfoArticle",mInfoArticle);
				context.startActivity(intent);
				}else{
					Intent intent=new Intent(context,TestExamWebviewActivity.class);
					intent.putExtra("id", mChapterText.id);
					System.out.println("双选ID："+mChapterText.id);
					context.startActivity(intent);
				}
				// Cleared only after the next activity has been started, so a second tap cannot
				// start a parallel request.
				isLoadingArticle=false;
			}
		}, new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				Toast.makeText(context, "获取内容失败", Toast.LENGTH_SHORT).show();
				System.out.println("onErrorResponse有没有执行");
				isLoadingArticle=false;
			}
		});

		RequestManager.addRequest(request, this);
	}
	
	private String getArticleURL(ChapterText mChapterText) {
		
		String requestURL = "http://apps.exam-api.example/api/exam_site/get_article?"+"token="
				+token
				+"&articleid="+mChapterText.id+"&level="+Define.PROJECT_NAME;
		return requestURL;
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
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		// Forwards onStop to baseActivityImpl when it is set, before the framework's own onStop.
		if (baseActivityImpl != null) {
			baseActivityImpl.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
}
