package com.wj.factory;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Title text of the detail page (soft_info_main), inflated from the layout.
 */
public class MyText extends TextView {

	public MyText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
