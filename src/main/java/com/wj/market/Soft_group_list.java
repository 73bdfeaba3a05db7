/*
 * Lists the software entries of one subject or category. onCreate builds a paged XML query from
 * the intent extras and starts FirstAddList on a background thread, which fetches the first page
 * and reports through mHandler. Depending on the message, the handler does one of four things: it
 * shows the list with a ListAdpter, shows the error panel, appends later pages that arrive as
 * message 1, or resets a row's button on messages 101 and 102. The same handler is handed to the
 * adapter. Once the adapter exists, every message also schedules splashhandler to switch the
 * adapter's state on after 500 ms.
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

public class Soft_group_list extends Activity {
	private int m_pagecount = 1;
	private int m_pages = 0;
	private ListAdpter m_adp;
	private Thread mThread;
	private List<CSoft> m_lstSoft;
	private boolean m_state = false;
	private View footView;
	private CTools m_tools;
	private String m_id;
	private String m_order;
	/**
	 * First-page query URL; m_XmlPath_page is the same URL ending in "&p=" so a page number can be
	 * appended to it.
	 */
	private String m_XmlPath_fst = "";
	private String m_XmlPath_page = "";
	private ListView m_lvMain;
	private LinearLayout m_load;
	private LinearLayout m_web;
	private LinearLayout m_list;
	private LinearLayout m_err;
	private Button m_btnReload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soft_main_list);
		m_load = (LinearLayout) findViewById(R.id.info_loading);
		m_web = (LinearLayout) findViewById(R.id.info_web);
		m_list = (LinearLayout) findViewById(R.id.info_list);
		m_err = (LinearLayout) findViewById(R.id.info_err);

		m_err.setVisibility(View.GONE);
		m_web.setVisibility(View.GONE);
		m_list.setVisibility(View.GONE);

		m_btnReload = (Button) findViewById(R.id.info_btn_reload);
		// Retry from the error panel: resets the panels to the loading state and runs FirstAddList
		// again on a new thread, whose result goes through the same handler cases.
		m_btnReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_err.setVisibility(View.GONE);
				m_web.setVisibility(View.GONE);
				m_list.setVisibility(View.GONE);
				m_load.setVisibility(View.VISIBLE);
				mThread = new Thread(FirstAddList);
				mThread.start();
			}
		});

		m_tools = new CTools();

		m_lvMain = (ListView) findViewById(R.id.info_listview);
		footView = LayoutInflater.from(Soft_group_list.this).inflate(
				R.layout.list_foot_loading, null);// 加载进度条loading

		Bundle bd = this.getIntent().getExtras();

		String strKind = bd.getString("kind");
		m_id = bd.getString("id");
		m_order = bd.getString("order");

		// Kind "0" queries a subject list keyed by s=id; any other kind queries a category list
		// keyed by c=id and ordered by o=order. The pagesize resource is parsed as an int, so a
		// non-numeric value throws here.
		if ("0".equals(strKind)) {
			m_XmlPath_fst = this.getString(R.string.subjectXMLList)
					+ "&pagesize="
					+ Integer.parseInt(this.getString(R.string.pagesize))
					+ "&s=" + m_id;
		} else {
			m_XmlPath_fst = this.getString(R.string.KindListXML) + "&pagesize="
					+ Integer.parseInt(this.getString(R.string.pagesize))
					+ "&c=" + m_id + "&o=" + m_order;
		}
		m_XmlPath_page = m_XmlPath_fst + "&p=";

		mThread = new Thread(FirstAddList);// 开启线程

		mThread.start();
	}

	// 第一次加载页面。
	Runnable FirstAddList = new Runnable() {
		// Runs off the UI thread. A null result sends message 5 and otherwise message 0. Any
		// exception, such as an empty list failing get(0) or a non-numeric count, is swallowed and
		// message 0 still goes out, so case 0 must check for a null list itself.
		public void run() {
			int intMess = 0;
			try {
				m_lstSoft = m_tools.GetXMLfromUrl(m_XmlPath_fst);
				if (m_lstSoft != null) {
					// Page count from the total carried by the first entry, ten per page: a count
					// of "23" gives ceil(2.3) = 3.
					m_pages = (int) Math.ceil(Integer.parseInt(m_lstSoft.get(0)
							.getCount()) / 10.0);
				} else {
					intMess = 5;
				}
			} catch (Exception e) {
			}
			mHandler.obtainMessage(intMess).sendToTarget();
		}
	};

	// 更新Handler
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (m_lstSoft != null) {
					m_load.setVisibility(View.GONE);
					m_list.setVisibility(View.VISIBLE);
					// The adapter receives the page URL and this handler, so it can deliver later
					// pages back as message 1.
					m_adp = new ListAdpter(m_lstSoft,
							Soft_group_list.this, m_lvMain,
							footView, m_XmlPath_page, mHandler);
					m_lvMain.setAdapter(m_adp);
				}
				break;
			// msg.obj holds the next page's entries; they are appended to the shared m_lstSoft and
			// the loading footer is removed before the adapter is refreshed.
			case 1:
				if (msg.obj != null) {
					m_lvMain.removeFooterView(footView);
					List<CSoft> temList = (List<CSoft>) msg.obj;
					m_lstSoft.addAll(temList);
					m_adp.setListCSoft(m_lstSoft);
					m_adp.notifyDataSetChanged();
				}
				break;
			case 5:
				m_load.setVisibility(View.GONE);
				m_list.setVisibility(View.GONE);
				m_err.setVisibility(View.VISIBLE);

				break;
			// Each row's button is found by the tag app name plus app id, and only if that row is
			// currently shown, otherwise nothing changes; 101 turns it into an enabled install
			// button.
			case 101:
				if (msg.getData().getString("appname") != null
						&& msg.getData().getString("appid") != null) {
					String tmpAppName = msg.getData().getString("appname");
					String tmpAppID = msg.getData().getString("appid");
					if (m_lvMain.findViewWithTag(tmpAppName + tmpAppID) != null) {
						TextView tmpTxtV = (TextView) m_lvMain
								.findViewWithTag(tmpAppName + tmpAppID);
						tmpTxtV.setText("安装");
						m_tools.LoadBackGroundRes(R.drawable.btn_ins, tmpTxtV,
								Soft_group_list.this);
						tmpTxtV.setTextColor(Color.WHITE);
						tmpTxtV.setEnabled(true);
					}
				}
				break;
			// Same lookup as 101, but restores the download button and reports the failure in a
			// toast.
			case 102:
				if (msg.getData().getString("appname") != null
						&& msg.getData().getString("appid") != null) {
					String tmpAppName = msg.getData().getString("appname");
					String tmpAppID = msg.getData().getString("appid");
					if (m_lvMain.findViewWithTag(tmpAppName + tmpAppID) != null) {
						TextView tmpTxtV = (TextView) m_lvMain
								.findViewWithTag(tmpAppName + tmpAppID);
						tmpTxtV.setText("下载");
						m_tools.LoadBackGroundRes(R.drawable.btn_dl, tmpTxtV,
								Soft_group_list.this);
						tmpTxtV.setTextColor(Color.WHITE);
						tmpTxtV.setEnabled(true);

						Toast.makeText(Soft_group_list.this,
								tmpAppName + " 下载失败", Toast.LENGTH_SHORT)
								.show();
					}
				}
				break;
			}
			// Runs after every message once an adapter exists, so each message queues another
			// delayed setState(true) call.
			if (m_adp != null) {
				Handler handler = new Handler();
				handler.postDelayed(new splashhandler(), 500);
			}
		}
	};

	/**
	 * Delayed task that calls setState(true) on the adapter; it relies on m_adp being non-null,
	 * which the check before posting ensures.
	 */
	class splashhandler implements Runnable {
		public void run() {
			m_adp.setState(true);
		}
	}

}
