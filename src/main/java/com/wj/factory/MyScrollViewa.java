package com.wj.factory;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The ScrollView that ScrollViewListener names; nothing creates one or listens to it.
 */
public class MyScrollViewa extends ScrollView {

	public MyScrollViewa(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
