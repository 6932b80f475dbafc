/*
 * Shows the content layout, inflated in the constructor to fill this view.
 */
package com.melrerex.xiaoshengchu.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melrerex.gaokao.R;

public class ContentView extends BaseView {

	public ContentView(Context context) {
		super(context);
		
		View view = LayoutInflater.from(context)
                .inflate(R.layout.content, null);
		// Inflated with no parent, the layout root loses its own size attributes, so these params
		// set its size.
		addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
        		LinearLayout.LayoutParams.MATCH_PARENT));
	}

}
