/*
 * Binds a list of CSoft rows to a ListView, loads further pages as the user scrolls and opens a
 * detail screen when a row is tapped. Each row's button label is recomputed on every bind from
 * CTools.getAppState. A tap re-reads that state and starts, pauses or resumes a download through
 * MarketDownloadManager, installs, or opens the app. Paging is gated by m_isUnScrolling, which
 * this class sets back to true only through setState. When the gate is open and the list nears its
 * end, a worker thread runs AddList, which fetches the next page and posts it to the handler as
 * message 1. Message 10 is posted with a delay after installs, failed opens and completed
 * downloads, and recycleAdapter releases the receiver and references when the list is torn down.
 */
package com.wj.factory;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.wj.market.MarketApplication;
import com.wj.market.R;
import com.wj.market.Soft_info_main;
import com.wj.market.download.MarketDownloadManager;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The ViewHolder pattern caches row views, and the row button's enclosing layout carries the click
 * listener.
 */
public class ListAdpter extends BaseAdapter {
	private LayoutInflater li;
	// 内容列表
	private List<CSoft> m_lst;
	/**
	 * Loads row icons, and is built from the Activity or from the Fragment's root view depending
	 * on the constructor.
	 */
	private AQuery m_AQuery;// aquery.jar
	// 线程
	private Thread mThread;
	// 当前Fragment，用于获取Activity，如果gridview/listview被嵌套在fragment中需要
	private Fragment m_Fragment;

	private Context m_context;
	private ListView m_listV;
	private CTools m_tools;
	/**
	 * Number of the last page requested; it starts at 1 because the list passed in is page one.
	 */
	private int m_pagecount;
	// 页数
	private int m_pages;
	// 列表页脚部分
	private View m_vFoot;
	// 是否允许加载下一页
	private boolean m_isUnScrolling;
	/**
	 * Base query URL for paging. AddList strips any literal "&p=" and appends "&p=" plus the page
	 * number only to the request string, so this field normally stays the base, e.g. "...?k=1"
	 * becomes "...?k=1&p=2".
	 */
	private String m_XmlPath;
	/**
	 * Receives message 1 carrying each fetched page and delayed message 10 after state changes; it
	 * is nulled by recycleAdapter.
	 */
	private Handler m_Handler;
	private MarketDownloadManager mMDM;
	/**
	 * Registered each time a download is started from a row and unregistered in recycleAdapter.
	 */
	private CompleteReceiver completeReceiver;

	/**
	 * Activity variant. The list must not be null since its size is read, but ListV may be null,
	 * in which case no scroll or click listeners are attached.
	 */
	public ListAdpter(List<CSoft> list, Activity act, ListView ListV,
			View vFoot, String xml, Handler pHandler) {
		li = (LayoutInflater) MarketApplication.getMarketApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_lst = new ArrayList<CSoft>();
		m_tools = CTools.getInstance();
		m_pagecount = 1;
		m_pages = 0;
		m_lst = list;
		m_AQuery = new AQuery(act);
		m_context = act;
		m_listV = ListV;
		mMDM = MarketDownloadManager.getInstance();
		completeReceiver = new CompleteReceiver();
		if (list.size() > 0) {
			// The first row's Count is taken as the total for the whole list, rounded up to whole
			// pages: Count 45 with a page size of 20 gives 3. A non-numeric Count or pagesize
			// throws NumberFormatException.
			m_pages = (int) Math
					.ceil((double) Integer.parseInt(list.get(0).getCount())
							/ Integer.parseInt(m_context
									.getString(R.string.pagesize)));
		} else {
			m_pages = 0;
		}
		m_isUnScrolling = false;
		m_vFoot = vFoot;
		m_XmlPath = xml;
		m_Handler = pHandler;

		if (m_listV != null) {
			m_listV.setOnScrollListener(new OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// 如果值为false，不执行
					if (!m_isUnScrolling) {
						return;
					}

					// Fires within 8 rows of the end: first visible 10, 7 visible, 25 total gives
					// 25 >= 25, so the next page is loaded.
					if ((firstVisibleItem + visibleItemCount + 8) >= totalItemCount) {
						if (m_pagecount < m_pages) {
							// The gate is closed before the thread starts so further onScroll
							// calls cannot spawn a second fetch for the same page.
							m_isUnScrolling = false;
							mThread = new Thread(AddList);
							mThread.start();
						} else {
							m_isUnScrolling = false;
							// All pages are loaded (m_pagecount has reached m_pages), so the
							// loading footer is dropped and the gate stays closed.
							m_listV.removeFooterView(m_vFoot);
						}
					}
				}

			});

			m_listV.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String listType = (String) m_listV.getTag();
					int pos = position;
					// A list tagged "subject" has its data offset by one row, so tapped position 1
					// maps to m_lst index 0.
					if (listType != null && listType.equals("subject")) {
						pos = position - 1;
					}

					CSoft selectedSoft = m_lst.get(pos);

					// The chosen item is stored in a shared static in addition to being passed
					// field by field as extras.
					GloubVariables.gCSoft = selectedSoft;
					Log.e("H4c", "设全 1:" + selectedSoft.getSoftID());

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("xml", "");
					bundle.putString("title", selectedSoft.getTitle());
					bundle.putString("ico", selectedSoft.getIcoUrl());
					bundle.putString("size", selectedSoft.getSize());
					bundle.putString("softid", selectedSoft.getSoftID());
					bundle.putString("ver", selectedSoft.getVer());
					bundle.putString("vercode", selectedSoft.getVerCode());
					bundle.putString("pname", selectedSoft.getPackageName());
					bundle.putString("grade", selectedSoft.getGrade());
					bundle.putString("url", selectedSoft.getURL());
					intent.putExtras(bundle);

					intent.setClass(m_context, Soft_info_main.class);
					m_context.startActivity(intent);
				}

			});
		}
	}

	/**
	 * Tears the adapter down; afterwards getView and clicks would hit null fields, so it must be
	 * the last call. The unregister is wrapped because it throws if the receiver was never
	 * registered, which happens when no download was started.
	 */
	public void recycleAdapter() {
		m_lst.clear();
		errorInfo.clear();

		try {
			m_context.unregisterReceiver(completeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		m_context = null;
		m_listV = null;
		mThread = null;
		m_vFoot = null;
		m_Handler = null;
		m_Fragment = null;
		m_AQuery = null;
	}

	/**
	 * Fragment variant: ListV must be non-null here, and the context is an application context,
	 * which is why the item click adds FLAG_ACTIVITY_NEW_TASK.
	 */
	public ListAdpter(List<CSoft> list, Fragment _act, ListView ListV,
			View vFoot, String xml, Handler pHandler) {
		li = (LayoutInflater) MarketApplication.getMarketApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_tools = CTools.getInstance();
		m_pagecount = 1;
		m_pages = 0;
		m_lst = list;
		m_Fragment = _act;
		m_AQuery = new AQuery(m_Fragment.getView());

		mMDM = MarketDownloadManager.getInstance();
		completeReceiver = new CompleteReceiver();
		if (m_Fragment.getActivity() != null) {
			m_context = m_Fragment.getActivity().getApplicationContext();
		} else {
			m_context = MarketApplication.getMarketApplicationContext();
		}
		m_listV = ListV;
		if (list.size() > 0) {
			m_pages = (int) Math
					.ceil((double) Integer.parseInt(list.get(0).getCount())
							/ Integer.parseInt(m_context
									.getString(R.string.pagesize)));
		} else {
			m_pages = 0;
		}
		m_isUnScrolling = false;
		m_vFoot = vFoot;
		m_XmlPath = xml;
		m_Handler = pHandler;

		m_listV.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 如果值为false，不执行
				if (!m_isUnScrolling) {
					return;
				}

				if ((firstVisibleItem + visibleItemCount + 8) >= totalItemCount) {
					if (m_pagecount < m_pages) {
						m_isUnScrolling = false;
						mThread = new Thread(AddList);
						mThread.start();
					} else {
						m_isUnScrolling = false;
						m_listV.removeFooterView(m_vFoot);
					}
				}
			}

		});

		m_listV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Unlike the Activity variant, no "subject" offset is applied here.
				CSoft selectedSoft = m_lst.get(position);

				GloubVariables.gCSoft = selectedSoft;
				Log.e("H4c", "设全 2:" + selectedSoft.getSoftID());

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("xml", "");
				bundle.putString("title", selectedSoft.getTitle());
				bundle.putString("ico", selectedSoft.getIcoUrl());
				bundle.putString("size", selectedSoft.getSize());
				bundle.putString("softid", selectedSoft.getSoftID());
				bundle.putString("ver", selectedSoft.getVer());
				bundle.putString("vercode", selectedSoft.getVerCode());
				bundle.putString("pname", selectedSoft.getPackageName());
				bundle.putString("grade", selectedSoft.getGrade());
				bundle.putString("url", selectedSoft.getURL());
				intent.putExtras(bundle);

				intent.setClass(m_context, Soft_info_main.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				m_context.startActivity(intent);
			}
		});

	}

	/**
	 * Swaps the backing list without notifying; callers call updateView or notifyDataSetChanged
	 * afterwards.
	 */
	public void setListCSoft(List<CSoft> list) {
		m_lst = list;
	}

	/**
	 * The only way paging is re-enabled after a fetch, so the handler consuming message 1 is
	 * expected to call setState(true) when more pages may follow.
	 */
	public void setState(boolean stat) {
		m_isUnScrolling = stat;
	}

	@Override
	public int getCount() {
		return m_lst.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Inflates a row only when no recycled view is given, otherwise reuses the cached ViewHolder
	 * from its tag.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = li.inflate(R.layout.soft_list_item, null);
			holder = new ViewHolder();
			holder.btn_zone = ((LinearLayout) view
					.findViewById(R.id.soft_item_btn));
			holder.tvTitle = ((TextView) view.findViewById(R.id.soft_item_title));
			holder.tvSize = ((TextView) view.findViewById(R.id.soft_item_size));
			holder.tvVer = ((TextView) view.findViewById(R.id.soft_item_ver));
			holder.btn = ((TextView) view
					.findViewById(R.id.soft_item_txtStatus));

			holder.imgIco = ((ImageView) view.findViewById(R.id.soft_item_ico));
			holder.imgGrade = ((ImageView) view
					.findViewById(R.id.soft_item_grade));

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final CSoft currentSoft = m_lst.get(position);
		holder.tvTitle.setText(currentSoft.getTitle());
		holder.tvSize.setText(currentSoft.getSize());
		holder.tvVer.setText(currentSoft.getLanguage() + " "
				+ currentSoft.getVer());
		holder.btn.setTag(currentSoft.getTitle() + currentSoft.getSoftID());

		if (GloubVariables.isShowPhoto()) {
			m_AQuery.id(holder.imgIco).image(currentSoft.getIcoUrl(), true,
					true, 45, R.drawable.woji,
					MarketConstants.DEFAULT_BITMAP, 0);
		} else {
			m_AQuery.id(holder.imgIco).image(R.drawable.woji);
		}
		// Grade must be a numeric string; anything else throws NumberFormatException during
		// binding.
		m_tools.LoadGrade(Integer.parseInt(currentSoft.getGrade()),
				holder.imgGrade);

		// 判断程序当前状态
		switch (m_tools.getAppState(currentSoft.getPackageName(),
				currentSoft.getSoftID(), currentSoft.getDownloadId())) {
		case MarketConstants.FILE_STATE_DEFAULT:// 未下载
			holder.btn.setText("下载");
			holder.btn.setBackgroundResource(R.drawable.btn_dl);
			break;

		case DownloadManager.STATUS_PENDING:
			holder.btn.setText("等待");
			holder.btn.setBackgroundResource(R.drawable.btn_dl);
			break;

		case DownloadManager.STATUS_RUNNING:
			holder.btn.setText("暂停");
			holder.btn.setBackgroundResource(R.drawable.btn_dl);
			break;

		case DownloadManager.STATUS_PAUSED:
			holder.btn.setText("继续");
			holder.btn.setBackgroundResource(R.drawable.btn_dl);
			break;

		case DownloadManager.STATUS_SUCCESSFUL:
			if (GloubVariables.SETTING_ROOT_BACKINSTALL
					&& GloubVariables.isRootInstalling != 0) {
				holder.btn.setText("安装中");
			} else {
				holder.btn.setText("安装");
			}

			// Removing pending message 10 first debounces rebinds: many rows in this state yield
			// one message 5 seconds after the last bind.
			if (GloubVariables.SETTING_ROOT_BACKINSTALL) {
				m_Handler.removeMessages(10);
				m_Handler.sendEmptyMessageDelayed(10, 5000);
			}
			holder.btn.setBackgroundResource(R.drawable.btn_ins);
			break;

		case DownloadManager.STATUS_FAILED:
			holder.btn.setText("错误");
			holder.btn.setBackgroundResource(R.drawable.btn_dl);
			// errorInfo holds download ids already reported, so the failure toast appears once per
			// id across repeated rebinds rather than on every scroll.
			if (!errorInfo.contains(currentSoft.getDownloadId() + "")) {
				Toast.makeText(
						m_context,
						currentSoft.getTitle()
								+ "下载错误，可能是"
								+ mMDM.getFailReasonByDownloadId(
										currentSoft.getDownloadId()),
						Toast.LENGTH_SHORT).show();
				errorInfo.add(currentSoft.getDownloadId() + "");
			}
			break;

		case MarketConstants.FILE_STATE_UPDATEABLE:// 可更新
			holder.btn.setText("更新");
			holder.btn.setBackgroundResource(R.drawable.btn_update);
			break;

		case MarketConstants.FILE_STATE_INSTALLED:// 已安装
			holder.btn.setText("打开");
			holder.btn.setBackgroundResource(R.drawable.btn_ins);
			break;
		}

		// The listener captures position and reads m_lst at click time, so it acts on whatever
		// item is at that index when tapped.
		holder.btn_zone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CSoft tmpSoft = m_lst.get(position);
				clickDownloadButton(((TextView) v
						.findViewById(R.id.soft_item_txtStatus)), tmpSoft);
			}
		});

		return view;
	}

	/**
	 * Download ids, as strings, whose failure has been toasted; an id is removed when its row is
	 * clicked again.
	 */
	private ArrayList<String> errorInfo = new ArrayList<String>();

	/**
	 * State is read again here instead of trusting the label, because the download may have
	 * advanced since the row was bound.
	 */
	private void clickDownloadButton(TextView tv, CSoft tmpSoft) {
		switch (m_tools.getAppState(tmpSoft.getPackageName(),
				tmpSoft.getSoftID(), tmpSoft.getDownloadId())) {
		case MarketConstants.FILE_STATE_DEFAULT:
		case DownloadManager.STATUS_FAILED:
		case MarketConstants.FILE_STATE_UPDATEABLE:
			m_context.registerReceiver(completeReceiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			final long downloadId = mMDM.addDownloadTask(tmpSoft.getURL(),
					tmpSoft.getSoftID(), tmpSoft.getTitle(),
					tmpSoft.getIcoUrl(), tmpSoft.getVer(),
					tmpSoft.getVerCode(), tmpSoft.getPackageName());
			// Storing the new id on the item lets later getAppState calls and the failure check
			// track this download.
			tmpSoft.setDownloadId(downloadId);
			tv.setText("暂停");
			tv.setBackgroundResource(R.drawable.btn_dl);
			break;
		case DownloadManager.STATUS_RUNNING:
			mMDM.pauseDownloadTask(tmpSoft.getDownloadId());
			tv.setText("继续");
			tv.setBackgroundResource(R.drawable.btn_dl);
			break;

		case DownloadManager.STATUS_PAUSED:
			mMDM.resumeDownloadTask(tmpSoft.getDownloadId());
			tv.setText("暂停");
			tv.setBackgroundResource(R.drawable.btn_dl);
			break;

		case DownloadManager.STATUS_SUCCESSFUL:
			boolean isSuccessInstall = m_tools.installAPK(
					tmpSoft.getSoftID(), tmpSoft.getTitle(),
					tmpSoft.getPackageName(), tmpSoft.getDownloadId());

			// On a failed install the rows are rebound so labels reflect the real state again.
			if (!isSuccessInstall) {
				notifyDataSetChanged();
			}
			break;

		case MarketConstants.FILE_STATE_INSTALLED:
			// When the app cannot be opened it is dropped from the local app list, the label
			// reverts to download and message 10 is sent after 3 seconds.
			if (!m_tools.openApp(tmpSoft.getPackageName())) {
				Toast.makeText(m_context, tmpSoft.getTitle() + " 未找到APK",
						Toast.LENGTH_SHORT).show();
				// 从该列表中删除对应项
				GloubVariables.g_localAppList.remove(tmpSoft.getPackageName());
				tv.setText("下载");
				m_Handler.sendEmptyMessageDelayed(10, 3000);
			}

			break;
		}

		// Clicking clears the reported flag, so a fresh failure for the same id will be toasted
		// again.
		if (errorInfo.contains(tmpSoft.getDownloadId() + "")) {
			errorInfo.remove(tmpSoft.getDownloadId() + "");
		}
	}

	class ViewHolder {
		LinearLayout btn_zone;// 下载/安装/打开按钮布局
		TextView btn;// 下载/安装/暂停/等待按钮
		TextView tvTitle;// APP名称
		TextView tvSize;// APP大小
		TextView tvVer;// APP版本号
		ImageView imgIco;// APP图标
		ImageView imgGrade;// APP评级图标
	}

	/**
	 * Reacts to every download-complete broadcast regardless of id by rebinding all rows and
	 * posting message 10 after 2 seconds. The m_context check skips the work once recycleAdapter
	 * has run.
	 */
	private class CompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (m_context != null) {
				notifyDataSetChanged();
				m_Handler.sendEmptyMessageDelayed(10, 2000);
			}
		}
	}

	/**
	 * Public hook for callers to rebind visible rows after external state changes.
	 */
	public void updateView() {
		notifyDataSetChanged();
	}

	/**
	 * Runs on a worker thread. m_pagecount is incremented before the fetch, so a failed fetch
	 * still advances the page. On an exception tmplst stays an empty list, which is still posted
	 * as message 1.
	 */
	Runnable AddList = new Runnable() {
		@Override
		public void run() {
			List<CSoft> tmplst = new ArrayList<CSoft>();
			try {
				m_pagecount++;
				m_XmlPath = m_XmlPath.replace("&p=", "");
				// 获取URL的XML数据,url+页数
				tmplst = m_tools.GetXMLfromUrl(m_XmlPath + "&p=" + m_pagecount);
			} catch (Exception e) {
			}

			// The handler is null after recycleAdapter, in which case the fetched page is dropped.
			if (m_Handler != null) {
				m_Handler.obtainMessage(1, tmplst).sendToTarget();
			}
		}
	};

}
