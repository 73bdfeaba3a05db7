package com.wj.market;

import android.support.v4.app.FragmentActivity;

/**
 * 承载Fragment的Activity的基类
 */
public class BaseFragmentActivity extends FragmentActivity {
}
