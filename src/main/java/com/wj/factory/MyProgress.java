package com.wj.factory;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Progress bar of the download and uninstall rows. It is MyMainProgress (percentage text, animated
 * steps) under the name the row layouts use.
 */
public class MyProgress extends MyMainProgress {

	public MyProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
