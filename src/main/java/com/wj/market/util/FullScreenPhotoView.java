/*
 * Shows the image named by the "imgUrl" extra, sized from the display height at a fixed 180:300
 * width-to-height ratio. Any touch on the content view closes the screen.
 */
package com.wj.market.util;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.wj.market.BaseActivity;
import com.wj.market.R;

public class FullScreenPhotoView extends BaseActivity {
	private ImageView photoView;
	private AQuery aQ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_screen_photo);
		
		int screenH = this.getWindowManager().getDefaultDisplay().getHeight();
		photoView = (ImageView)findViewById(R.id.fullScreen_photo);
		LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) photoView.getLayoutParams(); //取图片控件当前的布局参数
		// Integer math, for example a 1280-pixel screen gives imgH = 1080 and imgW = 1080*180/300
		// = 648; screens under 200 pixels would give a negative size.
		int imgH = screenH-100-100;
		linearParams.height = imgH;// 高度为屏幕高度减去200
		int imgW = imgH*180/300;
		linearParams.width = imgW;// 宽度按180:300的比例计算
		linearParams.gravity = Gravity.CENTER;
		photoView.setLayoutParams(linearParams); 
				
        String imgUrl = getIntent().getStringExtra("imgUrl");
        
        aQ = new AQuery(this);
        // finish() does not end onCreate, so the touch listener below is still attached on this
        // path.
        if(imgUrl==null||imgUrl.equals("")){
        	Toast.makeText(this, "图片加载失败，可能是网络原因", Toast.LENGTH_SHORT).show();
        	this.finish();
        }else{
        	// AQuery loads with memory and file cache on and no target width. include_gallery is
        	// the fallback on failure, and the default gallery bitmap shows while loading.
        	aQ.id(R.id.fullScreen_photo).image(imgUrl, true, true, 0,R.drawable.include_gallery,MarketConstants.DEFAULT_GALLERY_BITMAP, 0);
        }
        
        View view = findViewById(android.R.id.content);
        view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				// Returning true consumes the first touch-down, so the screen closes before any
				// move or up event.
				return true;
			}
		});
        
	}

}
