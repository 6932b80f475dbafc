/*
 * Hosts the filter layout, inflated in the constructor and added as a child.
 */
package com.melrerex.xiaoshengchu.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melrerex.gaokao.R;

public class FilterView extends BaseView {

	public FilterView(Context context) {
		super(context);
		
		View view = LayoutInflater.from(context)
                .inflate(R.layout.filter, null);
		// Explicit MATCH_PARENT params size the child, as inflating with a null parent ignores its
		// root layout size.
		addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
        		LinearLayout.LayoutParams.MATCH_PARENT));
	}

}
