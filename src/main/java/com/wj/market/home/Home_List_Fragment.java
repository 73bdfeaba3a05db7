/*
 * Fetches one list of software entries from an XML address and shows it in a list, switching
 * between loading, list and error panels. setContentType picks that address, and it is read when
 * the activity is created. FirstAddList runs on a worker thread, fills m_lstSoft and m_pages, then
 * posts a result code to mHandler. mHandler runs on the thread that built the fragment, normally
 * the main thread, and creates the ListAdpter. The adapter also gets mHandler, so later messages
 * arrive here to append more rows, refresh them or change a row's button.
 */
package com.wj.market.home;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.factory.ListAdpter;
import com.wj.market.BaseFragment;
import com.wj.market.R;

import java.util.List;

public class Home_List_Fragment extends BaseFragment {

	private ListView m_lvMain; // info_listview
	private List<CSoft> m_lstSoft; // 存放xml解析的数据
	private ListAdpter m_adp; // listitem的adapter
	private LinearLayout m_load; // 请求状态
	private LinearLayout m_list; // listitem
	private LinearLayout m_err; // 错误页面
	private Button m_btnReload; // 刷新数据
	private CTools m_tools; // 请求xml的工具
 
	/**
	 * Set by FirstAddList; the footer is added to the list only when this is above 1.
	 */
	private int m_pages = 0; // 获取服务器上一共有多少页内容
	private View footView; // 底部刷新视图

	/**
	 * Stays empty when m_kind_type is neither "new" nor "hot".
	 */
	private String m_XmlPath = ""; // 请求xml的路径

	/**
	 * Message codes for mHandler; it also handles the literal codes 1, 101 and 102.
	 */
	private static final int LOAD_SUCCESS = 0;
	private static final int LOAD_REFRESH = 10;
	private static final int LOAD_FAIL = 5;
	private String m_kind_type;

	/**
	 * Must be called before onActivityCreated, because that is where the address is chosen from
	 * this value.
	 */
	public void setContentType(String type) {
		m_kind_type = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.soft_main_list, container, false);
	}

	/**
	 * Set true in onActivityCreated and false in onDestroy; mHandler drops every message while it
	 * is false, since a load thread can finish after the fragment is gone.
	 */
	private boolean isLive;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isLive = true;
		m_load = (LinearLayout) getView().findViewById(R.id.info_loading);
		m_list = (LinearLayout) getView().findViewById(R.id.info_list);
		m_err = (LinearLayout) getView().findViewById(R.id.info_err);
		m_lvMain = (ListView) getView().findViewById(R.id.info_listview);
		m_err.setVisibility(View.GONE);
		m_list.setVisibility(View.GONE);

		m_tools = CTools.getInstance();
		m_btnReload = (Button) getView().findViewById(R.id.info_btn_reload);
		// Reload puts the panels back to the loading state and starts the same FirstAddList
		// runnable again.
		m_btnReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_err.setVisibility(View.GONE);
				m_list.setVisibility(View.GONE);
				m_load.setVisibility(View.VISIBLE);
				mThread = new Thread(FirstAddList);
				mThread.start();
			}
		});

		// Inflated once with no parent and handed to each adapter; it is attached to the list only
		// after a successful load.
		footView = LayoutInflater.from(getActivity()).inflate(R.layout.list_foot_loading, null);

		// The page size is parsed to an int, so a non-numeric pagesize string throws here.
		if (m_kind_type != null && m_kind_type.equals("new")) {
			// 最新上传更多
			m_XmlPath = getString(R.string.newestXML) + "&pagesize="
					+ Integer.parseInt(getString(R.string.pagesize));
		} else if (m_kind_type != null && m_kind_type.equals("hot")) {
			// 热门更多
			m_XmlPath = getString(R.string.HottstXML) + "&pagesize="
					+ Integer.parseInt(getString(R.string.pagesize));
		}
		mThread = new Thread(FirstAddList);
		mThread.start();

	}

	private Thread mThread;

	@Override
	public void onResume() {
		super.onResume();
		if (m_adp != null) {
			m_adp.notifyDataSetChanged();
		}
	}
 
	@Override
	public void onDestroy() {
		if (m_adp != null) {
			m_adp.recycleAdapter();
			m_adp = null;
		}
		isLive = false;
		m_tools = null;
		m_lstSoft = null;
		m_lvMain = null;

		mThread = null;
		footView = null;
		super.onDestroy();
	}

	/**
	 * 第一次加载数据 通过主页传过来的url地址解析xml的数据放入m_lstSoft
	 */
	Runnable FirstAddList = new Runnable() {
		@Override
		public void run() {
			int intMess = LOAD_SUCCESS;
			try {
				m_lstSoft = m_tools.GetXMLfromUrl(m_XmlPath);
				if (m_lstSoft != null) {
					m_pages = (int) Math.ceil(
							Integer.parseInt(m_lstSoft.get(0).getCount())
									/ (double) Integer.parseInt(getString(R.string.pagesize)));
					intMess = LOAD_SUCCESS;
				} else {
					intMess = LOAD_FAIL;
				}

			} catch (Exception e) {
			}
			// Hands the result to the main thread; no views are touched from this worker thread.
			mHandler.obtainMessage(intMess).sendToTarget();
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isLive)
				return;
			switch (msg.what) {
			case LOAD_SUCCESS:
				if (m_lstSoft != null) {
					m_load.setVisibility(View.GONE);
					m_list.setVisibility(View.VISIBLE);
					// On reload the previous adapter is released before a new one is built over
					// the fresh list.
					if (m_adp != null) {
						m_adp.recycleAdapter();
						m_adp = null;
					}
					m_adp = new ListAdpter(m_lstSoft, Home_List_Fragment.this,
							m_lvMain, footView, m_XmlPath, mHandler);
					if (footView != null && m_pages > 1)
						m_lvMain.addFooterView(footView);
					m_lvMain.setAdapter(m_adp);
				}

				break;
			case LOAD_FAIL:
				m_load.setVisibility(View.GONE);
				m_list.setVisibility(View.GONE);
				m_err.setVisibility(View.VISIBLE);
				break;

			// obj carries the next page as a List<CSoft>; it is appended to the shared list, which
			// is then handed back to the adapter.
			case 1:// 加载更多：追加数据并刷新列表
				if (msg.obj != null) {
					m_lstSoft.addAll((List<CSoft>) msg.obj);
					m_adp.setListCSoft(m_lstSoft);
					m_adp.notifyDataSetChanged();
				}
				break;

			case LOAD_REFRESH:
				if (m_adp != null) {
					m_adp.notifyDataSetChanged();
				}
				break;

			case 101:

				if (msg.getData().getString("appname") != null
						&& msg.getData().getString("appid") != null) {
					String tmpAppName = msg.getData().getString("appname");
					String tmpAppID = msg.getData().getString("appid");

					// Rows are found by the tag appname + appid, e.g. "Foo" and "12" give "Foo12";
					// rows not on screen are not found, so they are left unchanged.
					if (m_lvMain.findViewWithTag(tmpAppName + tmpAppID) != null) {
						TextView tmpTxtV = (TextView) m_lvMain
								.findViewWithTag(tmpAppName + tmpAppID);
						tmpTxtV.setText("安装");
						tmpTxtV.setBackgroundResource(R.drawable.btn_ins);
						tmpTxtV.setTextColor(Color.WHITE);
						tmpTxtV.setEnabled(true);
					}
				}
				break;

			case 102:

				if (msg.getData().getString("appname") != null
						&& msg.getData().getString("appid") != null) {
					String tmpAppName = msg.getData().getString("appname");
					String tmpAppID = msg.getData().getString("appid");

					if (m_lvMain.findViewWithTag(tmpAppName + tmpAppID) != null) {
						TextView tmpTxtV = (TextView) m_lvMain
								.findViewWithTag(tmpAppName + tmpAppID);
						// Puts the button back to its download label and background, and shows a
						// toast naming the app that failed.
						tmpTxtV.setText("下载");
						tmpTxtV.setEnabled(true);
						tmpTxtV.setTextColor(Color.WHITE);
						tmpTxtV.setBackgroundResource(R.drawable.btn_dl);

						Toast.makeText(getActivity(),
								tmpAppName + " 下载失败", Toast.LENGTH_SHORT
										).show();
					}
				}

				break;
			}
			// Runs after every code, including ones with no matching case.
			if (m_adp != null) {
				m_adp.setState(true);
			}
		}

	};
}
