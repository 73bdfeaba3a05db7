/*
 * Hosts one of three embedded list screens for an app category, switched by three tabs. onCreate
 * reads the title and id from the launching intent's extras. Each tab click goes to showView,
 * which highlights that tab, resets the others and embeds a Soft_group_list child started through
 * the LocalActivityManager with the category id and a sort order. The body stays empty until a tab
 * is tapped.
 */
package com.wj.market;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wj.factory.CTools;

/**
 * 应用分类（Group寄主包括动态listview）
 * 
 * 
 */
public class Soft_group extends ActivityGroup implements OnClickListener {
	private TextView m_txtRecommd, m_txtHot, m_txtNew, m_txtTitle;
	private LinearLayout m_body;
	private CTools m_tool = new CTools();
	/**
	 * m_strID is passed to every child and is also the prefix of each child's activity id.
	 */
	private String m_strTitle,m_strID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soft_group);

		m_body = (LinearLayout) findViewById(R.id.soft_body); // 主内容区

		m_txtRecommd = (TextView) findViewById(R.id.soft_dh_txtrecommd);
		m_txtHot = (TextView) findViewById(R.id.soft_dh_txthot);
		m_txtNew = (TextView) findViewById(R.id.soft_dh_txtnew);
		m_txtTitle = (TextView) findViewById(R.id.soft_title); // 标题

		m_txtRecommd.setOnClickListener(this);
		m_txtNew.setOnClickListener(this);
		m_txtHot.setOnClickListener(this);
		
		// The intent must carry extras; a null bundle makes the next line throw.
		Bundle bundle = this.getIntent().getExtras(); // 获取intent里面的bundle对象

		m_strTitle = bundle.getString("title");
		m_strID = bundle.getString("id"); // 获取ID
		m_txtTitle.setText(m_strTitle); // 标题
	}

	@Override
	public void onClick(View v) {
		// Recommend maps to 1, new to 2 and hot to 3, matching the flags in showView.
		switch (v.getId()) {
		case R.id.soft_dh_txtrecommd:
			showView(1);
			break;
		case R.id.soft_dh_txtnew:
			showView(2);
			break;
		case R.id.soft_dh_txthot:
			showView(3);
			break;
		}
	}

	/**
	 * 
	 * @param flag
	 *            1-推荐 2-最新 3- 热门
	 */
	public void showView(int flag) {
		// Clearing first keeps only one child's decor view in the body.
		m_body.removeAllViews(); // 清除视图

		switch (flag) {
		case 1: // 推荐
			m_txtHot.setBackgroundResource(0);
			m_txtHot.setTextColor(getResources().getColor(R.color.white));
			m_txtNew.setBackgroundResource(0);
			m_txtNew.setTextColor(getResources().getColor(R.color.white));
			m_tool.LoadBackGroundRes(R.drawable.daohang_choosed, m_txtRecommd,
					Soft_group.this);
			m_txtRecommd.setTextColor(getResources().getColor(
					R.color.dh_txt_down));

			Intent in = new Intent(Soft_group.this, Soft_group_list.class);
			Bundle bundle = new Bundle();
			// Only this case sends "kind"; cases 2 and 3 send only id and order.
			bundle.putString("kind", "1"); // 应用分类1级 2榜单 3 专题
			bundle.putString("id", m_strID); // 根据id请求JSON
			// 排序(1-默认的 2-新 3-热)
			bundle.putString("order", "1"); // 默认
			in.putExtras(bundle);
			in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The child id is the category id plus the flag, for example "7" gives "71". Reusing
			// an id together with FLAG_ACTIVITY_SINGLE_TOP lets the manager keep the running child
			// instead of building a new one.
			m_body.addView(getLocalActivityManager()
					.startActivity(m_strID + "1", in).getDecorView());
			break;
		case 2: // 最新
			m_txtHot.setBackgroundResource(0);
			m_txtHot.setTextColor(getResources().getColor(R.color.white));
			m_tool.LoadBackGroundRes(R.drawable.daohang_choosed, m_txtNew,
					Soft_group.this);
			m_txtNew.setTextColor(getResources().getColor(R.color.dh_txt_down));
			m_txtRecommd.setBackgroundResource(0);
			m_txtRecommd.setTextColor(getResources().getColor(R.color.white));

			Intent in1 = new Intent(Soft_group.this, Soft_group_list.class);
			Bundle bundle1 = new Bundle();
			bundle1.putString("id", m_strID);
			// 排序(1-默认的 2-新 3-热)
			bundle1.putString("order", "2"); // 最新
			in1.putExtras(bundle1);
			in1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			m_body.addView(getLocalActivityManager()
					.startActivity(m_strID + "2", in1).getDecorView());
			break;
		case 3: // 热门
			m_tool.LoadBackGroundRes(R.drawable.daohang_choosed, m_txtHot,
					Soft_group.this);
			m_txtHot.setTextColor(getResources().getColor(R.color.dh_txt_down));
			m_txtNew.setBackgroundResource(0);
			m_txtNew.setTextColor(getResources().getColor(R.color.white));
			m_txtRecommd.setBackgroundResource(0);
			m_txtRecommd.setTextColor(getResources().getColor(R.color.white));

			Intent in2 = new Intent(Soft_group.this, Soft_group_list.class);
			Bundle bundle2 = new Bundle();
			bundle2.putString("id", m_strID);
			// 排序(1-默认的 2-新 3-热)
			bundle2.putString("order", "3"); // 热门
			in2.putExtras(bundle2);
			in2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			m_body.addView(getLocalActivityManager()
					.startActivity(m_strID + "3", in2).getDecorView());
			break;
		default:
			break;
		}
	}
}
