/*
 * Hosts the manage tab's three sub-screens (installed apps, downloads and updates) as embedded
 * child activities. onClick maps each top label to a flag, and showView clears the body. It then
 * restyles the labels so only the chosen one has the highlight background and pressed text colour.
 * Finally it starts the matching activity under its own id in the LocalActivityManager and embeds
 * its decor view.
 */
package com.wj.market;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wj.factory.CTools;

public class Main_Manage extends ActivityGroup implements View.OnClickListener {
	private TextView m_txtbtnIns;
	private TextView m_txtbtnUpdate;
	private TextView m_txtbtnDL;
	private LinearLayout m_body;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_manage);
		m_txtbtnIns = (TextView) findViewById(R.id.mana_dh_txtapp);
		m_txtbtnDL = (TextView) findViewById(R.id.mana_dh_txtdl);
		m_txtbtnUpdate = (TextView) findViewById(R.id.mana_dh_txtupdate);
		m_body = (LinearLayout) findViewById(R.id.manage_list);
		m_txtbtnIns.setOnClickListener(this);
		m_txtbtnDL.setOnClickListener(this);
		m_txtbtnUpdate.setOnClickListener(this);
		// The download list, flag 1, is the initial screen.
		showView(1);
	}

	@Override
	public void onClick(View v) {
		// Flags do not follow label order: the installed label maps to 0, downloads to 1 and
		// updates to 2.
		switch (v.getId()) {
		case R.id.mana_dh_txtdl:
			showView(1);
			break;

		case R.id.mana_dh_txtapp:
			showView(0);
			break;

		case R.id.mana_dh_txtupdate:
			showView(2);
			break;
		}
	}

	/**
	 * Flags 0, 1 and 2 select the installed, download and update screens; any other value leaves
	 * the body empty.
	 */
	public void showView(int flag) {
		m_body.removeAllViews();

		switch (flag) {
		case 0:
			m_txtbtnUpdate.setBackgroundResource(0);
			m_txtbtnUpdate.setTextColor(this.getResources()
					.getColor(R.color.white));
			m_txtbtnDL.setBackgroundResource(0);
			m_txtbtnDL
					.setTextColor(this.getResources().getColor(R.color.white));
			// m_tools is declared at the end of the class but initialised at construction, so it
			// exists before onCreate calls showView.
			m_tools.LoadBackGroundRes(R.drawable.daohang_choosed,
					m_txtbtnIns, this);
			m_txtbtnIns.setTextColor(this.getResources().getColor(R.color.dh_txt_down));

			// Fixed ids "applocal", "download" and "updateapp" give the manager one child per
			// screen across switches.
			m_body.addView(getLocalActivityManager()
					.startActivity("applocal",
							new Intent(this,Manage_LocalApp.class))
					.getDecorView());
			break;
		case 1:
			m_txtbtnUpdate.setBackgroundResource(0);
			m_txtbtnUpdate.setTextColor(this.getResources()
					.getColor(R.color.white));
			m_txtbtnIns.setBackgroundResource(0);
			m_txtbtnIns.setTextColor(this.getResources()
					.getColor(R.color.white));
			m_tools.LoadBackGroundRes(R.drawable.daohang_choosed,
					m_txtbtnDL, this);
			m_txtbtnDL.setTextColor(this.getResources().getColor(R.color.dh_txt_down));

			m_body.addView(getLocalActivityManager()
					.startActivity("download",
							new Intent(this, Manage_DownLoad_New.class))
					.getDecorView());
			break;

		case 2:
			m_txtbtnDL.setBackgroundResource(0);
			m_txtbtnDL
					.setTextColor(this.getResources().getColor(R.color.white));
			m_txtbtnIns.setBackgroundResource(0);
			m_txtbtnIns.setTextColor(this.getResources()
					.getColor(R.color.white));
			m_tools.LoadBackGroundRes(R.drawable.daohang_choosed,
					m_txtbtnUpdate, this);
			m_txtbtnUpdate.setTextColor(this.getResources().getColor(R.color.dh_txt_down));

			m_body.addView(getLocalActivityManager()
					.startActivity("updateapp",
							new Intent(this, Manage_UpdateApp.class))
					.getDecorView());
			break;
		}
	}

	/** 工具类*/
	private CTools m_tools = new CTools();
}
