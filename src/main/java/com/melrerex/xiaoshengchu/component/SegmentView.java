/*
 * Builds a row of segmented tabs from an array of labels. setData inflates one item per label and
 * gives it a left, middle, right or single-item background; refreshHigh then switches the chosen
 * item to the high background and font colour. Items are tagged with their index so that clicks
 * and refreshHigh can find them, and a click highlights its item before calling the
 * SegmentViewCallback. Drawables and colours passed to the setters take effect on the next setData
 * or click.
 */
package com.melrerex.xiaoshengchu.component;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.define.Define;
import com.melrerex.xiaoshengchu.logger.Logger;

public class SegmentView extends LinearLayout
{
	/**
	 * Backgrounds by slot: 0 for the first item, 1 for middle items, 2 for the last item, 3 for an
	 * item standing alone; by default the single-item slot reuses the left drawable.
	 */
	int[]			normal		= new int[] { R.drawable.tab_empty_left, R.drawable.tab_empty_mid,
			R.drawable.tab_empty_right, R.drawable.tab_empty_left	};
	int[]			high		= new int[] { R.drawable.tab_full_left, R.drawable.tab_full_mid,
			R.drawable.tab_full_right, R.drawable.tab_full_left	};
	/**
	 * Starts empty, so refreshHigh loops zero times before setData runs.
	 */
	String[]		texts		= new String[] {};
	
	int				fontNormal	= Color.rgb(4, 66, 144);
	int				fontHigh	= Color.rgb(255, 255, 255);
	
	LinearLayout	ll_container;
	Context			context;
	
	public SegmentView(Context context)
	{
		super(context);
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View segment = inflater.inflate(R.layout.segment, null);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addView(segment, params);
		initilize();
	}
	
	void initilize()
	{
		initViews();
	}
	
	void initViews()
	{
		ll_container = (LinearLayout) findViewById(R.id.ll_container);
	}
	
	public interface SegmentViewCallback
	{
		public void onItemClick(int position);
	}
	
	public void setNormal(int[] normal)
	{
		this.normal = normal;
	}
	
	public void setHigh(int[] high)
	{
		this.high = high;
	}
	
	public void setFonthigh(int fonhigh)
	{
		this.fontHigh = fonhigh;
	}
	
	public void setFontNomal(int fonnormal)
	{
		this.fontNormal = fonnormal;
	}
	
	public void setData(String[] texts)
	{
		// Both arrays need all four slots; otherwise setData logs an error and leaves the current
		// items as they are.
		if (normal == null || normal.length < 4 || high == null || high.length < 4)
		{
			Logger.getLogger().e("normal.length < 4 || high.length < 4");
			return;
		}
		
		this.texts = texts;
		
		ll_container.removeAllViews();
		
		for (int i = 0; texts != null && i < texts.length; i++)
		{
			View item = LayoutInflater.from(context).inflate(R.layout.segment_item, null);
			ImageView iv_icon = (ImageView) item.findViewById(R.id.iv_icon);
			TextView tv_text = (TextView) item.findViewById(R.id.tv_text);
			tv_text.setTextColor(fontNormal);
			// 拼图
			if (texts.length == 1)
			{
				iv_icon.setImageResource(normal[3]);
			}
			else if (i == 0)
			{
				iv_icon.setImageResource(normal[0]);
			}
			else if (i == texts.length - 1)
			{
				iv_icon.setImageResource(normal[2]);
			}
			else
			{
				iv_icon.setImageResource(normal[1]);
			}
			// The Integer tag is what findViewWithTag in refreshHigh and the click handler rely
			// on, and removeAllViews above keeps the tags unique.
			item.setTag(i);
			item.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					int index = (Integer) v.getTag();
					refreshHigh(index);
					if (callback != null)
					{
						callback.onItemClick(index);
					}
				}
			});
			tv_text.setText(texts[i]);
			ll_container.addView(item);
		}
		
		// The first item starts highlighted, without calling the callback.
		refreshHigh(0);
		
	}
	
	void refreshHigh(int index)
	{
		// Every item is reset to normal except the one at index, which takes the high drawable of
		// its own slot and fontHigh; an index outside 0 to length-1 leaves all items normal.
		for (int i = 0; texts != null && i < texts.length; i++)
		{
			View item = ll_container.findViewWithTag(i);
			ImageView iv_icon = (ImageView) item.findViewById(R.id.iv_icon);
			TextView tv_text = (TextView) item.findViewById(R.id.tv_text);
			tv_text.setTextColor(fontNormal);
			// 拼图
			if (texts.length == 1)
			{
				if (i == index)
				{
					iv_icon.setImageResource(high[3]);
					tv_text.setTextColor(fontHigh);
				}
				else
				{
					iv_icon.setImageResource(normal[3]);
					tv_text.setTextColor(fontNormal);
				}
			}
			else if (i == 0)
			{
				if (i == index)
				{
					iv_icon.setImageResource(high[0]);
					tv_text.setTextColor(fontHigh);
				}
				else
				{
					iv_icon.setImageResource(normal[0]);
					tv_text.setTextColor(fontNormal);
				}
			}
			else if (i == texts.length - 1)
			{
				if (i == index)
				{
					iv_icon.setImageResource(high[2]);
					tv_text.setTextColor(fontHigh);
				}
				else
				{
					iv_icon.setImageResource(normal[2]);
					tv_text.setTextColor(fontNormal);
				}
			}
			else
			{
				if (i == index)
				{
					iv_icon.setImageResource(high[1]);
					tv_text.setTextColor(fontHigh);
				}
				else
				{
					iv_icon.setImageResource(normal[1]);
					tv_text.setTextColor(fontNormal);
				}
			}
		}
	}
	
	int		ITEMWIDTH	= (int)(75 * Define.DENSITY);		// 普通的ITEM宽度
	
	SegmentViewCallback	callback;
	
	public SegmentViewCallback getCallback()
	{
		return callback;
	}
	
	public void setCallback(SegmentViewCallback callback)
	{
		this.callback = callback;
	}
	
	public int getMyWidth()
	{
		// Measured here, since the row may not have been laid out yet.
		ll_container.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		return ll_container.getMeasuredWidth();
	}
}
