/*
 * Activity that shows a paged list of apps read from an XML feed URL chosen by the "order" extra.
 * A worker thread runs FirstAddList, which fetches the first page through CTools, derives the page
 * count and posts message 0 (success) or 5 (error) to mHandler. mHandler runs on the UI thread and
 * switches between the loading, list and error panels, builds the adapter, appends pages (1),
 * refreshes rows (10) and resets row buttons (101, 102). The reload button and onResume start
 * worker threads again.
 */
package com.wj.market;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.factory.ListAdpter;

import java.util.List;

public class Home_list extends Activity {

	private LinearLayout m_load;// loading
	private LinearLayout m_web;// webview
	private LinearLayout m_list;
	private LinearLayout m_err;
	private Button m_btnReload;
	private ListView m_lvMain;// main
	private View footView;



	private List<CSoft> m_lstSoft;
	private ListAdpter m_adp;
	private CTools m_tools;// Ctools

	private int m_pagecount = 1;
	/**
	 * Total pages, set by FirstAddList; the footer view is added only when this exceeds 1.
	 */
	private int m_pages = 0;
	private boolean m_state = false;
	private Thread mThread;
	/**
	 * Stays empty when "order" is neither "new" nor "hot".
	 */
	private String m_XmlPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soft_main_list);
		this.m_load = (LinearLayout) findViewById(R.id.info_loading);
		this.m_web = (LinearLayout) findViewById(R.id.info_web);
		this.m_list = (LinearLayout) findViewById(R.id.info_list);
		this.m_err = (LinearLayout) findViewById(R.id.info_err);
		// Only the loading panel stays visible until the first fetch reports back.
		this.m_err.setVisibility(View.GONE);
		
		this.m_web.setVisibility(View.GONE);
		this.m_list.setVisibility(View.GONE);
		// 设置按钮的事件
		this.m_btnReload = (Button) findViewById(R.id.info_btn_reload);
		this.m_btnReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_err.setVisibility(View.GONE);
				m_web.setVisibility(View.GONE);
				m_list.setVisibility(View.GONE);
				m_load.setVisibility(View.VISIBLE);

				 // Runs the full first load again, which replaces m_lstSoft.
				 mThread = new Thread(FirstAddList);
				 mThread.start();
			}

		});
		
		this.m_tools = new CTools();
		
		
	
		
		

		m_lvMain = (ListView) findViewById(R.id.info_listview);
		footView = LayoutInflater.from(this).inflate(
				R.layout.list_foot_loading, null);
		
		
	

		

		// The feed URL gets a pagesize query parameter taken from the same string resource that
		// FirstAddList later divides by.
		String order = this.getIntent().getExtras().getString("order");
		if ("new".equals(order)) {
			m_XmlPath = getString(R.string.newestXML) + "&pagesize="
					+ Integer.parseInt(getString(R.string.pagesize));
		} else if ("hot".equals(order)) {
			m_XmlPath = getString(R.string.HottstXML) + "&pagesize="
					+ Integer.parseInt(getString(R.string.pagesize));
		}

		
		
		
		 mThread = new Thread(FirstAddList);
		 mThread.start();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// m_adp is non-null only after a successful first load, so before that a resume refreshes
		// nothing.
		if (m_adp != null) {
			 mThread = new Thread(UpdateList);
			 mThread.start();
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			String tmpAppName;
			String tmpAppID;
			TextView tmpTxtV;

			switch (msg.what) {
			case 0:
				if (m_lstSoft != null) {
					m_load.setVisibility(View.GONE);
					m_list.setVisibility(View.VISIBLE);
					m_adp = new ListAdpter(m_lstSoft, Home_list.this, m_lvMain,
							footView, m_XmlPath,mHandler);

					// The footer is added before setAdapter and only when there is more than one
					// page.
					if (footView != null && m_pages > 1) {
						m_lvMain.addFooterView(footView);

					}
					m_lvMain.setAdapter(m_adp);
				}
				break;

			case 1:
				if (msg.obj != null) {
					// Message 1 carries the next page's items in obj; they are appended, and the
					// adapter is given the whole list again.
					m_lstSoft.addAll((List<CSoft>) msg.obj);
					m_adp.setListCSoft(m_lstSoft);
					m_adp.notifyDataSetChanged();

				}
				break;
			case 5:
				m_load.setVisibility(View.GONE);
				m_list.setVisibility(View.GONE);
				m_err.setVisibility(View.VISIBLE);
				break;
			case 10:
				m_adp.notifyDataSetChanged();

				break;
			case 101:
				if (msg.getData().getString("appname") != null
						&& msg.getData().getString("appid") != null) {
					tmpAppName = msg.getData().getString("appname");
					tmpAppID = msg.getData().getString("appid");
					// Rows are found by a tag made of name plus id, e.g. "Foo" and "12" give
					// "Foo12"; rows not currently shown are skipped.
					if (m_lvMain.findViewWithTag(tmpAppName + tmpAppID) != null) {
						tmpTxtV = (TextView) m_lvMain
								.findViewWithTag(tmpAppName + tmpAppID);
						tmpTxtV.setText("安装");
						m_tools.LoadBackGroundRes(R.drawable.btn_ins, tmpTxtV,Home_list.this);
						tmpTxtV.setTextColor(Color.WHITE);
						tmpTxtV.setEnabled(true);

					}
				}
				break;
			case 102:
				if (msg.getData().getString("appname") != null
						&& msg.getData().getString("appid") != null) {
					tmpAppName = msg.getData().getString("appname");
					tmpAppID = msg.getData().getString("appid");
					if (m_lvMain.findViewWithTag(tmpAppName + tmpAppID) != null) {
						tmpTxtV = (TextView) m_lvMain
								.findViewWithTag(tmpAppName + tmpAppID);
						// Message 102 puts the button back to its download look and reports the
						// failure; 101 switches it to install.
						tmpTxtV.setText("下载");
						m_tools.LoadBackGroundRes(R.drawable.btn_dl, tmpTxtV,Home_list.this);
						tmpTxtV.setEnabled(true);
						tmpTxtV.setTextColor(Color.WHITE);
						Toast.makeText(Home_list.this, tmpAppName + " 下载失败",
								Toast.LENGTH_SHORT).show();
					}

				}
				break;

			default:
				break;
			}
			// Runs after every message, so each message that arrives once the adapter exists
			// schedules another setState(true) 500 ms later.
			if (m_adp != null) {
				Handler handler = new Handler();
				handler.postDelayed(new splashhandler(), 500);

			}
		}
	};

	/**
	 * Posted with a delay by mHandler to set the adapter's state flag.
	 */
	class splashhandler implements Runnable {
		public void run() {

			m_adp.setState(true);

			return;
		}
	}

	Runnable FirstAddList = new Runnable() {

		public void run() {
			int intMess = 0;
			try {

				
				m_lstSoft = m_tools.GetXMLfromUrl(m_XmlPath);
				if (m_lstSoft != null) {
					// The total comes from the first item's count string. With a count of 45 and a
					// page size of 20, 45/20 = 2.25, and the ceiling is 3.
					m_pages = (int) Math.ceil((double) Integer.parseInt(m_lstSoft.get(0)
							.getCount())
							/ Integer.parseInt(Home_list.this
									.getString(R.string.pagesize)));
					intMess = 0;
				} else {
					intMess = 5;
				}
			} catch (Exception e) {

			}
			// On an exception intMess keeps its value, usually 0, so case 0 shows the list only if
			// m_lstSoft was assigned.
			mHandler.obtainMessage(intMess).sendToTarget();
		}
	};

	Runnable UpdateList = new Runnable() {

		public void run() {

			try {

				// Only posts message 10 so the adapter refresh happens on the UI thread.
				mHandler.obtainMessage(10).sendToTarget();
			} catch (Exception e) {

			}

		}
	};

}
