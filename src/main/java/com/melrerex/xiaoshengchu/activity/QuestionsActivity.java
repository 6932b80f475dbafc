/*
 * Shows a paged, pull-to-refresh list of questions filtered by the subject chosen in a tab
 * indicator. Setup runs views first, then data, then binding, then the first fetch. When offline,
 * the data step seeds the list from LogicControl, and the first subject becomes the filter. Every
 * fetch goes through getCurrentQuestions, which reads the page state kept in pullListView.
 * questionHandler replaces the list on page 1 and appends on later pages, then reports back to
 * pullListView. Choosing a subject shows the progress dialog and restarts at page 1; the handler
 * hides the dialog 300 ms after each response.
 */
package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.MSApp;
import com.melrerex.xiaoshengchu.adapter.QuestionAdapter;
import com.melrerex.xiaoshengchu.component.MyIndicator;
import com.melrerex.xiaoshengchu.component.PullRefreshListViewUtil;
import com.melrerex.xiaoshengchu.component.PullToRefreshListView;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.logger.Logger;
import com.melrerex.xiaoshengchu.logic.LogicControl;
import com.melrerex.xiaoshengchu.model.Filter;
import com.melrerex.xiaoshengchu.model.Question;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import java.util.ArrayList;

public class QuestionsActivity extends BaseActivity {

	Context				context;
	
	MyIndicator 		idc_subjects;
	ListView 			lv_list;
	
	/**
	 * The list the adapter shows; it is replaced by page-1 results and extended by later pages,
	 * and every change is handed to the adapter through setQuestionList.
	 */
	ArrayList<Question> questionList;
	QuestionAdapter 	adpter; 
	PullRefreshListViewUtil pullListView;
	
	ArrayList<Filter> subjectList; 
	
	String keywords = "";
	/**
	 * Sent as the subject filter on every request; it stays empty when no subjects are defined.
	 */
	String subjectid = "";
	
	ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.questions);
		
		initialize();
	}
	
	public void initialize(){
		// The order matters: loadData needs idc_subjects and lv_list from initViews, and the
		// adapter and subjectList from initData.
		initViews();
		initData();
		loadData();
		getCurrentQuestions();
	}
	
	
	public void initViews(){
		Button bt_back = (Button)findViewById(R.id.bt_back);
		
		View.OnClickListener  onClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				InputMethodManager  imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(getContentView().getWindowToken(),0);  
				((Activity)context).finish();
			}				
		};
		bt_back.setOnClickListener(onClickListener);
		
		pullListView = new PullRefreshListViewUtil(context);
		// This local shadows the field so the item-click listener can use it; the field is
		// assigned further down.
		PullToRefreshListView lv_list = (PullToRefreshListView) findViewById(R.id.lv_list);
		lv_list.onRefreshComplete();
		pullListView.setLoadMore(true);
		
		lv_list.setOnLoadMoreListener(new PullToRefreshListView.OnLoadMoreListener() {	
			@Override
			public void onLoadMore() {
				// More is requested only when the list already holds at least one full page; with
				// a page size of 20 and 15 items loaded, nothing happens.
				if((questionList!=null)&&(questionList.size()>=pullListView.getPageSize()))
					pullListView.loadMore();
			}
		});
		
		lv_list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {	
			@Override
			public void onRefresh() {
				MSApp.getInstance().isConnectNet();
				// Restarting at page 1 makes the handler replace the list instead of appending to
				// it.
				pullListView.setCurrentPage(1);
				pullListView.loadCurrent();
			}
		});
		
		
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
					long arg3) {
				// Header rows are counted in the position, so they are subtracted to index
				// questionList; with one header, tapped position 3 becomes index 2.
				index -= lv_list.getHeaderViewsCount();
				Intent intent = new Intent(context, QuestionDetailActivity.class);
				Question question = questionList.get(index);
				intent.putExtra("question", question);
				context.startActivity(intent);
			}
		});
		
		pullListView.setListView(lv_list);
		this.lv_list = lv_list;
		
		pullListView.setPullRefreshListViewUtilCallback(new PullRefreshListViewUtil.PullRefreshListViewUtilCallback(){
			@Override
			public void execute(int currentpage, int pagesize, boolean refresh) {
				// The page arguments are ignored because getCurrentQuestions reads the current
				// page and size from pullListView itself.
				getCurrentQuestions();
			}
		});
		
		
		idc_subjects = (MyIndicator) findViewById(R.id.idc_subjects);
		idc_subjects.setCallback(new MyIndicator.MyIndicatorCallback(){
			@Override
			public void onSelected(int index) {
				// Posted to the content view so the dialog is shown from the view's message queue
				// after the current event.
				getContentView().post(new Runnable() {
					@Override
					public void run() {
						if ((dialog!=null)&&(!dialog.isShowing()))
							dialog.show();
					}
				});
				
				Logger.getLogger().d("onSelected "+index);
				Filter filter = subjectList.get(index);
				subjectid = filter.getId();
				
				// Resetting to page 1 makes the new subject's results replace the old subject's
				// list rather than append to it.
				pullListView.setCurrentPage(1);
				getCurrentQuestions();
				
			}
		});
		
		initProgressDialog();
	}
	
	private void initProgressDialog(){
		
		dialog = new ProgressDialog(context);
		dialog.setMessage("加载中...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
	}
	

/****************************************************** initialize data *******************************************************/	
	public void initData(){
		// Offline, the list starts from what LogicControl holds; online, it starts empty and waits
		// for the first response.
		if(!MSApp.getInstance().isConnectNet())
			questionList = LogicControl.getQuestions();
		
		if (questionList==null) 
			questionList = new ArrayList<Question>();
		
		adpter = new QuestionAdapter(context, questionList,false,true);
		
		subjectList = Define.getSubjects(Define.PROJECT_TARGET);
		
		if (subjectList==null) 
			subjectList = new ArrayList<Filter>();
		
		if((subjectList!=null)&(subjectList.size()>0)){
			Filter filter = subjectList.get(0);
			subjectid = filter.getId();
		}else{
			subjectid = "";
		}
		
	}
	
	public void loadData(){
		ArrayList<String> titles = new ArrayList<String>();
		// Titles keep subjectList order, so the index the indicator reports maps straight back
		// through subjectList.get(index).
		for (int i=0;i<subjectList.size();i++){
			titles.add(subjectList.get(i).getName());
		}
		idc_subjects.setData(titles);
		
		
		lv_list.setAdapter(adpter);
	}

	
/*********************************************** network api caller ************************************************************/
	
	void getCurrentQuestions(){
		MSApp.getInstance().persistLoad();
		ApiCaller.getQuestionList(MSApp.getInstance().appSettings.token,subjectid,Define.TYPE_HOMEWORK,pullListView.getCurrentPage(),pullListView.getPageSize(), questionHandler);
	}
	
/*********************************************** network api results handler ************************************************************/	
	ApiCaller.ResultHandler<ArrayList<Question>> questionHandler = new ApiCaller.ResultHandler<ArrayList<Question>>(){
		@Override
		public void doResult(ArrayList<Question> result, MyError error) {
			if((result!=null)&&(result.size()>0)){
				for(int i=0; i<result.size(); i++){
					LogicControl.inserOrUpdateQuestion(result.get(i), false);
				}
				
				
				// Page 1 replaces the whole list, and later pages are appended in order.
				if (pullListView.getCurrentPage()==1) {
					questionList = result;
				}else{
					questionList.addAll(result);
				}
				
				// false is passed only when page 1 comes back short; with a page size of 20, a
				// first page of 12 gives false, while a third page of 5 still gives true.
				if ((result.size()<pullListView.getPageSize())&&(pullListView.getCurrentPage()==1))
					pullListView.onRefreshComplete(false);
				else 
					pullListView.onRefreshComplete(true);
				
				adpter.setQuestionList(questionList);
				adpter.notifyDataSetChanged();	
			}else{
				// An empty or missing result leaves the list alone offline or past page 1; online
				// on page 1 it clears the list.
				if (!MSApp.getInstance().isConnectNet()) {
					Toast.makeText(context, "网络没连接", Toast.LENGTH_SHORT).show();
					pullListView.onRefreshComplete(false);
				}else{
					if (pullListView.getCurrentPage()==1){
						questionList = new ArrayList<Question>();
						pullListView.onRefreshComplete(false);
						
						adpter.setQuestionList(questionList);
						adpter.notifyDataSetChanged();
					}else{
						pullListView.onRefreshComplete(false);
					}
				}
			}
			// Runs after every response, whether it succeeded or failed.
			getContentView().postDelayed(new Runnable(){
		    	@Override
		    	public void run(){
		    		if ((dialog!=null)&&(dialog.isShowing()))
		    			dialog.dismiss();
		    	}			
		    }, 300L);
		}
	};
	
/*********************************************** View refresh ************************************************************/
	
	View getContentView(){
		return findViewById(R.id.ll_content_view);
	}
	
}
