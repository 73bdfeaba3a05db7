package com.wj.market.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Hot-word cloud of the search tab. Fed keywords are shown as TextViews of varied size and colour,
 * one per row (two columns when there are many), each at a random place in its row. A click on a
 * word goes to the item click listener with the TextView as the view.
 */
public class KeywordsFlow extends FrameLayout {
	private static final int ANIMATION_IN = 1;
	private static final int[] COLORS = { 0xff1e88e5, 0xffe53935, 0xff43a047, 0xfffb8c00,
			0xff8e24aa, 0xff00897b };

	private List<String> keywords = new ArrayList<String>();
	private int maxValue = 10;
	private long duration = 800L;
	private OnClickListener itemClickListener;
	private float[] offsets = new float[0];
	private Random random = new Random();

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeight(int height) {
		ViewGroup.LayoutParams lp = getLayoutParams();
		if (lp != null) {
			lp.height = height;
			setLayoutParams(lp);
		} else {
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		}
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public void setOnItemClickListener(OnClickListener listener) {
		itemClickListener = listener;
	}

	/** Adds a keyword for the next go2Show; false once maxValue keywords are held. */
	public boolean feedKeyword(String keyword) {
		if (keywords.size() >= maxValue) {
			return false;
		}
		return keywords.add(keyword);
	}

	/** Replaces the shown words with the fed ones; ANIMATION_IN fades them in over the duration. */
	public boolean go2Show(int animType) {
		removeAllViews();
		offsets = new float[keywords.size()];
		for (int i = 0; i < keywords.size(); i++) {
			TextView tv = new TextView(getContext());
			tv.setText(keywords.get(i));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + random.nextInt(9));
			tv.setTextColor(COLORS[random.nextInt(COLORS.length)]);
			tv.setShadowLayer(1, 1, 1, Color.LTGRAY);
			tv.setSingleLine(true);
			tv.setOnClickListener(itemClickListener);
			offsets[i] = random.nextFloat();
			addView(tv, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
			if (animType == ANIMATION_IN) {
				AlphaAnimation anim = new AlphaAnimation(0f, 1f);
				anim.setDuration(duration);
				tv.startAnimation(anim);
			}
		}
		return keywords.size() > 0;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int n = getChildCount();
		if (n == 0 || n != offsets.length) {
			super.onLayout(changed, l, t, r, b);
			return;
		}
		int cols = n > 10 ? 2 : 1;
		int rows = (n + cols - 1) / cols;
		int colWidth = (r - l) / cols;
		int rowHeight = (b - t) / rows;
		for (int i = 0; i < n; i++) {
			View child = getChildAt(i);
			int w = Math.min(child.getMeasuredWidth(), colWidth);
			int h = child.getMeasuredHeight();
			int x = (i % cols) * colWidth + (int) (offsets[i] * (colWidth - w));
			int y = (i / cols) * rowHeight + Math.max(0, rowHeight - h) / 2;
			child.layout(x, y, x + w, y + h);
		}
	}
}
