package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;

import com.melrerex.xiaoshengchu.activity_impl.BaseActivityImpl;
import com.melrerex.xiaoshengchu.view.BaseView;

/**
 * The screens' base: view is the screen's content, baseActivityImpl its logic where it has one.
 * onCreate adds no content, because subclasses ask for no title after super.onCreate.
 */
public class BaseActivity extends Activity {
	protected BaseView view;
	protected BaseActivityImpl baseActivityImpl;
}
