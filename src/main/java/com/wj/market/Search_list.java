/*
 * Shows search results for a key and lets the list adapter fetch more pages. onCreate builds the
 * query URL, and a background thread downloads and parses the first page, then posts to mHandler.
 * Message 0 replaces the loading view with the list and a fresh ListAdpter. Message 5 shows the
 * error panel, whose reload button runs the same thread again. Message 1 appends a page sent by
 * the adapter, and message 10 redraws the rows. Every message ends by calling setState(true) on
 * the adapter.
 */
package com.wj.market;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.factory.ListAdpter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Search results for the "key" extra, shown inside Main_Search. Pages load through ListAdpter,
 * which also opens the detail page of a row. An empty result shows an empty list.
 */
public class Search_list extends Activity {
	/**
	 * Loading, list and error panels; messages 0 and 5 each leave exactly one of them visible.
	 */
	private LinearLayout m_load;
	private LinearLayout m_list;
	private LinearLayout m_err;
	private ListView m_lvMain;
	private View footView;

	private List<CSoft> m_lstSoft;
	private ListAdpter m_adp;
	private CTools m_tools;
	/**
	 * Number of result pages, computed by FirstAddList from the count in the first item. It is 0
	 * when the result is empty or the count is not a number.
	 */
	private int m_pages = 0;
	private String m_XmlPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soft_main_list);
		m_load = (LinearLayout) findViewById(R.id.info_loading);
		m_list = (LinearLayout) findViewById(R.id.info_list);
		m_err = (LinearLayout) findViewById(R.id.info_err);
		findViewById(R.id.info_web).setVisibility(View.GONE);
		m_err.setVisibility(View.GONE);
		m_list.setVisibility(View.GONE);
		Button reload = (Button) findViewById(R.id.info_btn_reload);
		reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_err.setVisibility(View.GONE);
				m_load.setVisibility(View.VISIBLE);
				new Thread(FirstAddList).start();
			}
		});
		m_lvMain = (ListView) findViewById(R.id.info_listview);
		footView = LayoutInflater.from(this).inflate(R.layout.list_foot_loading, null);
		m_tools = CTools.getInstance();

		// getExtras() is null when the activity starts without extras, so the caller must pass
		// "key".
		String key = getIntent().getExtras().getString("key");
		try {
			// With a pagesize resource of 20 and key "qq", this gives searchXML +
			// "&pagesize=20&key=qq". A non-numeric pagesize throws NumberFormatException here.
			m_XmlPath = getString(R.string.searchXML) + "&pagesize="
					+ Integer.parseInt(getString(R.string.pagesize)) + "&key="
					+ URLEncoder.encode(key, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		new Thread(FirstAddList).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Row states may have changed while the detail page was open.
		mHandler.sendEmptyMessage(10);
	}

	@Override
	protected void onDestroy() {
		if (m_adp != null) {
			m_adp.recycleAdapter();
			m_adp = null;
		}
		super.onDestroy();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				m_load.setVisibility(View.GONE);
				m_list.setVisibility(View.VISIBLE);
				if (m_adp != null) {
					m_adp.recycleAdapter();
				}
				// The footer is removed first so that a reload never adds it twice.
				m_lvMain.removeFooterView(footView);
				m_adp = new ListAdpter(m_lstSoft, Search_list.this, m_lvMain,
						footView, m_XmlPath, mHandler);
				// The loading footer is added only when a second page exists to fetch.
				if (m_pages > 1) {
					m_lvMain.addFooterView(footView);
				}
				m_lvMain.setAdapter(m_adp);
				break;
			case 1:
				// The next page, from ListAdpter.
				if (msg.obj != null && m_adp != null) {
					// Pages accumulate in the same list, which is handed to the adapter again
					// before the redraw.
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
				if (m_adp != null) {
					m_adp.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
			// Runs after every message, including unknown ones.
			if (m_adp != null) {
				m_adp.setState(true);
			}
		}
	};

	private Runnable FirstAddList = new Runnable() {
		public void run() {
			List<CSoft> lst = m_tools.GetXMLfromUrl(m_XmlPath);
			if (lst == null) {
				mHandler.sendEmptyMessage(5);
				return;
			}
			int pages = 0;
			if (lst.size() > 0) {
				try {
					// A count of "45" with page size 20 gives 45/20 = 2.25, and ceil gives 3
					// pages.
					pages = (int) Math.ceil((double) Integer.parseInt(lst.get(0).getCount())
							/ Integer.parseInt(getString(R.string.pagesize)));
				} catch (NumberFormatException e) {
				}
			}
			// Both fields are written on the worker thread before message 0 is sent, so the
			// handler sees them when it handles that message.
			m_pages = pages;
			m_lstSoft = lst;
			mHandler.sendEmptyMessage(0);
		}
	};
}
