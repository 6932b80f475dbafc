/*
 * Wraps the inflated search bar layout in a LinearLayout and reports search events to a
 * SearchBarCallback. Focus on the text field starts a session: it sets searching, shows the cancel
 * and clear controls and calls beginSearch. Typing, or the keyboard search action, sends the text
 * to doSearch. cancleSearch, reached from the cancel button, the clear icon or the back key,
 * empties the field, hides the controls and keyboard, and moves focus away. Both constructors
 * inflate the layout before initialize looks up its children, and the setters below rely on those
 * lookups.
 */
package com.melrerex.xiaoshengchu.component;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrerex.gaokao.R;

public class SearchBar extends LinearLayout
{
	Context			context;
	
	/**
	 * Set when the field gains focus and cleared only by cancleSearch; the back key and the text
	 * watcher both check it, and it is public so a host can read it.
	 */
	public boolean		searching;
	EditText		ed_search;
	ImageView		iv_clear;
	Button			btn_cancle;
	LinearLayout	ll_search_bar;
	SearchBarCallback callback;
	
	public interface SearchBarCallback
	{
		public void cancelSearch();
		
		public void beginSearch();
		
		public void doSearch(String str);
		
	}
	
	public SearchBar(Context context)
	{
		super(context);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View searchbar = inflater.inflate(R.layout.searchbar, null);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addView(searchbar, params);
		initialize();
	}
	
	public SearchBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View searchbar = inflater.inflate(R.layout.searchbar, null);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addView(searchbar, params);
		initialize();
	}
	
	private void initButtons()
	{
		ed_search = (EditText) this.findViewById(R.id.ed_search);
		iv_clear = (ImageView) this.findViewById(R.id.iv_clear);
		btn_cancle = (Button) this.findViewById(R.id.btn_cancle);
		ll_search_bar = (LinearLayout) this.findViewById(R.id.ll_search_bar);
		initSearch();
	}
	
	public void setCallBack(SearchBarCallback callback)
	{
		this.callback = callback;
	}
	
	private void initSearch()
	{
		
		ed_search.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// An emptied field during a session is reported as cancelSearch instead of a
				// search for the empty string; any other change searches at once while real-time
				// search is on.
				if (ed_search.getText().toString().equals("") && searching)
				{
					if (callback != null)
						callback.cancelSearch();
				}
				else
				{
					if (isRealTimeSearch)
						doSearch();
				}
				
			}
		});
		ed_search.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Losing focus changes nothing; a session ends only through cancleSearch.
				if (hasFocus)
				{
					searching = true;
					btn_cancle.setVisibility(View.VISIBLE);
					iv_clear.setVisibility(View.VISIBLE);
					if (callback != null)
						callback.beginSearch();
				}
			}
		});
		
		ed_search.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				switch (actionId)
				{
					case EditorInfo.IME_ACTION_SEARCH:
						doSearch();
						break;
					default:
						break;
				}
				
				// Returning true consumes every editor action, not only the search action.
				return true;
			}
			
		});
		ed_search.setOnKeyListener(new OnKeyListener()
		{
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean handle = false;
				// The listener sees both the down and up events of a key. The first back event
				// during a session cancels it and is consumed, and because cancleSearch clears
				// searching, any later one passes through.
				if (keyCode == KeyEvent.KEYCODE_BACK)
					
				{
					if (searching)
					{
						cancleSearch();
						handle = true;
					}
				}
				return handle;
			}
		});
		
		btn_cancle.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				cancleSearch();
				
			}
		});
		iv_clear.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The field is emptied while searching may still be true, so the text watcher can
				// report cancelSearch before cancleSearch reports it as well.
				ed_search.setText("");
				cancleSearch();
				
			}
		});
	}
	
	public void doSearch()
	{
		if (callback != null)
		{
			callback.doSearch(ed_search.getText().toString());
		}
	}
	
	public void cancleSearch()
	{
		ed_search.setText("");
		btn_cancle.setVisibility(View.GONE);
		iv_clear.setVisibility(View.GONE);
		searching = false;
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(ed_search.getWindowToken(), 0);
		// Giving focus to the outer frame takes it off the text field, so the next tap on the
		// field fires onFocusChange again and opens a new session.
		FrameLayout fr_search_bar = (FrameLayout) this.findViewById(R.id.fr_search_bar);
		fr_search_bar.requestFocus();
		if (callback != null)
			callback.cancelSearch();
	}
	
	private void initialize()
	{
		initButtons();
	}
	
	public void setSearchBackground(int background)
	{
		ll_search_bar.setBackgroundResource(background);
	}
	
	public void setEditBackground(int editbackground)
	{
		ed_search.setBackgroundResource(editbackground);
	}
	
	public void setCancleBackground(int canclebackground)
	{
		btn_cancle.setBackgroundResource(canclebackground);
	}
	
	/**
	 * @param hint
	 *            the hint to set
	 */
	public void setHint(String hint)
	{
		this.ed_search.setHint(hint);
	}
	
	/**
	 * Defaults to true, which searches on every text change; set it to false to search only on the
	 * keyboard search action.
	 */
	boolean	isRealTimeSearch	= true;
	
	/**
	 * @return the isRealTimeSearch
	 */
	public boolean isRealTimeSearch()
	{
		return isRealTimeSearch;
	}
	
	/**
	 * @param isRealTimeSearch
	 *            the isRealTimeSearch to set
	 */
	public void setRealTimeSearch(boolean isRealTimeSearch)
	{
		this.isRealTimeSearch = isRealTimeSearch;
	}
	
	public EditText getEdSearch()
	{
		return ed_search;
	}
	
}
