/*
 * Receives the new and old scroll offsets of a MyScrollViewa.
 */
package com.wj.factory;

public interface ScrollViewListener {

	void onScrollChanged(MyScrollViewa scrollView, int x, int y, int oldx,
			int oldy);
}
