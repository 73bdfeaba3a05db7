package com.wj.market;

import android.app.Activity;

/**
 * 市场内普通Activity的基类
 */
public class BaseActivity extends Activity {
}
