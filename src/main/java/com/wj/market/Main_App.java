/*
 * Builds a screen of app-category rows inside an ActivityGroup, each row showing three category
 * titles with a shared default icon. setCurrentView inflates the layout and adds the rows one by
 * one. Tapping the first cell of a row swaps the body of the hosting Main activity for an
 * App_list_kind activity started through its LocalActivityManager.
 */
package com.wj.market;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Main_App extends ActivityGroup {
	
	private LinearLayout list;
	private TextView tvload;
	private int currentViewId;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCurrentView(R.layout.main_soft);
	}
	/**
	 * 加载软件分类
	 * */
    private void LoadKind(String Title1,String Title2,String Title3){

	    // Each call appends one three-cell row to list, so list must already be bound by
	    // setCurrentView.
	    View convertView = LayoutInflater.from(this).inflate(R.layout.soft_kind_table, null); 
	    LinearLayout ico_kind = (LinearLayout)convertView.findViewById(R.id.kind_ico1);  
	    TextView title_kind = (TextView)convertView.findViewById(R.id.kind_title1);  
        ico_kind.setBackgroundResource(R.drawable.woji);
        title_kind.setText(Title1);
	    LinearLayout ico_kind2 = (LinearLayout)convertView.findViewById(R.id.kind_ico2);  
	    TextView title_kind2 = (TextView)convertView.findViewById(R.id.kind_title2);  
        ico_kind2.setBackgroundResource(R.drawable.woji);
        title_kind2.setText(Title2);
	    LinearLayout ico_kind3 = (LinearLayout)convertView.findViewById(R.id.kind_ico3);  
	    TextView title_kind3 = (TextView)convertView.findViewById(R.id.kind_title3);  
        ico_kind3.setBackgroundResource(R.drawable.woji);
        title_kind3.setText(Title3);
	    if(convertView!=null)   { 
	    	list.addView(convertView);
	    }	 
	    // Only the first cell of each row gets a click handler; the second and third cells do
	    // nothing when tapped.
	    ico_kind.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Assumes this activity is hosted inside Main; another parent would throw a
				// ClassCastException here.
				Main parent = (Main)getParent();  
				LinearLayout contain = (LinearLayout)parent.findViewById(R.id.body);   
				contain.removeAllViews();
				
				Intent in = new Intent(Main_App.this.getParent(), App_list_kind.class);  
				in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);  

				LocalActivityManager manager = parent.getLocalActivityManager(); 
				
				manager.getCurrentId();
				// Every row starts App_list_kind under the same id "2", and its window's decor
				// view replaces whatever the body held.
				Window window = manager.startActivity("2", in);  
				        contain.addView(window.getDecorView());  
			}
	    	
	    });
    }
	

	public void setCurrentView(int view){
		this.currentViewId=view;
		setContentView(currentViewId);
		if(currentViewId==R.layout.main_soft){
			list = (LinearLayout)findViewById(R.id.soft_list);
			tvload = (TextView)findViewById(R.id.soft_loading);
			LoadKind("小工具,通信,词典","系统.输入法.浏览器","影音,图像,美化");
			// Hides the loading text only if list holds more than one child after the first row,
			// which depends on the children soft_list already has in the layout.
			if(list.getChildCount()>1)tvload.setVisibility(View.GONE);
			LoadKind("办公.阅读","生活.资讯","旅行.地图.导航");
			LoadKind("其它工具","桌面主题屏保","壁纸、动态壁纸");
			LoadKind("摄影.图片.图像处理","生活.娱乐","聊天.网络.社交");
		}

	}
	




	}
