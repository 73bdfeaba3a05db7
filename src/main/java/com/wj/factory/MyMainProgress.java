/*
 * Draws a percentage label centred over a ProgressBar and animates the bar upward. setProgress
 * starts a background thread that raises currentProgress by one every 10 ms until it reaches
 * toProgress, updating the bar and the label text as it goes. setNowProgress jumps straight to a
 * value and posts a message so mHandler applies it on the thread that created the view. The
 * hasThread flag is shared by both paths: clearing it stops a running animation at its next loop
 * check. onDraw paints whatever string the setText overloads last stored.
 */
package com.wj.factory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MyMainProgress extends ProgressBar{
	/**
	 * Target the animation thread counts up to. currentProgress starts at -1, so the first
	 * setProgress between 1 and 99 starts a thread.
	 */
	private int toProgress=0;
	private int currentProgress=-1;
	/**
	 * True while an animation thread runs. It blocks a second thread from starting and is cleared
	 * to stop the loop.
	 */
	private boolean hasThread=false;
	private Paint mPaint;
	private int TEXT_SIZE=30;
	private String text;
	private boolean showTxtFlag=true;
	public MyMainProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initText();
	}
	public MyMainProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		initText();
	}
	public MyMainProgress(Context context) {
		super(context);
		initText();
	}
	/**
	 * 是否显示进度文字
	 * @param flag
	 */
	public void showTxt(boolean flag){
		showTxtFlag=flag;
	}
	/**
	 * 设置当前进度
	 * @param progress
	 */
	public synchronized void setNowProgress(int progress){
		// Clearing hasThread ends any running animation loop so it cannot overwrite the value set
		// here.
		hasThread=false;
		toProgress=progress;
		currentProgress=progress;
		mHandler.sendEmptyMessage(0);
	}
	public synchronized void setProgress(int progress) {
		// Only 0..99 are shown with a label; 100 or more fills the bar with no text, and a
		// negative value empties it.
		if(progress>=0 && progress<100){
			if(progress==0){
				hasThread=false;
				super.setProgress(0);
				if(showTxtFlag){
					setText("0%");
				}else{
					setText("");
				}
				currentProgress=0;
				invalidate();
			}else{
				toProgress = progress;
				// A new target while a thread runs only raises toProgress, and the loop picks it
				// up. A lower target does nothing: at 40, setProgress(20) leaves the bar at 40.
				if (currentProgress < toProgress && !hasThread) {
					hasThread = true;
					new Thread(new Runnable() {
						public void run() {
							while (currentProgress < toProgress && hasThread) {
								currentProgress++;
								MyMainProgress.super.setProgress(currentProgress);
								if(currentProgress>=0 && currentProgress<100){
									setText(currentProgress);
								}else{
									setText("");
								}
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							hasThread = false;
						}
					}).start();
				}
			}
		}else{
			hasThread=false;
			super.setProgress(progress>=0?100:0);
			// Resetting to 0 means a later setProgress(50) animates up from 1.
			currentProgress=0;
			setText("");
			invalidate();
		}
	}
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(currentProgress>=0 && currentProgress<100){
				setText(currentProgress);
			}else{
				setText("");
			}
			MyMainProgress.super.setProgress(currentProgress);
			MyMainProgress.this.invalidate();
		}
	};

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect rect = new Rect();
		mPaint.getTextBounds(text, 0, text.length(), rect);
		// Subtracting the text bounds' centre from the view centre puts the middle of the glyph
		// box on the middle of the view.
		int x = (getWidth() / 2) - rect.centerX();
		int y = (getHeight() / 2) - rect.centerY();
		canvas.drawText(text, x, y, mPaint);
	}

	private void initText() {

		final float scale = this.getResources().getDisplayMetrics().scaledDensity;
		// Converts 15 scaled pixels to pixels with rounding. For example, scaledDensity 2.0 gives
		// (int) 30.5 = 30.
		TEXT_SIZE = (int) (15 * scale + 0.5f);

		this.mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(TEXT_SIZE);
	}

	private void setText(int progress) {
		// Percentage of getMax(). With max 200 and progress 50, the label reads 25%.
		int percent = (progress * 100) / this.getMax();
		if(showTxtFlag){
			this.text = String.valueOf(percent) + "%";
		}else{
			this.text="";
		}
	}
	private void setText(String progress) {
		if(showTxtFlag){
			this.text = progress;
		}else{
			this.text="";
		}
	}
}
