/*
 * Builds the home screen's entry tiles and opens a screen when one is tapped. For each index
 * present in all three parallel arrays, it inflates a home_item view into the matching container,
 * sets the icon and label, and tags the container with its index. A shared click handler uses that
 * tag to choose the screen to open from the label text. A settings icon opens the settings screen.
 * Both constructors run initialize, which calls initViews, initData and loadData in that order,
 * and only initViews does any work.
 */
package com.melrerex.xiaoshengchu.activity_impl;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melrerex.gaokao.R;
import com.melrerex.xiaoshengchu.activity.NewsActivity;
import com.melrerex.xiaoshengchu.activity.PapersActivity;
import com.melrerex.xiaoshengchu.activity.SettingActivity;

public class HomeActivityImpl extends BaseActivityImpl {
	/**
	 * icons_nomal, names and ll_items are read by the same index, and the loop stops at the
	 * shortest of the three, so a tile needs an entry in each array.
	 */
	int[] icons_nomal = new int[] { R.drawable.bao_kao_kuai_xun,
			R.drawable.bao_kao_kuai_xun};
	String[] names = new String[] { "小升初快讯", "名校试卷" };

	int[] ll_items = new int[] { R.id.ll_item1, R.id.ll_item2 };

	public HomeActivityImpl(Context context, View view, Intent intent) {
		super(context, view, intent);
		initialize();
	}

	public HomeActivityImpl(Context context, int view_res, Intent intent) {
		super(context, view_res, intent);
		initialize();
	}

	@Override
	public void initialize() {
		initViews();
		initData();
		loadData();
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void initViews() {
		for (int i = 0; i < names.length && i < icons_nomal.length
				&& i < ll_items.length; i++) {

			LinearLayout ll_item = (LinearLayout) findViewById(ll_items[i]);
			// Clears the container first, so calling initViews again replaces the tile instead of
			// stacking a second one beside it.
			ll_item.removeAllViews();
			
			View itemView = LayoutInflater.from(context).inflate(
					R.layout.home_item, null);
			ImageView iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
			TextView tv_name = (TextView) itemView.findViewById(R.id.tv_name);

			iv_icon.setImageResource(icons_nomal[i]);
			tv_name.setText(names[i]);
			
			ll_item.addView(itemView);
			
			// The container's tag holds its index, so the one listener can look up the label of
			// whichever tile was tapped.
			ll_item.setTag(i);
			ll_item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					int index = (Integer) view.getTag();

					// The intent defaults to NewsActivity, so a label that matches neither check
					// below still opens the news screen; "小升初快讯" contains neither substring and
					// takes this default.
					Intent intent = new Intent(context, NewsActivity.class);

					if (names[index].contains("报考快讯")) {
						intent = new Intent(context, NewsActivity.class);
					} else if (names[index].contains("名校试卷")) {
						intent = new Intent(context, PapersActivity.class);
					}
					context.startActivity(intent);
				}
			});
		}
		
		// The settings icon is wired separately from the tile loop and always opens
		// SettingActivity.
		ImageView iv_setting = (ImageView) findViewById(R.id.iv_setting);
		iv_setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SettingActivity.class);
				context.startActivity(intent);
			}
		});
	}

	@Override
	public void initData() {

	}

	@Override
	public void loadData() {
	}

}
