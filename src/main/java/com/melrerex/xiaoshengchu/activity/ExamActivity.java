/*
 * Lists the subjects open to the logged-in user and opens SubjectActivity for the subject tapped.
 * onCreate calls initUser to read the token and grade and science ids, then blocks grades 1–4 with
 * a dialog that finishes the activity. Next it fills the subject-to-icon map and sets ExamView as
 * content. setDataAnalysis then fills in the app version, device model and location, which getURL
 * adds to the request. The Volley reply replaces mSubjects, and showListview binds the adapter
 * only when that list is non-empty. setDataAnalysis must run before getData, because getURL reads
 * dataAnalysis.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.DataAnalysis;
import com.melrerex.xiaoshengchu.model.Info;
import com.melrerex.xiaoshengchu.model.Subject;
import com.melrerex.xiaoshengchu.model.User;
import com.melrerex.xiaoshengchu.view.ExamView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.storm.volley.data.GsonRequest;
import me.storm.volley.data.RequestManager;

public class ExamActivity extends BaseActivity {
	private ProgressDialog progressDialog;
	private Context context;
	private ListView lv_list;
	private Info mSubjects=new Info();
	/**
	 * Maps subject names to drawable ids. A name missing from the map gets resource 0, so its row
	 * shows no icon.
	 */
	private Map<String, Integer> mImgs = new HashMap<String, Integer>(); 
	/**
	 * Defaults to "" so the grade checks cannot hit null when no user is found. scienceid stays
	 * null and then appears as the text "null" in the URL.
	 */
	private String gradeid = "";
	private String scienceid = null;
	private String token;
	DataAnalysis dataAnalysis;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		initUser();
		// Setup continues after the dialog is shown, so the request is still sent for grades 1–4,
		// only without a progress dialog.
		if(gradeid.equals("1")||gradeid.equals("2")||gradeid.equals("3")||gradeid.equals("4")){
			AlertDialog dialog= new AlertDialog.Builder(ExamActivity.this).setTitle("提示")
					.setMessage("该功能暂时只对五、六年级开放，敬请期待......").setPositiveButton("确定",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							
						}
						
						}).create();
			// With cancel disabled, only the OK button closes the dialog, and it also finishes the
			// activity.
			dialog.setCancelable(false);
			dialog.show();
		}
		
		mImgs.put("语文", R.drawable.btn_chain_normal2x);
		mImgs.put("数学", R.drawable.shuxue);
		mImgs.put("英语", R.drawable.yingyu);
		mImgs.put("物理", R.drawable.wuli);
		mImgs.put("化学", R.drawable.huaxue);
		mImgs.put("政治", R.drawable.zhengzhi);
		mImgs.put("历史", R.drawable.lishi);
		mImgs.put("地理", R.drawable.dili);
		mImgs.put("生物", R.drawable.shengwu);
		// This must come before setContentView, or Android rejects the window feature request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//不要标题  
		
		view = new ExamView(this, getIntent()); 
		this.setContentView(view);
	
		// dataAnalysis is created here, and getURL reads it, so this call has to come first.
		setDataAnalysis();
		getData();
	
		Button bt_back = (Button) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0); 
				((Activity) context).finish();
			}
		});

		
	}
	private void initUser() {
		// The token is read even when not logged in. gradeid and scienceid keep their defaults
		// when no user record matches.
		token=MSApp.getInstance().appSettings.token;
		if (MSApp.getInstance().IsLogin()) {
			ArrayList<User> users = LogicControl.getUserWithId(MSApp.getInstance().appSettings.username);
			if (users != null && users.size() > 0) {
				gradeid =users.get(0).getGradeid();
				scienceid = users.get(0).getScienceid();
			}
		} 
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
		if (baseActivityImpl != null) {
			baseActivityImpl.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private BaseAdapter mExamAdapter = new BaseAdapter() {

		
		@Override
		public int getCount() {
			// Reads mSubjects at draw time, so rows reflect the list that onResponse stored.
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
			if(convertView==null){
				holder=new ViewHolder();
				convertView=View.inflate(context, R.layout.exam_item, null);
				holder.exam_subject_icon=(ImageView) convertView.findViewById(R.id.exam_subject_icon);
				holder.exam_subject_text=(TextView) convertView.findViewById(R.id.exam_subject_text);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			String subjectname=mSubjects.list.get(position).subjectname;
			// A subject with no icon of its own shows none.
			holder.exam_subject_icon.setImageResource(mImgs.containsKey(subjectname) ? mImgs.get(subjectname) : 0);
			holder.exam_subject_text.setText(subjectname);
			
			return convertView;
		}
		class ViewHolder{
			public ImageView exam_subject_icon;
			public TextView exam_subject_text;
		}
		
	};
	private void getData(){
		String url=getURL(token,gradeid,scienceid);
		// Always created, so the listeners can dismiss it in every case, but it is shown only for
		// grades other than 1–4.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("正在加载...");
		// 一至四年级不开放，不显示加载框
		if(gradeid.equals("1")||gradeid.equals("2")||gradeid.equals("3")||gradeid.equals("4")){
			
		}else
		progressDialog.show();
		// Masks the token value up to the next '&' before logging.
		System.out.println(url.replaceAll("token=[^&]*", "token=***")+"这个地址就是去请求获取数据的地址");
		GsonRequest<Info> request = new GsonRequest<Info>(url, Info.class, new com.android.volley.Response.Listener<Info>() {
			@Override
			public void onResponse(Info mlist) {
				progressDialog.dismiss();
				// ret "0" means success; any other value shows a toast and keeps the old, empty
				// list.
				if(mlist.ret.equals("0")){
					System.out.println("onResponse有没有执行");
					System.out.println("数据:"+mlist.toString());
					mSubjects=mlist;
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
	/**
	 * The parameters shadow the fields of the same names. lat and lng come through as "0" when no
	 * location was found.
	 */
	private String getURL(String token,String gradeid,String scienceid) {

		String requestURL = "http://apps.exam-api.example/api/exam_site/get_subjects?"+"token="
				+token
				+"&gradeid="+gradeid
				+"&scienceid="+scienceid+"&level="+Define.PROJECT_NAME
				+"&version="+dataAnalysis.version
				+"&equipment="+dataAnalysis.equipment
				+"&lat="+dataAnalysis.lat
				+"&lng="+dataAnalysis.lng;
		return requestURL;
	}
	protected void showListview() {
		// An empty list shows a "no data" toast and leaves the ListView with no adapter.
		if(mSubjects.list.size()>0){
		lv_list = (ListView) findViewById(R.id.lv_list);
		lv_list.setAdapter(mExamAdapter);
		lv_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Subject subject=mSubjects.list.get(position);
				
				// Passes the login values and the tapped subject on to SubjectActivity; "id" is
				// always "1".
				Intent intent=new Intent(context,SubjectActivity.class);
				intent.putExtra("token",token);
				intent.putExtra("gradeid",gradeid);
				intent.putExtra("scienceid",scienceid);
				intent.putExtra("title",subject.subjectname);
				intent.putExtra("subjectid",subject.subjectid);
				intent.putExtra("id", "1");
				context.startActivity(intent);
				
			}
		});}else{
			Toast.makeText(this, "数据不存在", Toast.LENGTH_SHORT).show();
		}
	}
	private void setDataAnalysis() {
		dataAnalysis = new DataAnalysis();
		// Any exception, such as a denied location permission, is caught and logged. Values
		// already set, like version and model, are kept.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			dataAnalysis.version = pi.versionName;
			dataAnalysis.equipment = android.os.Build.MODEL;
			{
				LocationManager locationManager;
				String serviceName = Context.LOCATION_SERVICE;
				locationManager = (LocationManager) getSystemService(serviceName);
				Criteria criteria = new Criteria();
				// 高精度
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				// 不要求海拔
				criteria.setAltitudeRequired(false);
				// 不要求方位
				criteria.setBearingRequired(false);
				// 允许有花费
				criteria.setCostAllowed(true);
				// 低功耗
				 criteria.setPowerRequirement(Criteria.POWER_LOW);
				String provider = locationManager.getBestProvider(criteria,true);

				// The updates are removed again before this method returns, so the result comes
				// almost entirely from the last known location.
				locationManager.requestLocationUpdates(provider, 2000, 10,locationListener);
				Location location = locationManager.getLastKnownLocation(provider);
				if (location==null){
					location = locationManager.getLastKnownLocation(provider);
				}
				// A null location records lat and lng as "0".
				updateWithNewLocation(location);
				locationManager.removeUpdates(locationListener);// 移除监听器对象
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("数据分析失败："+e.toString());
		}
	}
	/**
	 * Feeds new fixes into dataAnalysis and resets it to "0" when the provider is disabled.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			updateWithNewLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			updateWithNewLocation(null);
		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {

		}
	};
	/**
	 * Stores coordinates as decimal strings; e.g. latitude 31.2 becomes "31.2" through
	 * String.valueOf.
	 */
	private void updateWithNewLocation(Location location) {
		if (location != null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			dataAnalysis.lat = String.valueOf(lat);
			dataAnalysis.lng = String.valueOf(lng);
		} else {
			dataAnalysis.lat = "0";
			dataAnalysis.lng = "0";
		}
	}
}
