/*
 * Shows the apps that have updates in two tabs, one for updates that are not ignored and one for
 * ignored ones, and lets the user download, pause, resume, install or open each update and move
 * checked rows between the tabs. A background Runnable builds the list either from the global
 * update map or by asking the tool class, splits it against the ignore database into two maps
 * keyed by package name, and posts LOAD_DONE to a main-thread Handler that builds the adapter.
 * mode_type chooses which map the adapter shows, and ignoreList holds the checked rows. onUndo
 * applies ignoreList on a worker thread and then posts IGNORE_DONE, which copies both maps into
 * the adapter. A content observer on the downloads table and delayed messages redraw row states,
 * and packages recorded in tmpInstallApk lead to a reload through a one-second polling thread or
 * the download-complete receiver.
 */
package com.wj.market.manage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.cocosw.undobar.UndoBarController;
import com.mozillaonline.providers.DownloadManager;
import com.mozillaonline.providers.downloads.Downloads;
import com.wj.db.IgnoreUpdateDAO;
import com.wj.db.MarketDownloadIDBean;
import com.wj.db.MarketDownloadIDDAO;
import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.market.BaseFragment;
import com.wj.market.R;
import com.wj.market.download.MarketDownloadManager;
import com.wj.market.entity.IgnoreUpdateDTO;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements UndoListener so that pressing the undo bar's action calls onUndo, and OnClickListener
 * for the three header buttons.
 */
public class Manage_Update_Fragment extends BaseFragment implements UndoBarController.UndoListener, OnClickListener {

	/**
	 * View
	 */
	private LinearLayout m_load, m_list, m_err;
	private ListView m_lvMain;
	private Button m_btnReload;

	private TextView m_txtErr;

	/**
	 * Tab buttons; the selected one marks the active tab, and the left one starts selected.
	 */
	private Button m_ignoreLeft, m_ignoreRight;

	/**
	 * CTool 工具类
	 */
	private CTools m_tool = CTools.getInstance();

	/**
	 * List - Map
	 */
	private ArrayList<String> errorInfo = new ArrayList<String>();

	/**
	 * Both maps are rebuilt by FirstAddList and changed by onUndo and the release button; the
	 * adapter only sees them after they are copied in.
	 */
	private HashMap<String, CSoft> AList = new HashMap<String, CSoft>();// 不忽略的
	private HashMap<String, CSoft> BList = new HashMap<String, CSoft>();// 被忽略的
	/**
	 * Holds the result of the last load; LOAD_DONE reads only its size to choose between the list
	 * and the "no updates" panel.
	 */
	private List<CSoft> list;
	/**
	 * Checked rows of the current tab, matched by CSoft equality; cleared on a tab switch and
	 * after onUndo applies them.
	 */
	private List<CSoft> ignoreList = new ArrayList<CSoft>();

	/**
	 * Adapter
	 */
	private ListAdpterForCanUpdate m_adp;

	/**
	 * DB IgnoreUpdateDAO
	 */
	private IgnoreUpdateDAO mDAO;

	private Thread mThread;
	private static final int LOAD_DONE = 0, REFRESH_LIST = 1, IGNORE_DONE = 2344, ERROR = 5558;
	// 定义锁 用于控制线程对资源的操作
	private final static byte[] lock = new byte[1];
	/**
	 * Guards the adapter's two copies, so that setAList and setBList cannot refill them while
	 * getCount or getView reads them.
	 */
	private final static byte[] adapterLock = new byte[1];
	// 标记当前Activity是否存在
	private boolean isLive = true;

	/**
	 * Bound to the fragment's root view; used for header clicks and for loading row icons.
	 */
	private AQuery m_aquery;
	/**
	 * Read by getCount, getView, REFRESH_LIST handling and onUndo, which picks the move direction
	 * from it.
	 */
	private int mode_type = 0;// 0=显示未忽略的 1=显示已忽略的
		//引入下载管理器
		private MarketDownloadManager mMDM;

	/**
	 * Package names seen installed or whose download finished; when root background install is on,
	 * FirstAddList drops them from the list and the global map.
	 */
	private ArrayList<String> tmpInstallApk = new ArrayList<String>();
	/**
	 * Set by getView when a row first shows as installed; the polling thread consumes it by
	 * starting a reload and resetting it.
	 */
	private boolean tmpClearOpenState = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.managee_update_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must be set before the load thread starts, since FirstAddList asks it about every entry.
		mDAO = IgnoreUpdateDAO.getInstance(getActivity());

		m_load = (LinearLayout) this.getView().findViewById(R.id.update_loading);
		m_list = (LinearLayout) this.getView().findViewById(R.id.update_list);
		m_err = (LinearLayout) this.getView().findViewById(R.id.update_err);
		m_txtErr = (TextView) this.getView().findViewById(R.id.update_txt_err);

		LinearLayout update_ll = (LinearLayout) getView().findViewById(R.id.update_ll);

		m_aquery = new AQuery(getView());
		m_aquery.id(R.id.update_backButton_subView).clicked(this);
		m_aquery.id(R.id.update_search_btn).clicked(this);
		m_aquery.id(R.id.update_qrcode_btn).clicked(this);

		// Sizes the content to the screen height minus 25 dp; if convertDipOrPx(25) gives 50 px, a
		// 1280-pixel screen yields 1230.
		int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		ViewGroup.LayoutParams lp = update_ll.getLayoutParams();
		lp.height = screenHeight - CTools.getInstance().convertDipOrPx(25);
		update_ll.setLayoutParams(lp);

		isLive = true;
		// Starting here is fine even though m_lvMain is looked up below: LOAD_DONE runs on the
		// main thread only after this method returns.
		mThread = new Thread(FirstAddList);
		mThread.start();

		m_err.setVisibility(View.GONE);
		m_list.setVisibility(View.GONE);

		m_lvMain = (ListView) this.getView().findViewById(R.id.update_listview);
		m_btnReload = (Button) this.getView().findViewById(R.id.update_btn_reload);

		m_ignoreLeft = (Button) this.getView().findViewById(R.id.ignore_left_button);
		m_ignoreLeft.setSelected(true);
		m_ignoreRight = (Button) this.getView().findViewById(R.id.ignore_right_button);

		m_btnReload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns to the loading panel; if a load is still running, the new thread waits
				// on lock.
				m_err.setVisibility(View.GONE);
				m_list.setVisibility(View.GONE);
				m_load.setVisibility(View.VISIBLE);
				mThread = new Thread(FirstAddList);
				mThread.start();
			}
		});

		m_ignoreLeft.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Button btn = (Button) view;
				// A tap on the tab that is already selected does nothing. Switching refreshes the
				// adapter so that getCount reads the other list, and drops the selection, which
				// belongs to the other tab; showUndoBar then removes the bar.
				if (!btn.isSelected()) {
					mode_type = 0;
					m_ignoreLeft.setSelected(true);
					m_ignoreRight.setSelected(false);
					if (m_adp != null) {
						m_adp.notifyDataSetChanged();
					}
					ignoreList.clear();
					showUndoBar();
				}
			}
		});

		m_ignoreRight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Button btn = (Button) view;
				if (!btn.isSelected()) {
					mode_type = 1;
					m_ignoreLeft.setSelected(false);
					m_ignoreRight.setSelected(true);
					if (m_adp != null) {
						m_adp.notifyDataSetChanged();
					}
					ignoreList.clear();
					showUndoBar();
				}
			}
		});

		// The observer is registered in onResume, while the receiver is only registered when a
		// download starts.
		mMDM = MarketDownloadManager.getInstance();
		downloadObserver = new DownloadChangeObserver();
		completeReceiver = new CompleteReceiver();
		
		// Polls once a second while isLive holds and starts a reload when getView has flagged an
		// installed row; it ends within a second of onDestroy.
		new Thread(new Runnable(){
			@Override
			public void run() {
				while (isLive) {
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (tmpClearOpenState) {
						new Thread(FirstAddList).start();
						tmpClearOpenState = false;
					}
				}
			}}).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Passing true also watches descendant URIs, so a change to any single download posts
		// REFRESH_LIST; onPause removes it.
		getActivity().getContentResolver().registerContentObserver(Downloads.ALL_DOWNLOADS_CONTENT_URI, true, downloadObserver);
		// Redraws row states that may have changed while the fragment was paused.
		mHandler.sendEmptyMessage(REFRESH_LIST);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().getContentResolver().unregisterContentObserver(downloadObserver);
	}

	/**
	 * Undo操作显示
	 */
	public void showUndoBar() {
		if (getActivity() != null) {
			// The undo bar doubles as the confirm step: its action, onUndo, applies the selection.
			// An empty selection removes the bar. A bar still showing is cleared first, or the undo
			// bar would queue the new count behind it.
			UndoBarController.clear(getActivity());
			if (ignoreList.size() > 0) {
				if (mode_type == 0) {
					UndoBarController.show(getActivity(), "忽略" + ignoreList.size() + "条记录", this);
				} else {
					UndoBarController.show(getActivity(), "解除忽略" + ignoreList.size() + "条记录", this);
				}
			} else {
				UndoBarController.clear(getActivity());
			}
		}
	}

	/**
	 * 初始化数据 任务方法
	 */
	Runnable FirstAddList = new Runnable() {

		@Override
		public void run() {
			// FirstAddList runs from load threads, the polling thread and, through postDelayed, on
			// the main thread; lock makes these runs rebuild the maps one at a time.
			synchronized (lock) {
				try {
					// A non-empty global update map is reused; otherwise the tool class is
					// queried.
					if (GloubVariables.g_updateAppList.size() > 0) {
						list = new ArrayList<CSoft>(GloubVariables.g_updateAppList.values());
						// The global map entry is removed too, so that the package does not come
						// back on the next load; removal goes through the iterator to avoid
						// ConcurrentModificationException.
						if (GloubVariables.SETTING_ROOT_BACKINSTALL) {
							Iterator<CSoft> iter = list.iterator();
							while (iter.hasNext()) {
								CSoft sc = iter.next();
								if(tmpInstallApk.contains(sc.getPackageName())) {
									iter.remove();
									GloubVariables.g_updateAppList.remove(sc.getPackageName());
								}
							}
						}
						Log.e("MarketLog", "更新 1:" + list.size());
					} else {
						list = m_tool.getUpdateAbleAppInfo();
						Log.e("MarketLog", "更新 2:" + list.size());
					}

					// Entries are sorted by the soft ID in the ignore table but keyed by package
					// name, so two entries with the same package keep only the last one.
					AList.clear();
					BList.clear();
					for (CSoft soft : list) {
						if (mDAO.hasIgnore(soft.getSoftID())) {
							BList.put(soft.getPackageName(), soft);
						} else {
							AList.put(soft.getPackageName(), soft);
						}
					}
					mHandler.sendEmptyMessage(LOAD_DONE);
				} catch (Exception e) {
					// A failed query (a null list) or database shows the error panel with its reload button.
					mHandler.sendEmptyMessage(5);
				}

			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// If no download was started, the receiver was never registered and unregisterReceiver
		// throws; the exception is caught.
		if (getActivity() != null) {
			try {
				getActivity().unregisterReceiver(completeReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		errorInfo.clear();
		// Stops the polling thread and makes the handler ignore later messages.
		isLive = false;
	}

	@Override
	public void onUndo(Parcelable token) {
		// The loading panel covers the list while the worker writes the database.
		showProgressDialog();
		new Thread(new Runnable() {
			// A 非忽略的 左边
			// B 是忽略的 右边
			@Override
			public void run() {

				// The direction is read when the worker runs: tab 0 ignores the checked rows and
				// tab 1 releases them.
				if (mode_type == 0) {
					// A -> B 忽略
					for (CSoft soft : ignoreList) {
						IgnoreUpdateDTO dto = new IgnoreUpdateDTO();
						dto.setFileName(soft.getTitle());
						dto.setFileSize(soft.getSize());
						dto.setFileVersion(soft.getVer());
						dto.setFileVersionCode(Integer.valueOf(soft.getVerCode()));
						dto.setIconUrl(soft.getIcoUrl());
						dto.setPackageName(soft.getPackageName());
						dto.setSoftId(soft.getSoftID());
						dto.setUrl(soft.getURL());
						// The record is stored first, and then the entry moves from AList to BList
						// by package name.
						mDAO.addCompleteTask(dto);
						BList.put(soft.getPackageName(), soft);
						AList.remove(soft.getPackageName());
					}
				} else {
					// B -> A 取消忽略
					for (CSoft soft : ignoreList) {
						mDAO.deleteIgnoreItem(soft.getSoftID());
						AList.put(soft.getPackageName(), soft);
						BList.remove(soft.getPackageName());
					}
				}
				// The applied rows are no longer selected.
				ignoreList.clear();
				// The adapter copies are refreshed on the main thread, not from this worker.
				mHandler.sendEmptyMessage(IGNORE_DONE);
			}
		}).start();
		// The bar closes at once while the worker is still running.
		UndoBarController.clear(getActivity());
	}

	/**
	 * 显示加载框
	 */
	private void showProgressDialog() {
		if (isLive) {
			m_load.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * handler<BR>
	 * 只需要处理UI就行了 不要在这个方法里面干耗时的东西
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after onDestroy are dropped, so views are not touched once the
			// fragment is gone.
			if (isLive) {
				switch (msg.what) {
				case LOAD_DONE:
					if (list != null && list.size() > 0) {
						m_load.setVisibility(View.GONE);
						m_list.setVisibility(View.VISIBLE);
						// A new adapter is made for each load and copies both value sets; later
						// map changes show only through IGNORE_DONE.
						m_adp = new ListAdpterForCanUpdate(AList.values(), BList.values());
						m_lvMain.setAdapter(m_adp);
					} else {
						m_load.setVisibility(View.GONE);
						// 隐藏listview
						m_list.setVisibility(View.GONE);
						m_err.setVisibility(View.VISIBLE);
						m_txtErr.setText("无更新项");
					}

					break;

				case REFRESH_LIST:
					// Only the left tab shows download states, so the right tab is not redrawn.
					if (m_adp != null && mode_type == 0) {
						m_adp.notifyDataSetChanged();
					}
					break;

				case ERROR:
					Toast.makeText(getActivity(), "下载错误，请重新请求", Toast.LENGTH_SHORT).show();
					break;

				// Also posted by the release button; it copies both maps, redraws and hides the
				// loading panel.
				case IGNORE_DONE:
					if (m_adp != null) {
						m_adp.setAList(AList.values());
						m_adp.setBList(BList.values());
						m_adp.notifyDataSetChanged();
					}
					m_load.setVisibility(View.GONE);
					Toast.makeText(getActivity(), "操作完成", Toast.LENGTH_SHORT).show();
					break;
				// Posted when FirstAddList throws; the error text is left as it is, and the reload
				// button stays available.
				case 5:
					m_load.setVisibility(View.GONE);
					// 隐藏listview
					m_list.setVisibility(View.GONE);
					m_err.setVisibility(View.VISIBLE);
					break;
				
				}
			}
		};
	};
	private CompleteReceiver completeReceiver;
	private DownloadChangeObserver downloadObserver;

	@Override
	public void onClick(View v) {
		// Each header button calls the host activity, which must be a SubManaActivity or the cast
		// throws ClassCastException.
		switch (v.getId()) {
		case R.id.update_backButton_subView:
			((SubManaActivity) getActivity()).back();
			break;
		//搜索
		case R.id.update_search_btn:
			((SubManaActivity) getActivity()).showView(3);
			break;

		case R.id.update_qrcode_btn:
			((SubManaActivity) getActivity()).QRCode();
			break;
		}
	}

	/**
	 * Holds its own copies of both maps' values, and getCount and getView choose between them by
	 * mode_type.
	 */
	public class ListAdpterForCanUpdate extends BaseAdapter {
		class ViewHolder {
			LinearLayout m_local_ll;
			CheckBox m_cb;
			ImageView m_ico;
			TextView m_txtVer, m_txtTitle, m_txtSize, m_local_tv;
			TextView m_btn;
		}

		private List<CSoft> AInfo = new ArrayList<CSoft>();
		private List<CSoft> BInfo = new ArrayList<CSoft>();

		/**
		 * Copies both collections; if copying throws, the error is logged and the lists keep what
		 * was already added.
		 */
		public ListAdpterForCanUpdate(Collection<CSoft> AL, Collection<CSoft> BL) {
			synchronized (adapterLock) {
				try {
					this.AInfo.clear();
					this.BInfo.clear();
					this.AInfo.addAll(AL);
					this.BInfo.addAll(BL);
				} catch (Exception e) {
					Log.e("MarketLog", "update_fragtment 系统方法自己错误了..");
				}
			}
		}

		public void setAList(Collection<CSoft> AL) {
			synchronized (adapterLock) {
				this.AInfo.clear();
				this.AInfo.addAll(AL);
			}
		}

		public void setBList(Collection<CSoft> BL) {
			synchronized (adapterLock) {
				this.BInfo.clear();
				this.BInfo.addAll(BL);
			}
		}

		@Override
		public int getCount() {
			synchronized (adapterLock) {
				if (mode_type == 0) {
					return AInfo.size();
				} else {
					return BInfo.size();
				}
			}
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			synchronized (adapterLock) {
				ViewHolder holder;
				// A row layout is inflated once and its child views are cached in the tag for
				// reuse; the checkbox and local-version row are made visible because this layout
				// hides them.
				if (view == null) {
					view = getActivity().getLayoutInflater().inflate(R.layout.applocal_list_item, null);
					holder = new ViewHolder();
					holder.m_local_ll = (LinearLayout) view.findViewById(R.id.local_ll);
					holder.m_cb = (CheckBox) view.findViewById(R.id.updatelist_cb);
					holder.m_cb.setVisibility(View.VISIBLE);
					holder.m_local_ll.setVisibility(View.VISIBLE);
					holder.m_local_tv = (TextView) view.findViewById(R.id.ins_item_local_ver);
					holder.m_txtSize = (TextView) view.findViewById(R.id.ins_item_size);
					holder.m_txtVer = (TextView) view.findViewById(R.id.ins_item_ver);
					holder.m_txtTitle = (TextView) view.findViewById(R.id.ins_item_title);
					holder.m_btn = (TextView) view.findViewById(R.id.ins_item_txtStatus);
					holder.m_ico = (ImageView) view.findViewById(R.id.ins_ed_ico);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}
				if (mode_type == 0) {
					final CSoft soft = AInfo.get(position);
					holder.m_local_tv.setText(soft.getLocalVer());
					holder.m_txtVer.setText(soft.getVer());
					holder.m_txtSize.setText(soft.getSize());
					holder.m_txtTitle.setText(soft.getTitle());
					holder.m_btn.setTag(soft.getTitle());
					if (GloubVariables.isShowPhoto()) {
						m_aquery.id(holder.m_ico).image(soft.getIcoUrl(), true, true, 45, R.drawable.woji,
								MarketConstants.DEFAULT_BITMAP, 0);
					} else {
						m_aquery.id(holder.m_ico).image(R.drawable.woji);
					}
					
					// Either a market state constant or a download manager status, found from the
					// package name, soft ID and download ID.
					int currentState = m_tool.getAppState(soft.getPackageName(),soft.getSoftID(),soft.getDownloadId());
					switch (currentState) {
					case MarketConstants.FILE_STATE_DEFAULT:
					case MarketConstants.FILE_STATE_UPDATEABLE:
						holder.m_btn.setText("更新");
						holder.m_btn.setBackgroundResource(R.drawable.btn_update);
						break;
					case DownloadManager.STATUS_PENDING:
						holder.m_btn.setText("等待");
						holder.m_btn.setBackgroundResource(R.drawable.btn_dl);
						break;
					case DownloadManager.STATUS_RUNNING:
						holder.m_btn.setText("暂停");
						holder.m_btn.setBackgroundResource(R.drawable.btn_dl);
						break;
					case DownloadManager.STATUS_PAUSED:
						holder.m_btn.setText("继续");
						holder.m_btn.setBackgroundResource(R.drawable.btn_dl);
						break;
					case DownloadManager.STATUS_SUCCESSFUL:
						// With root background install on, the label reads "installing" while
						// isRootInstalling is non-zero.
						if (GloubVariables.SETTING_ROOT_BACKINSTALL && GloubVariables.isRootInstalling != 0) {
							holder.m_btn.setText("安装中");
						} else {
							holder.m_btn.setText("安装");
						}
						
						
						if (GloubVariables.SETTING_ROOT_BACKINSTALL) {
							// Drops any pending refresh before scheduling one in five seconds, so
							// several successful rows leave only one pending refresh; this keeps
							// redrawing until the background install changes the state.
							mHandler.removeMessages(REFRESH_LIST);
							mHandler.sendEmptyMessageDelayed(REFRESH_LIST, 5000);
						}
						holder.m_btn.setBackgroundResource(R.drawable.btn_ins);
						break;
					case DownloadManager.STATUS_FAILED:
						holder.m_btn.setText("错误");
						holder.m_btn.setBackgroundResource(R.drawable.btn_dl);
						
						Log.e("MarketLog", "xx");
						// errorInfo keeps download IDs as strings, so each failed download shows
						// its reason in a toast only once, until clickDownloadButton removes the
						// ID.
						if (!errorInfo.contains(soft.getDownloadId()+"") && getActivity() != null) {
							Log.e("MarketLog", "xsx");
						Toast.makeText(getActivity(),
								soft.getTitle() + "下载错误，可能是" + mMDM.getFailReasonByDownloadId(soft.getDownloadId()),
								Toast.LENGTH_SHORT).show();
						errorInfo.add(soft.getDownloadId()+"");
						}
						break;
					case MarketConstants.FILE_STATE_INSTALLED:
						holder.m_btn.setText("打开");
						holder.m_btn.setBackgroundResource(R.drawable.btn_ins);
						// Marks the package once, so the next reload can drop it from the list.
						if (!tmpInstallApk.contains(soft.getPackageName())) {
							tmpInstallApk.add(soft.getPackageName());
							tmpClearOpenState = true;
						}
						break;
					default:
						break;
					}

					// The listener reads AInfo at click time, so it uses whatever entry is at this
					// position then.
					holder.m_btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							CSoft tmpSoft = AInfo.get(position);
							clickDownloadButton((TextView) v, tmpSoft);

						}
					});
					// Recycled rows keep their old checkbox state, so the state is restored from
					// ignoreList.
					if (ignoreList.contains(soft)) {
						holder.m_cb.setChecked(true);
					} else {
						holder.m_cb.setChecked(false);
					}
					// Toggles the row in ignoreList and updates the count on the undo bar.
					holder.m_cb.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {
							CheckBox cb = (CheckBox) view;
							if (cb.isChecked()) {
								ignoreList.add(soft);
							} else {
								ignoreList.remove(soft);
							}
							showUndoBar();
						}
					});
				} else {
					// 界面显示右边
					final CSoft soft = BInfo.get(position);
					holder.m_local_tv.setText(soft.getLocalVer());
					holder.m_txtVer.setText(soft.getVer());
					holder.m_txtSize.setText(soft.getSize());
					holder.m_txtTitle.setText(soft.getTitle());
					holder.m_btn.setTag(soft.getTitle());
					if (GloubVariables.isShowPhoto()) {
						m_aquery.id(holder.m_ico).image(soft.getIcoUrl(), true, true, 45, R.drawable.woji,
								MarketConstants.DEFAULT_BITMAP, 0);
					} else {
						m_aquery.id(holder.m_ico).image(R.drawable.woji);
					}

					// Release acts at once, without the undo bar, and removes the row from any
					// pending selection.
					holder.m_btn.setText("解除");
					holder.m_btn.setBackgroundResource(R.drawable.btn_dl);
					holder.m_btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// 进行解除操作
							new Thread(new Runnable() {

								@Override
								public void run() {
									// Only the database delete runs off the main thread; the maps
									// below are changed right away.
									mDAO.deleteIgnoreItem(soft.getSoftID());
								}
							}).start();
							AList.put(soft.getPackageName(), soft);
							BList.remove(soft.getPackageName());
							ignoreList.remove(soft);
							mHandler.sendEmptyMessage(IGNORE_DONE);
							showUndoBar();
						}
					});
					if (ignoreList.contains(soft)) {
						holder.m_cb.setChecked(true);
					} else {
						holder.m_cb.setChecked(false);
					}
					holder.m_cb.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {
							CheckBox cb = (CheckBox) view;
							if (cb.isChecked()) {
								ignoreList.add(soft);
							} else {
								ignoreList.remove(soft);
							}
							showUndoBar();
						}
					});
				}
				return view;
			}
		}

		private void clickDownloadButton(TextView btn, CSoft tmpSoft) {
			// The state is read again instead of trusting the button label, which may be stale.
			int currentState = m_tool.getAppState(tmpSoft.getPackageName(),tmpSoft.getSoftID(),tmpSoft.getDownloadId()) ;
			
			switch (currentState) {
			// The default, failed and updatable states all start a fresh download.
			case MarketConstants.FILE_STATE_DEFAULT:
			case DownloadManager.STATUS_FAILED:
			case MarketConstants.FILE_STATE_UPDATEABLE:
				//进行下载
				getActivity().registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				long downloadId = mMDM.addDownloadTask(tmpSoft.getURL(), tmpSoft.getSoftID(), tmpSoft.getTitle(), tmpSoft.getIcoUrl(),
						tmpSoft.getVer(), tmpSoft.getVerCode(),tmpSoft.getPackageName());
				// Stores the new ID on the entry so that later state lookups find this download.
				tmpSoft.setDownloadId(downloadId);
				btn.setText("暂停");
				btn.setBackgroundResource(R.drawable.btn_dl);
				break;
			case DownloadManager.STATUS_RUNNING:
				//暂停下载
				mMDM.pauseDownloadTask(tmpSoft.getDownloadId());
				btn.setText("继续");
				btn.setBackgroundResource(R.drawable.btn_dl);
				break;
			case DownloadManager.STATUS_PAUSED:
				//恢复下载
				mMDM.resumeDownloadTask(tmpSoft.getDownloadId());
				btn.setText("暂停");
				btn.setBackgroundResource(R.drawable.btn_dl);
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				if (!m_tool.installAPK(tmpSoft.getSoftID(), tmpSoft.getTitle(),
						tmpSoft.getPackageName(),tmpSoft.getDownloadId())) {
					// When installAPK returns false, the rows are redrawn.
					mHandler.sendEmptyMessage(REFRESH_LIST);
				}
				break;
			case MarketConstants.FILE_STATE_INSTALLED:
				// If the app cannot be opened, it is removed from the local app map and the button
				// is relabeled "download".
				if (!m_tool.openApp(tmpSoft.getPackageName()) && getActivity() != null) {
					Toast.makeText(getActivity(), tmpSoft.getTitle() + " 未找到APK", Toast.LENGTH_SHORT).show();
					GloubVariables.g_localAppList.remove(tmpSoft.getPackageName());
					btn.setText("下载");
					mHandler.sendEmptyMessageDelayed(10, 3000L);
				}
				break;
			default:
				break;
			}
			
			// Clears the shown-error mark, so a new failure of this download shows its toast
			// again.
			if (errorInfo.contains(tmpSoft.getDownloadId()+"")) {
				errorInfo.remove(tmpSoft.getDownloadId()+"");
			}
		}
	}

	/**
	 * When a download finishes, looks up the package name by download ID, marks it in
	 * tmpInstallApk and, after one second, runs FirstAddList on the main thread.
	 */
	private class CompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			getActivity().unregisterReceiver(completeReceiver);
			// Gives -1 when the broadcast carries no download ID.
			long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			MarketDownloadIDBean bean = MarketDownloadIDDAO.getInstance(getActivity()).getDownloadIDBeanByDownloadId(completeDownloadId);
			tmpInstallApk.add(bean.getPackageName());
			mHandler.postDelayed(FirstAddList, 1000);
		}
	}

	private class DownloadChangeObserver extends ContentObserver {

		public DownloadChangeObserver() {
			// Passing mHandler delivers onChange on the main thread, and each change posts a row
			// redraw.
			super(mHandler);
		}
		
		@Override
		public void onChange(boolean selfChange) {
			mHandler.sendEmptyMessage(REFRESH_LIST);
		}
	}
}
