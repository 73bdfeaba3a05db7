/*
 * Shows one paged list of software entries for a category tab. setContentType must be called
 * before onActivityCreated, which builds the request URLs from the stored id, order and index and
 * starts the first load on a background thread. The FirstAddList runnable fetches and parses the
 * XML list, then posts a message code to mHandler. On the UI thread the handler swaps the loading,
 * list and error panels and builds a ListAdpter. That adapter receives the handler and the page
 * URL. The handler also merges later pages (code 1) and updates a row's button for install (101)
 * or failed download (102).
 */
package com.wj.market.kind;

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

public class Sub_List_Fragment extends BaseFragment {
	/**
	 * Used from onResume to redraw rows; it differs from the codes 0, 1, 5, 101 and 102 that the
	 * handler also handles.
	 */
	private static final int REFRESH_LIST = 10;
	private String m_kind_id;
	private int mIndex;
	private String m_order;
	private String m_XmlPath_fst = "";
	private String m_XmlPath_page = "";
	private String m_XmlPath_fst2 = "";
	private String m_XmlPath_page2 = "";
	private ListView m_lvMain;
	private LinearLayout m_load;
	private CTools m_tools = CTools.getInstance();
	private LinearLayout m_list;
	private LinearLayout m_err;
	private Button m_btnReload;
	private Thread mThread;

	private List<CSoft> m_lstSoft;
	/**
	 * Page count from the first load, rounded up from the reported total at ten entries per page.
	 */
	private int m_pages = 0;

	private ListAdpter m_adp;
	private View footView;

	/**
	 * Index 0 or 1 selects the kind-list URL with order o; any higher index selects the
	 * subject-list URL with id s.
	 */
	public void setContentType(String id, String order, int index) {
		m_kind_id = id;
		m_order = order;
		mIndex = index;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.soft_main_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		m_load = (LinearLayout) getView().findViewById(R.id.info_loading);
		m_list = (LinearLayout) getView().findViewById(R.id.info_list);
		m_err = (LinearLayout) getView().findViewById(R.id.info_err);
		// Only the loading panel starts visible; the handler switches to the list or the error
		// panel.
		m_err.setVisibility(View.GONE);
		m_list.setVisibility(View.GONE);
		m_tools = CTools.getInstance();
		m_btnReload = (Button) getView().findViewById(R.id.info_btn_reload);
		m_btnReload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_err.setVisibility(View.GONE);
				m_list.setVisibility(View.GONE);
				m_load.setVisibility(View.VISIBLE);
				// Reload repeats the first fetch; handler case 0 then recycles any previous
				// adapter before building a new one.
				mThread = new Thread(FirstAddList);
				mThread.start();
			}
		});
		m_lvMain = (ListView) getView().findViewById(R.id.info_listview);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		footView = inflater.inflate(R.layout.list_foot_loading, null);

		// 生成xml地址
		m_XmlPath_fst = getString(R.string.KindListXML)
				+ "&pagesize=" + Integer.parseInt(getString(R.string.pagesize))
				+ "&c=" + m_kind_id
				+ "&o=" + m_order;
		// The kind tabs' ListAdpter receives this URL and appends the page number after "&p=".
		m_XmlPath_page = m_XmlPath_fst + "&p=";

		// The subject URL ignores m_kind_id and uses the order value as its s parameter.
		m_XmlPath_fst2 = getString(R.string.subjectXMLList) + "&s=" + m_order;
		// The subject list URL carries no page parameter, so its page URL is the same string;
		// ListAdpter appends "&p=" and the page number to it.
		m_XmlPath_page2 = m_XmlPath_fst2;

		mThread = new Thread(FirstAddList);
		mThread.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// REFRESH_LIST redraws the list so row states are refreshed on return.
		mHandler.sendEmptyMessage(REFRESH_LIST);
	}
	
	@Override
	public void onDestroy() {
		// Lets the adapter free its resources before the fragment goes away.
		if (m_adp != null) {
			m_adp.recycleAdapter();
			m_adp = null;
		}
		super.onDestroy();
	}

	Runnable FirstAddList = new Runnable() {

		@Override
		public void run() {
			int intMess = 0;
			try {
				// Same index rule as the handler's adapter choice, so the first page and later
				// pages come from the same list.
				if (mIndex < 2) 
					m_lstSoft = m_tools.GetXMLfromUrl(m_XmlPath_fst);
				else
					m_lstSoft = m_tools.GetXMLfromUrl(m_XmlPath_fst2);
					
				if (m_lstSoft != null) {
					// The total count is read from the first entry. For example, a count of "25"
					// gives ceil(2.5) = 3 pages.
					m_pages = (int) Math.ceil(Integer.parseInt(m_lstSoft
							.get(0).getCount()) / 10.0);
				} else {
					// Code 5 shows the error panel with its reload button.
					intMess = 5;
				}

			} catch (Exception e) {

			}
			// Any exception is swallowed, so code 0 is still sent and the handler's null check
			// decides what appears.
			mHandler.obtainMessage(intMess).sendToTarget();
		}
	};

	/**
	 * Created with the fragment on the UI thread, so the view changes here are safe to make from
	 * messages posted by background threads.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 初次加载列表
					if (m_lstSoft != null) {
						m_load.setVisibility(View.GONE);
						m_list.setVisibility(View.VISIBLE);
						// The old adapter is recycled first because a reload builds a new one over
						// the same ListView.
						if (m_adp != null) {
							m_adp.recycleAdapter();
							m_adp = null;
						}
						m_adp = new ListAdpter(
								m_lstSoft, Sub_List_Fragment.this, m_lvMain,
								footView, mIndex < 2 ? m_XmlPath_page : m_XmlPath_page2, mHandler);
						m_lvMain.setAdapter(m_adp);
					}
					break;
			case 1:// 滚动到底部时加载下一页
				// A later page arrives as a list in msg.obj; it is appended and the footer spinner
				// is removed.
				if (msg.obj != null) {
					m_lvMain.removeFooterView(footView);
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
			case REFRESH_LIST:
				if (m_adp != null) {
					m_adp.notifyDataSetChanged();
				}
				break;
			// Rows are found by a tag made of app name plus app id, so the button is updated only
			// if that row is currently in the list's view tree.
			case 101:
				// 安装
				if (msg.getData().getString("appname") != null 
						&& msg.getData().getString("appid") != null ) {
					String tmpAppName = msg.getData().getString("appname");
					String tmpAppID = msg.getData().getString("appid");
					
					if (m_lvMain.findViewWithTag(tmpAppName + tmpAppID) != null) {
						TextView tmpTxtV = (TextView) m_lvMain.findViewWithTag(tmpAppName + tmpAppID);
						tmpTxtV.setText("安装");
						tmpTxtV.setBackgroundResource(R.drawable.btn_ins);
						tmpTxtV.setTextColor(Color.WHITE);
						tmpTxtV.setEnabled(true);
					}
				}
				break;
			case 102:
				// 下载失败
				if (msg.getData().getString("appname") != null 
						&& msg.getData().getString("appid") != null ) {
					String tmpAppName = msg.getData().getString("appname");
					String tmpAppID = msg.getData().getString("appid");
					
					if (m_lvMain.findViewWithTag(tmpAppName + tmpAppID) != null) {
						TextView tmpTxtV = (TextView) m_lvMain.findViewWithTag(tmpAppName + tmpAppID);
						tmpTxtV.setText("下载");
						tmpTxtV.setBackgroundResource(R.drawable.btn_dl);
						tmpTxtV.setTextColor(Color.WHITE);
						tmpTxtV.setEnabled(true);
						Toast.makeText(getActivity(), tmpAppName + " 下载失败", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
			
			// Every handled message, whatever its code, ends by calling setState(true) on the
			// adapter if one exists.
			if(m_adp != null)
				m_adp.setState(true);
		}
	};
}
