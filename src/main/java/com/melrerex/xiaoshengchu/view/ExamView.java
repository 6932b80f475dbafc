/*
 * Wraps the exam_activity layout in a BaseView, inflating it once when constructed.
 */
package com.melrerex.xiaoshengchu.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melrerex.gaokao.R;

public class ExamView extends BaseView {

	public ExamView(Context context, Intent data) {
		super(context);
		
		View view = LayoutInflater.from(context)
                .inflate(R.layout.exam_activity, null);
		// MATCH_PARENT both ways makes the content fill this view; the null parent at inflation
		// leaves the root's own size attributes unapplied.
		addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
        		LinearLayout.LayoutParams.MATCH_PARENT));
	}

}
