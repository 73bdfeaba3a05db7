/*
 * Hosts the home tab's three sub-screens (recommended, newest, hottest) as embedded child
 * activities and switches between them from a row of tab labels. Each label click goes through
 * onClick to showView. showView clears the body container and restyles all three labels so only
 * the chosen one has the highlight background and white text. It then starts the matching child
 * activity through the LocalActivityManager and adds its decor view to the body. The newest and
 * hottest tabs share Home_list and differ only by the "order" extra.
 */
package com.wj.market;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wj.factory.CTools;

public class Main_Home extends ActivityGroup implements View.OnClickListener {
	private static final String LOG_TAG = "WebViewDemo";
	// WebView构建
	private WebView webV;
	private LinearLayout load;
	// 提示框构建
	private AlertDialog dlg;
	private Handler mHandler = new Handler();
	private TextView m_txtRecommd, m_txtNew, m_txtHot;
	private LinearLayout m_body;
	private CTools m_tool = new CTools();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_home);
		m_txtRecommd = (TextView) findViewById(R.id.main_dh_txtrecommd);
		m_txtNew = (TextView) findViewById(R.id.main_dh_txtnew);
		m_txtHot = (TextView) findViewById(R.id.main_dh_txthot);
		m_txtRecommd.setOnClickListener(this);
		m_txtNew.setOnClickListener(this);
		m_txtHot.setOnClickListener(this);
		m_body = (LinearLayout) findViewById(R.id.main_body);
		dlg = new AlertDialog.Builder(this).create();
		// Opens on the recommended tab, so the body holds a screen as soon as creation ends.
		showView(1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_dh_txtrecommd:
			showView(1);
			break;
		case R.id.main_dh_txtnew:
			showView(2);
			break;
		case R.id.main_dh_txthot:
			showView(3);
			break;
		}
	}

	/**
	 * Flags 1, 2 and 3 select recommended, newest and hottest. Any other value leaves the body
	 * cleared and the labels unchanged.
	 */
	public void showView(int flag) {

		// Clearing first keeps a single embedded decor view in the body at a time.
		m_body.removeAllViews();

		switch (flag) {
		case 1:
			// Background resource 0 removes the background, taking the highlight off a label that
			// LoadBackGroundRes set earlier.
			m_txtHot.setBackgroundResource(0);
			m_txtHot.setTextColor(this.getResources().getColor(R.color.huise));
			m_txtNew.setBackgroundResource(0);
			m_txtNew.setTextColor(this.getResources().getColor(R.color.huise));
			m_tool.LoadBackGroundRes(R.drawable.home_choosed, m_txtRecommd,
					this);
			m_txtRecommd
					.setTextColor(this.getResources().getColor(R.color.white));
			// Each tab uses its own activity id ("recommd", "newest", "hot"), so the manager
			// tracks a separate child per tab.
			m_body.addView(getLocalActivityManager()
					.startActivity("recommd",
							new Intent(this, Home_recommd.class))
					.getDecorView());
			break;
		case 2:
			m_txtHot.setBackgroundResource(0);
			m_txtHot.setTextColor(this.getResources().getColor(R.color.huise));
			m_tool.LoadBackGroundRes(R.drawable.home_choosed, m_txtNew, this);
			m_txtNew.setTextColor(this.getResources().getColor(R.color.white));
			m_txtRecommd.setBackgroundResource(0);
			m_txtRecommd.setTextColor(this.getResources()
					.getColor(R.color.huise));

			Intent newIntent = new Intent(this, Home_list.class);
			Bundle newbundle = new Bundle();
			// This extra is the only difference from the hottest tab: "new" here, "hot" below,
			// under the same "order" key.
			newbundle.putString("order", "new");
			newIntent.putExtras(newbundle);

			m_body.addView(getLocalActivityManager()
					.startActivity("newest", newIntent).getDecorView());
			break;

		case 3:
			m_tool.LoadBackGroundRes(R.drawable.home_choosed, m_txtHot, this);
			m_txtHot.setTextColor(this.getResources().getColor(R.color.white));
			m_txtNew.setBackgroundResource(0);
			m_txtNew.setTextColor(this.getResources().getColor(R.color.huise));
			m_txtRecommd.setBackgroundResource(0);
			m_txtRecommd
					.setTextColor(this.getResources().getColor(R.color.huise));

			Intent hotIntent = new Intent(this, Home_list.class);
			Bundle hotbundle = new Bundle();
			hotbundle.putString("order", "hot");
			hotIntent.putExtras(hotbundle);

			m_body.addView(getLocalActivityManager()
					.startActivity("hot", hotIntent).getDecorView());
			break;
		}
	}

	/**
	 * Confirms every JavaScript alert at once and returns true, so the WebView shows no alert
	 * dialog of its own and the page script goes on.
	 */
	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			result.confirm();
			return true;
		}

	}

}
