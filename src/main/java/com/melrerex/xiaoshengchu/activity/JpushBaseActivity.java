package com.melrerex.xiaoshengchu.activity;

/** The base of the screen that pushed notices open (HomeActivity). */
public class JpushBaseActivity extends BaseActivity {
}
