package com.wj.factory;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each scroll change to its ScrollViewListener.
 */
public class MyScrollViewa extends ScrollView {
	private ScrollViewListener scrollViewListener = null;

	public MyScrollViewa(Context context) {
		super(context);
	}

	public MyScrollViewa(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyScrollViewa(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
