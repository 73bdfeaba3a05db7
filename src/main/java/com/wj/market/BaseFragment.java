package com.wj.market;

import android.support.v4.app.Fragment;

/**
 * 市场内Fragment的基类
 */
public class BaseFragment extends Fragment {
}
