/*
 * Shows the category screen for apps or games. Tapping a category swaps the whole activity layout
 * for a per-category screen with recommended, newest and hottest sub-lists. LoadAllKind fills
 * m_body with rows built by LoadKind, and each cell is tagged "title|id". A tapped cell goes
 * through onClick to intoInfo, which parses the tag, switches to the group layout, rebinds the
 * views, sets m_blstate and opens showView(1). back reverses this by reloading the main layout
 * when m_blstate is true, and getState exposes that flag.
 */
package com.wj.market;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wj.factory.CTools;

public class Main_Kind  extends ActivityGroup implements View.OnClickListener 
{
	private TextView m_txtApp, m_txtGame, m_txtTitle;
	private TextView m_txtHot, m_txtNew, m_txtRecommd;
	private LinearLayout m_body,m_main, m_groupbody;
	/**
	 * True while the per-category layout is shown; intoInfo sets it and back clears it.
	 */
	private Boolean m_blstate = false;
	/**
	 * Category id and title parsed from the tapped cell's tag; m_strID also prefixes the child
	 * activity ids in showView.
	 */
	private String m_strID, m_strTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.main_kind);
    	
    	m_txtApp = (TextView)findViewById(R.id.kind_dh_txtapp);
    	m_txtGame = (TextView)findViewById(R.id.kind_dh_txtgame);
    	m_txtApp.setOnClickListener(this);
    	m_txtGame.setOnClickListener(this);
    	m_body = (LinearLayout)findViewById(R.id.kind_body);
    	m_main = (LinearLayout)findViewById(R.id.kind_main);
    	// m_tools is declared further down, but its initializer runs at construction, before
    	// onCreate, so it is ready here.
    	m_tools.LoadBackGroundRes(R.drawable.daohang_choosed,m_txtApp ,this);
    	m_txtApp.setTextColor(this.getResources().getColor(R.color.dh_txt_down));
    	m_txtGame.setBackgroundResource(0);
    	m_txtGame.setTextColor(this.getResources().getColor(R.color.white));
        // App categories (state 0) load first, matching the app label highlighted just above.
        LoadAllKind(0);
    }
    @Override
	public void onClick(View v) {
		switch (v.getId()) 
		{
		case R.id.kind_dh_txtapp:
			m_tools.LoadBackGroundRes(R.drawable.daohang_choosed,m_txtApp ,this);
			m_txtApp.setTextColor(this.getResources().getColor(R.color.dh_txt_down));
			m_txtGame.setBackgroundResource(0);
			m_txtGame.setTextColor(this.getResources().getColor(R.color.white));
			// Removing the old rows before loading keeps the app and game grids from stacking in
			// m_body.
			m_body.removeAllViews();
			LoadAllKind(0);
			break;
		case R.id.kind_dh_txtgame:
			m_txtApp.setBackgroundResource(0);
			m_txtApp.setTextColor(this.getResources().getColor(R.color.white));
			m_txtGame.setTextColor(this.getResources().getColor(R.color.dh_txt_down));
			m_tools.LoadBackGroundRes(R.drawable.daohang_choosed,m_txtGame ,this);
			m_body.removeAllViews();
			LoadAllKind(1);
			break;
		// These three cases can fire only after intoInfo has switched layout and registered this
		// listener on the group screen's labels.
		case R.id.soft_dh_txtrecommd:
			showView(1);
			break;
		case R.id.soft_dh_txtnew:
			showView(2);
			break;
		case R.id.soft_dh_txthot:
			showView(3);
			break;
		// All cells share one handler; the cell's tag, not its id, tells intoInfo which category
		// was chosen.
		case R.id.kind_tb1:
			intoInfo(v);
			break;
		case R.id.kind_tb2:
			intoInfo(v);
			break;
		case R.id.kind_tb3:
			intoInfo(v);
			break;
		}
	}

	/**
	 * Requires intoInfo to have run first, since m_groupbody, the three order labels and m_strID
	 * are only set there. The flag becomes the "order" extra as a string. The child activity id is
	 * the category id with the flag appended, so id "8" with flag 2 gives "82" and each category
	 * and order gets its own child.
	 */
	public void showView(int flag) {

		m_groupbody.removeAllViews();

		switch (flag) {
		case 1:
			m_txtHot.setBackgroundResource(0);
			m_txtHot.setTextColor(this.getResources().getColor(R.color.white));
			m_txtNew.setBackgroundResource(0);
			m_txtNew.setTextColor(this.getResources().getColor(R.color.white));
			m_tools.LoadBackGroundRes(R.drawable.daohang_choosed, m_txtRecommd,
					this);
			m_txtRecommd
					.setTextColor(this.getResources().getColor(R.color.dh_txt_down));
			Intent in = new Intent(this, Soft_group_list.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", m_strID);
			bundle.putString("order", "1");
			in.putExtras(bundle);
			in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			m_groupbody.addView(getLocalActivityManager()
			.startActivity(m_strID+"1",in)
			.getDecorView());
			break;
		case 2:
			m_txtHot.setBackgroundResource(0);
			m_txtHot.setTextColor(this.getResources().getColor(R.color.white));
			m_tools.LoadBackGroundRes(R.drawable.daohang_choosed, m_txtNew, this);
			m_txtNew.setTextColor(this.getResources().getColor(R.color.dh_txt_down));
			m_txtRecommd.setBackgroundResource(0);
			m_txtRecommd.setTextColor(this.getResources()
					.getColor(R.color.white));			
			Intent in2 = new Intent(this, Soft_group_list.class);
			Bundle bundle2 = new Bundle();
			bundle2.putString("id", m_strID);
			bundle2.putString("order", "2");
			in2.putExtras(bundle2);
			in2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			m_groupbody.addView(getLocalActivityManager()
			.startActivity(m_strID+"2",in2)
			.getDecorView());
			break;

		case 3:
			m_tools.LoadBackGroundRes(R.drawable.daohang_choosed, m_txtHot, this);
			m_txtHot.setTextColor(this.getResources().getColor(R.color.dh_txt_down));
			m_txtNew.setBackgroundResource(0);
			m_txtNew.setTextColor(this.getResources().getColor(R.color.white));
			m_txtRecommd.setBackgroundResource(0);
			m_txtRecommd
					.setTextColor(this.getResources().getColor(R.color.white));
			Intent in3 = new Intent(this, Soft_group_list.class);
			Bundle bundle3 = new Bundle();
			bundle3.putString("id", m_strID);
			bundle3.putString("order", "3");
			in3.putExtras(bundle3);
			in3.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			m_groupbody.addView(getLocalActivityManager()
			.startActivity(m_strID+"3",in3)
			.getDecorView());
			break;
		}
	}

    //定义工具类
    private CTools	m_tools = new CTools();
    
    private void intoInfo(View v)
    {
		// LoadKind sets the tag as title, "|", id, and it is split at the first "|". For example,
		// "办公.阅读|8" gives title "办公.阅读" and id "8". A title containing "|" would be cut at that
		// point.
		String strtemp = (String)v.getTag();
		String strTitle = "";
		String strID = "";
		
		if (strtemp.contains("|"))
		{
			strTitle = strtemp.substring(0,strtemp.indexOf("|"));
			strID = strtemp.substring(strtemp.indexOf("|")+1);
		}
		
		// Without a "|", both locals still hold the "" literals, so this branch is taken and the
		// tap is ignored.
		if (strTitle == "" || strID == "")
		{
			
		}else
		{
			m_blstate = true;
			// Replacing the content view drops the old views, so every field below must be looked
			// up again in the new layout before showView uses them.
			setContentView(R.layout.soft_group);
			m_groupbody = (LinearLayout)findViewById(R.id.soft_body);
	    	m_txtRecommd = (TextView)findViewById(R.id.soft_dh_txtrecommd);
	    	m_txtHot = (TextView)findViewById(R.id.soft_dh_txthot);
	    	m_txtNew = (TextView)findViewById(R.id.soft_dh_txtnew);
	    	m_txtTitle = (TextView)findViewById(R.id.soft_title);
	    	m_txtRecommd.setOnClickListener(this);
	    	m_txtNew.setOnClickListener(this);
	    	m_txtHot.setOnClickListener(this);
	    	m_strTitle = strTitle;
	    	m_strID = strID;
	    	m_txtTitle.setText(strTitle);
	        showView(1);
		}
    }
    
    /**
     * Inflates one row of three category cells and sets each cell's icon through m_tools and its
     * title. Each clickable cell is tagged title|id for intoInfo. The row is appended to m_body,
     * so successive calls stack rows in call order.
     */
    private void LoadKind(String Title1 ,String ID1,int icoDraw1, String Title2 ,String ID2,int icoDraw2
    		,String Title3,String ID3,int icoDraw3)
	{
		View convertView;
		convertView = LayoutInflater.from(this).inflate(R.layout.soft_kind_table,
				null);
    	LinearLayout btn_kind = (LinearLayout)convertView.findViewById(R.id.kind_tb1);
		LinearLayout ico_kind = (LinearLayout)convertView.findViewById(R.id.kind_ico1);
		TextView title_kind = (TextView)convertView.findViewById(R.id.kind_title1);
		btn_kind.setTag(Title1+"|"+ID1);
		m_tools.LoadBackGroundRes(icoDraw1, ico_kind, this);
		title_kind.setText(Title1);
		
    	LinearLayout btn_kind2 = (LinearLayout)convertView.findViewById(R.id.kind_tb2);
		LinearLayout ico_kind2 = (LinearLayout)convertView.findViewById(R.id.kind_ico2);
		TextView title_kind2 = (TextView)convertView.findViewById(R.id.kind_title2);
		btn_kind2.setTag(Title2+"|"+ID2);
		m_tools.LoadBackGroundRes(icoDraw2, ico_kind2, this);
		title_kind2.setText(Title2);
		
    	LinearLayout btn_kind3 = (LinearLayout)convertView.findViewById(R.id.kind_tb3);
		LinearLayout ico_kind3 = (LinearLayout)convertView.findViewById(R.id.kind_ico3);
		TextView title_kind3 = (TextView)convertView.findViewById(R.id.kind_title3);
		btn_kind3.setTag(Title3+"|"+ID3);
		m_tools.LoadBackGroundRes(icoDraw3, ico_kind3, this);
		title_kind3.setText(Title3);
		
		if (convertView!=null)
			m_body.addView(convertView);
		btn_kind.setOnClickListener(this);
		btn_kind2.setOnClickListener(this);
		btn_kind3.setOnClickListener(this);
	}
    
	/**
	 * Does nothing unless the category screen is showing. Otherwise it clears the embedded list,
	 * restores the main layout and rebinds the views as onCreate does. It returns to the app
	 * categories whichever top label was chosen before.
	 */
	public void back()
    {
		if (m_blstate)
		{
			m_blstate = false;
	    	// m_groupbody is cleared before setContentView replaces the layout that holds it.
	    	m_groupbody.removeAllViews();
	    	setContentView(R.layout.main_kind);
	    	m_txtApp = (TextView)findViewById(R.id.kind_dh_txtapp);
	    	m_txtGame = (TextView)findViewById(R.id.kind_dh_txtgame);
	    	m_txtApp.setOnClickListener(this);
	    	m_txtGame.setOnClickListener(this);
	    	m_body = (LinearLayout)findViewById(R.id.kind_body);
	    	m_main = (LinearLayout)findViewById(R.id.kind_main);
	    	m_tools.LoadBackGroundRes(R.drawable.daohang_choosed,m_txtApp ,this);
	    	m_txtApp.setTextColor(this.getResources().getColor(R.color.dh_txt_down));
	    	m_txtGame.setBackgroundResource(0);
	    	m_txtGame.setTextColor(this.getResources().getColor(R.color.white));
	        LoadAllKind(0);
		}
    }
	
	/**
	 * State 0 adds four rows holding twelve app categories. Any other value adds three rows
	 * holding nine game categories. Each title is paired with the id string that later becomes the
	 * "id" extra and the activity id prefix.
	 */
	private void LoadAllKind(int state)
    {
    	if (state == 0)
    	{
			LoadKind("小工具,通信,词典","4",R.drawable.xiao
					,"系统.输入法.浏览器","5",R.drawable.xitong
					,"影音,图像,美化","7",R.drawable.yingyin);
			LoadKind("办公.阅读","8",R.drawable.bangong
					,"生活.资讯","9",R.drawable.shenghuo
					,"旅行.地图.导航","10",R.drawable.lvxing);
			LoadKind("其它工具","18",R.drawable.qita
					,"桌面主题屏保","19",R.drawable.zhuti
					,"壁纸、动态壁纸","20",R.drawable.bizhi);
			LoadKind("摄影.图片.图像处理","21",R.drawable.zhaoxiang
					,"生活.娱乐","24",R.drawable.shenghuoyule
					,"聊天.网络.社交","6",R.drawable.jiaoyou1);
    	}
    	else
    	{
			LoadKind("趣味","11",R.drawable.quwei1
					,"角色扮演(RPG)","12",R.drawable.juese
					,"体育赛车","13",R.drawable.tiyu);
			LoadKind("网游","16",R.drawable.wangyou
					,"动作射击战争","14",R.drawable.dongzuo
					,"模拟器","15",R.drawable.moni1);
			LoadKind("益智","23",R.drawable.yizhi
					,"策略游戏","17",R.drawable.celue
					,"棋牌.休闲","22",R.drawable.qipai);
    	}

    }
	/**
	 * Lets a caller learn whether the category screen is showing, for example before deciding to
	 * call back.
	 */
	public boolean getState()
	{
		return m_blstate;
	}
}
