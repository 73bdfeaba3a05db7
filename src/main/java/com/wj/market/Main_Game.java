/*
 * Builds a grid of game category rows inside an ActivityGroup, where a tap swaps the parent
 * screen's body for a category list. onCreate calls LoadKind three times, and each call inflates
 * one three-cell row into the list container. Only the first cell of each row gets a click
 * handler. That handler reaches into the parent Main activity, clears its body and embeds a
 * Game_list_kind activity started through the parent's LocalActivityManager.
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

public class Main_Game extends ActivityGroup{
	private LinearLayout list;
	private LinearLayout load;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.main_soft);
    	list = (LinearLayout) findViewById(R.id.soft_list);
    	TextView tvload = (TextView) findViewById(R.id.soft_loading);
    	// The loading label is checked only after this first row is added, so the list already
    	// holds content when it is hidden.
    	LoadKind("益智趣味","角色扮演(RPG)","体育赛车");
    	//删除loading
    	if (list.getChildCount() >1 )
    	{
    		tvload.setVisibility(View.GONE);
    	}
    	LoadKind("体育赛车","动作射击战争","模拟器");
    	LoadKind("网游","策略游戏","棋牌.休闲");
    }
	private void LoadKind(String Title1 ,String Title2 , String Title3)
	{
		View convertView;
		convertView = LayoutInflater.from(this).inflate(R.layout.soft_kind_table,
				null);
		LinearLayout ico_kind = (LinearLayout)convertView.findViewById(R.id.kind_ico1);
		TextView title_kind = (TextView)convertView.findViewById(R.id.kind_title1);
		// Every cell gets the same background icon; only the titles differ between cells and rows.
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
		if (convertView!=null)
			list.addView(convertView);
		// Only the first cell of the row is clickable here; the second and third cells get no
		// listener.
		ico_kind.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) 
			{
				// Assumes this group is hosted inside Main; the cast throws ClassCastException if
				// it is not.
				Main parent = (Main) getParent();
				LinearLayout contain = (LinearLayout)parent.findViewById(R.id.body);
				contain.removeAllViews();
	        	Intent in = new Intent(Main_Game.this.getParent(),Game_list_kind.class);
	            in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            LocalActivityManager manager = parent.getLocalActivityManager();
	            manager.getCurrentId();
	            // Every row's handler starts the same class under the same id "2" in the parent's
	            // manager, with FLAG_ACTIVITY_SINGLE_TOP set above.
	            Window window = manager.startActivity("2", in);	         
            	contain.addView(window.getDecorView());
			}
		});
	}
}
