/*
 * Lists download tasks in two sections, unfinished and finished, each under a header row, and
 * deletes the tasks the user ticks through an undo bar. onResume starts a thread running
 * mainRefreshData, which rebuilds ing_map and ed_map from MarketDownloadManager under
 * lock_refresh, prunes m_deleteSet and posts MAIN_REFRESH_DONE so mHandler can fill
 * DownloaderAdapter on the main thread. While any task is unfinished, the refresh posts itself
 * again every second through mHandler. Later runs therefore run on the main thread. Selection
 * threads post REFRESH, and onUndo deletes on a worker thread and posts UNDO_DONE. onPause and
 * onDestroy clear isLive, which stops the polling and makes mHandler drop messages.
 */
package com.wj.market.download;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.cocosw.undobar.UndoBarController;
import com.mozillaonline.providers.DownloadManager;
import com.wj.factory.CTools;
import com.wj.factory.MyMenu;
import com.wj.factory.MyProgress;
import com.wj.market.BaseActivity;
import com.wj.market.Main;
import com.wj.market.Main_About;
import com.wj.market.MarketApplication;
import com.wj.market.R;
import com.wj.market.setting.SettingActivity;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class MainDownloaderActivity extends BaseActivity implements UndoBarController.UndoListener{
	
	/**
	 * Empty arrays used only as monitors: lock_refresh guards the two maps, m_deleteSet and the
	 * adapter lists, and lock_title guards currentGroup and the title text during scrolling.
	 */
	private static final byte[] lock_refresh=new byte[]{};
	private static final byte[] lock_title=new byte[]{};

	private DownloaderAdapter adapter;
	private ArrayList<String>errorInfo=new ArrayList<String>();
	
	private AQuery aquery;
	private ListView download_elv;
	private TextView downloader_title;
	private CheckBox m_checkBox;
	private LinearLayout m_loading;
	private LinearLayout m_undoLoading;
	private PopupWindow pop;
	private MarketDownloadManager mMDM;
	
	/**
	 * Group named by the fixed title; onScroll assigns only TYPE1_DOWNLOADING or TYPE3_DOWNLOADED.
	 * The three constants also serve as adapter view types 0 to 2, matching getViewTypeCount.
	 */
	private int currentGroup=TYPE1_DOWNLOADING;
	private static final int TYPE1_DOWNLOADING=0;
	private static final int TYPE2_DOWNLOAD_GROUP=1;
	private static final int TYPE3_DOWNLOADED=2;
	
	/**
	 * Tasks keyed by download id; m_deleteSet holds the ticked ids of both sections together, so a
	 * single undo bar counts and deletes across them.
	 */
	private HashMap<Long, DownloadUIBean>ing_map=new HashMap<Long, DownloadUIBean>();
	private HashMap<Long, DownloadUIBean>ed_map=new HashMap<Long, DownloadUIBean>();
	private HashSet<Long> m_deleteSet=new HashSet<Long>();
	
	/**
	 * Cleared by onPause and onDestroy; mainRefreshData, mHandler and showProgressDialog do
	 * nothing while it is false.
	 */
	private boolean isLive=true;
	private CTools m_tools=CTools.getInstance();
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_download);
		mMDM=MarketDownloadManager.getInstance();
		m_loading=(LinearLayout) findViewById(R.id.info_loading);
		m_undoLoading=(LinearLayout) findViewById(R.id.info_undoLoading);
		
		aquery=new AQuery(this);
		aquery.id(R.id.download_qrcode_btn).clicked(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((Main)getParent()).QRCode();
			}
		});
		aquery.id(R.id.download_search_btn).clicked(new OnClickListener() {
			@Override
			public void onClick(View view) {
				 ((Main)getParent()).showView(3);	
			}
		});
		// The three listener fields are instance initializers, so they already exist when the
		// popup menu is built here.
		pop=MyMenu.getMenu(this, listener,touchListener,keyListener);
		
		download_elv=(ListView) findViewById(R.id.downloadList_list);
		downloader_title=(TextView) findViewById(R.id.downloadList_group_title);
		m_checkBox=(CheckBox) findViewById(R.id.downloadlist_group_cb);
		m_checkBox.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final CheckBox cb=(CheckBox) v;
				// currentGroup is TYPE1_DOWNLOADING or TYPE3_DOWNLOADED, as set by onScroll; the
				// checkbox selects all rows of the group named in the title.
				switch (currentGroup) {
				case TYPE1_DOWNLOADING:
					// Select-all runs off the main thread because it must wait for lock_refresh,
					// which a refresh may hold; REFRESH then repaints the rows and updates the
					// undo bar on the main thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							synchronized (lock_refresh) {
								if (cb.isChecked()) {
									Iterator<DownloadUIBean> iter=ing_map.values().iterator();
									while (iter.hasNext()) {
										DownloadUIBean info=iter.next();
										
										m_deleteSet.add(info.getDownloadId());
									}
								}else {
									Iterator<DownloadUIBean> iter=ing_map.values().iterator();
									while (iter.hasNext()) {
										DownloadUIBean info=iter.next();
										m_deleteSet.remove(info.getDownloadId());
									}
								}
							}
							mHandler.sendEmptyMessage(REFRESH);
						}
					}).start();
					break;
				case TYPE3_DOWNLOADED:
					selectAllDownloaded(cb.isChecked());
					break;

				default:
					break;
				}
			}
		});
		download_elv.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}
			
			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem, int arg2,
					int arg3) {
				
				
				synchronized (lock_title) {
					// Rows are header, ing_map.size() tasks, then a second header. With 3
					// unfinished tasks the second header is row 4: firstVisibleItem 4 switches the
					// title to finished, and scrolling back to 3 or less switches it back. The
					// currentGroup checks make each switch happen once instead of on every scroll
					// callback.
					if (firstVisibleItem==0 || (firstVisibleItem<=ing_map.size() && currentGroup==TYPE3_DOWNLOADED)) {
						downloader_title.setText("正在下载");
						currentGroup=TYPE1_DOWNLOADING;
					}else if(firstVisibleItem>ing_map.size() && currentGroup==TYPE1_DOWNLOADING){
						downloader_title.setText("下载完成");
						currentGroup=TYPE3_DOWNLOADED;
					}
				}
				
			}
		});
		ViewGroup vg=(ViewGroup) findViewById(android.R.id.content);
		
		// Shrinks the content root to the screen height minus the pixel value CTools gives for 80.
		int screenHeight=getWindowManager().getDefaultDisplay().getHeight();
		
		LayoutParams lp=vg.getLayoutParams();
		lp.height=screenHeight-CTools.getInstance().convertDipOrPx(80);
		
		vg.setLayoutParams(lp);
		
	}
	/**
	 * Adds or removes every finished task id in m_deleteSet, then posts REFRESH; also used by the
	 * finished section's header checkbox in the adapter.
	 */
	public void selectAllDownloaded(final boolean selected) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock_refresh) {
					if (selected) {
						Iterator<DownloadUIBean> iter=ed_map.values().iterator();
						while (iter.hasNext()) {
							DownloadUIBean info=iter.next();
							m_deleteSet.add(info.getDownloadId());
						}
					}else {
						Iterator<DownloadUIBean> iter=ed_map.values().iterator();
						while (iter.hasNext()) {
							DownloadUIBean info=iter.next();
							m_deleteSet.remove(info.getDownloadId());
						}
					}
				}
				mHandler.sendEmptyMessage(REFRESH);
			}
		}).start();
		
	}
	protected void onResume() {
		super.onResume();
		// Must be set before the thread starts, since mainRefreshData returns at once while isLive
		// is false.
		isLive=true;
		new Thread(mainRefreshRunnable).start();
		
	};
	
	/**
	 * Shows the ticked count, for example 3 ticked rows give a bar asking to delete 3 records;
	 * with nothing ticked any bar is removed.
	 */
	public void showUndoBar() {
		if (m_deleteSet.size()>0) {
			// A bar still showing is cleared first, or the undo bar would queue the new count behind it.
			UndoBarController.clear(this);
			UndoBarController.show(this, "您要删除"+m_deleteSet.size()+"条记录", this);
		}else {
			UndoBarController.clear(this);
		}
	}


	/**
	 * A single instance, so each run can post this same runnable again.
	 */
	private Runnable mainRefreshRunnable=new Runnable() {
		
		@Override
		public void run() {
			mainRefreshData();
		}
	};
	
	/**
	 * Re-reads every task and splits it by state: STATUS_SUCCESSFUL goes to ed_map, all others to
	 * ing_map, keyed by download id. A repeated id keeps only the last bean.
	 */
	private void mainRefreshData() {
		if (isLive) {
			synchronized (lock_refresh) {
				ed_map.clear();
				ing_map.clear();
				ArrayList<DownloadUIBean> taskList=mMDM.getAllDownloadTasks();
				for(DownloadUIBean uiBean:taskList){
					if(uiBean.getState()==DownloadManager.STATUS_SUCCESSFUL){
						ed_map.put(uiBean.getDownloadId(), uiBean);
					}else{
						ing_map.put(uiBean.getDownloadId(), uiBean);
					}				
				}
				// Runs under the same lock as the rebuild, so the set only keeps ids still listed
				// and onUndo's size comparison stays valid.
				checkUndoSet();
				
				mHandler.sendEmptyMessage(MAIN_REFRESH_DONE);
				
				// Polling stops by itself once every task has finished; a delayed run after
				// onPause finds isLive false and does not post again.
				if (ing_map.size()>0) {
					mHandler.postDelayed(mainRefreshRunnable, 1*1000);
				}
				
			}
		}
	}
	/**
	 * Removes ids whose task left both maps. Iterator.remove avoids a
	 * ConcurrentModificationException during the loop; callers hold lock_refresh.
	 */
	private void checkUndoSet() {
		Iterator<Long> iter=m_deleteSet.iterator();
		while (iter.hasNext()) {
			Long downloadId=iter.next();
			if (!ing_map.containsKey(downloadId) && !ed_map.containsKey(downloadId)) {
				iter.remove();
			}
		}
	}
	/**
	 * Rows by position: 0 is a header, 1 to n are unfinished tasks, n+1 is a header, and the rest
	 * are finished tasks. With n = 2 and 3 finished tasks the count is 7, positions 4 to 6 map to
	 * finished indexes 0 to 2, and rows are resolved by position, not through getItem.
	 */
	class DownloaderAdapter extends BaseAdapter{

		private List<DownloadUIBean> ing_list=new ArrayList<DownloadUIBean>();
		private List<DownloadUIBean> ed_list=new ArrayList<DownloadUIBean>();
		private LayoutInflater li;
		/**
		 * Copies the map value views into its own lists under the lock, so a later clear of the
		 * maps by a refresh does not empty what the list shows.
		 */
		public DownloaderAdapter(Collection<DownloadUIBean> ing_list,Collection<DownloadUIBean> ed_list) {
			synchronized (lock_refresh) {
				this.ing_list.addAll(ing_list);
				this.ed_list.addAll(ed_list);

			}
			li=(LayoutInflater) MarketApplication.getMarketApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setDownloadingList(Collection<DownloadUIBean> downloadingList){
			synchronized (lock_refresh) {
				ing_list.clear();
				ing_list.addAll(downloadingList);
			}

		}

		public void setDownloadedList(Collection<DownloadUIBean> downloadedList){
			synchronized (lock_refresh) {
				ed_list.clear();
				ed_list.addAll(downloadedList);
			}
		}

		public int getCount() {
			return ing_list.size()+ed_list.size()+2;
		}
		public Object getItem(int i) {
			return null;
		}
		public long getItemId(int i) {
			return 0;
		}

		@SuppressLint({ "ViewHolder", "NewApi" })
		public View getView(int position, View convertView,
                ViewGroup parent) {
			// The whole bind holds lock_refresh so the lists and m_deleteSet cannot change between
			// the type lookup and the list index.
			synchronized (lock_refresh) {
				class ViewHolder_Downloading{
					CheckBox cb_ing;
					ImageView iv_ing;
					TextView title_ing;
					MyProgress progress_ing;
					TextView size_ing;
					Button btn_ing;
				}
				class ViewHolder_group{
					CheckBox cb_group;
				}
				class ViewHolder_Downloaded{
					CheckBox cb_ed;
					ImageView iv_ed;
					TextView title_ed;
					TextView verison_ed;
					TextView size_ed;
					Button btn_ed;
				}
				
				ViewHolder_Downloading ing_vh=null;
				ViewHolder_Downloaded ed_vh=null;
				ViewHolder_group group_vh=null;
				
				// Because getViewTypeCount is 3, ListView only passes back a recycled view of the
				// same type, so the tag cast below matches the holder that view was given.
				int type=getItemViewType(position);
				if (convertView==null) {
					switch (type) {
					case TYPE1_DOWNLOADING:
						convertView=li.inflate(R.layout.downloader_list_cell1, null);
						ing_vh=new ViewHolder_Downloading();
						ing_vh.cb_ing=(CheckBox) convertView.findViewById(R.id.downloadlist_cell1_cb);
						ing_vh.iv_ing=(ImageView) convertView.findViewById(R.id.downloadlist_cell1_iv);
						ing_vh.title_ing=(TextView) convertView.findViewById(R.id.downloadlist_cell1_title);
						ing_vh.progress_ing=(MyProgress) convertView.findViewById(R.id.downloadlist_cell1_progress);
						ing_vh.size_ing=(TextView) convertView.findViewById(R.id.downloadlist_cell1_size);
						ing_vh.btn_ing=(Button) convertView.findViewById(R.id.downloadlist_cell1_btn);
						convertView.setTag(ing_vh);
						break;
					case TYPE2_DOWNLOAD_GROUP:
						convertView=li.inflate(R.layout.downloader_list_group, null);
						group_vh=new ViewHolder_group();
						group_vh.cb_group=(CheckBox) convertView.findViewById(R.id.downloadlist_group_cb);
						convertView.setTag(group_vh);
						break;
					case TYPE3_DOWNLOADED:
						convertView=li.inflate(R.layout.downloader_list_cell2, null);
						ed_vh=new ViewHolder_Downloaded();
						ed_vh.cb_ed=(CheckBox) convertView.findViewById(R.id.downloadlist_cell2_cb);
						ed_vh.iv_ed=(ImageView) convertView.findViewById(R.id.downloadlist_cell2_iv);
						ed_vh.title_ed=(TextView) convertView.findViewById(R.id.downloadlist_cell2_title);
						ed_vh.verison_ed=(TextView) convertView.findViewById(R.id.downloadlist_cell2_verison);
						ed_vh.size_ed=(TextView) convertView.findViewById(R.id.downloadlist_cell2_size);
						ed_vh.btn_ed=(Button) convertView.findViewById(R.id.downloadlist_cell2_btn);
						convertView.setTag(ed_vh);
						break;
					default:
						break;
					}

				}else {
					
					switch (type) {
					case TYPE1_DOWNLOADING:
						ing_vh=(ViewHolder_Downloading) convertView.getTag();
						break;
					case TYPE2_DOWNLOAD_GROUP:
						group_vh=(ViewHolder_group) convertView.getTag();
						break;
					case TYPE3_DOWNLOADED:
						ed_vh=(ViewHolder_Downloaded) convertView.getTag();
						break;
					default:
						break;
					}
					
				}
				
				switch (type) {
				case TYPE1_DOWNLOADING:
					// Minus one skips the header at position 0.
					final DownloadUIBean di=ing_list.get(position-1);
					// Recycled views keep the previous row's check state and listener, so both are
					// set again on every bind.
					if (m_deleteSet.contains(di.getDownloadId())) {
						ing_vh.cb_ing.setChecked(true);
					}else {
						ing_vh.cb_ing.setChecked(false);
					}
					ing_vh.cb_ing.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							CheckBox cb=(CheckBox) v;
							synchronized (lock_refresh) {
								if (cb.isChecked()) {
									m_deleteSet.add(di.getDownloadId());
								}else {
									m_deleteSet.remove(di.getDownloadId());
								}
							}
							showUndoBar();
						}
					});
					if(GloubVariables.isShowPhoto()){
						aquery.id(ing_vh.iv_ing).image(di.getIconPath(),true, true,48, R.drawable.woji, MarketConstants.DEFAULT_BITMAP, 0);
					}else{
						aquery.id(ing_vh.iv_ing).image(R.drawable.woji);
					}

					ing_vh.title_ing.setText(di.getTitle());
					int prog=di.getProgress();
					// Values above 100 are shown as 99 and values from 0 to 100 as they are; a
					// negative value skips the call.
					if (prog>100) {
						ing_vh.progress_ing.setProgress(99);
					}else if(prog>=0) {
						ing_vh.progress_ing.setProgress(di.getProgress());
					}

					long fileSize=di.getTotalSize();
					// A negative total means the size is not known yet. Otherwise, for progress 40
					// and a total of 10,000,000 bytes, the text shows 4,000,000 of 10,000,000
					// formatted; the product is a long, so large files do not overflow.
					if(fileSize<0){
						ing_vh.size_ing.setText("正在获取文件大小");
					}else{
						long tmpProg=di.getProgress();
						if(tmpProg<100){
							ing_vh.size_ing.setText(Formatter.formatFileSize(MainDownloaderActivity.this, tmpProg*fileSize/100)+"/"+Formatter.formatFileSize(MainDownloaderActivity.this, fileSize));
						}else{
							ing_vh.size_ing.setText("正在处理，请等待...");
						}
					}


					// The button label follows the cached state. A failed task toasts its reason
					// only once per id, tracked as a string in errorInfo.
					switch (di.getState()) {
					case DownloadManager.STATUS_PENDING:
						ing_vh.btn_ing.setText("等待");
						break;
					case DownloadManager.STATUS_RUNNING:
						ing_vh.btn_ing.setText("暂停");
						break;
					case DownloadManager.STATUS_PAUSED:
						ing_vh.btn_ing.setText("继续");
						break;

					case DownloadManager.STATUS_FAILED:
						ing_vh.btn_ing.setText("错误");
						if(!errorInfo.contains(di.getDownloadId()+"")){					
							Toast.makeText(MainDownloaderActivity.this,di.getTitle()+"下载错误，可能是"+mMDM.getFailReasonByDownloadId(di.getDownloadId()), Toast.LENGTH_SHORT).show();
							errorInfo.add(di.getDownloadId()+"");			
						}
							
						break;
					default:
						break;
					}
					// The click reads the current state from the manager, not di's cached state.
					// It pauses or resumes, and updates di and the label at once so the row does
					// not wait for the next refresh. Any other state only toasts. Clearing
					// errorInfo lets a later failure of the same id toast again.
					ing_vh.btn_ing.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if(errorInfo.contains(di.getDownloadId()+""))
								errorInfo.remove(di.getDownloadId()+"");
							int downloadState=mMDM.getStateByDownloadId(di.getDownloadId());
							Button btn=(Button) v;
							switch (downloadState) {
							case DownloadManager.STATUS_RUNNING:
								mMDM.pauseDownloadTask(di.getDownloadId());
								di.setState(DownloadManager.STATUS_PAUSED);
								btn.setText("继续");
								break;
							case DownloadManager.STATUS_PAUSED:
								mMDM.resumeDownloadTask(di.getDownloadId());
								di.setState(DownloadManager.STATUS_RUNNING);
								btn.setText("暂停");
								break;
							default:
								Toast.makeText(MainDownloaderActivity.this, "下载出现错误，请删除该任务后重试", Toast.LENGTH_SHORT).show();
								break;
							}
						}
					});
					break;
				case TYPE2_DOWNLOAD_GROUP:
					// Only the second header, in front of the finished section, binds a checkbox.
					// Its state comes from secCBClick, so it survives view recycling.
					if (position!=0) {
						group_vh.cb_group.setChecked(secCBClick);
						group_vh.cb_group.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								CheckBox cb=(CheckBox) v;
								selectAllDownloaded(cb.isChecked());
								secCBClick=cb.isChecked();
								showUndoBar();
								DownloaderAdapter.this.notifyDataSetChanged();
							}
						});
					}
					break;
					
				case TYPE3_DOWNLOADED:
					DownloadUIBean tmpDI;
					if (ing_list.size()>0) {
						// When ing_list is empty this branch and the else branch compute the same
						// position-2, so the split changes nothing for that case.
						int index=position-2-ing_list.size();
						if (index<0) {
							Log.e("Downloader", position+" - "+ing_list.size());
						}
						tmpDI=ed_list.get(index);
					}else {
						tmpDI=ed_list.get(position-2);
					}
					final DownloadUIBean di2=tmpDI;
					if (m_deleteSet.contains(di2.getDownloadId())) {
						ed_vh.cb_ed.setChecked(true);
					}else {
						ed_vh.cb_ed.setChecked(false);
					}
					
					ed_vh.cb_ed.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							CheckBox cb=(CheckBox) v;
							synchronized (lock_refresh) {
								if (cb.isChecked()) {
									m_deleteSet.add(di2.getDownloadId());
								}else {
									m_deleteSet.remove(di2.getDownloadId());
								}
							}
							showUndoBar();
						}
					});
					if(GloubVariables.isShowPhoto()){
						aquery.id(ed_vh.iv_ed).image(di2.getIconPath(),true, true,48, R.drawable.woji, MarketConstants.DEFAULT_BITMAP, 0);
					}else{
						aquery.id(ed_vh.iv_ed).image(R.drawable.woji);
					}

					ed_vh.title_ed.setText(di2.getTitle());
					ed_vh.verison_ed.setText(di2.getVersionName());
					ed_vh.size_ed.setText(Formatter.formatFileSize(MainDownloaderActivity.this, di2.getTotalSize()));
					ed_vh.btn_ed.setText("安装");
					// Installs and then refreshes directly on the main thread, so the task moves
					// between sections if its state changed.
					ed_vh.btn_ed.setOnClickListener(new OnClickListener() {
						
						public void onClick(View view) {
							m_tools.installAPK(di2.getSoftId(), di2.getTitle(), di2.getPackageName(), di2.getDownloadId());
							mainRefreshData();
							
						}
					});
					break;
				}
				return convertView;
			}
		}

		public int getViewTypeCount() {
			return 3;
		}

		public int getItemViewType(int position) {
			// With 2 unfinished tasks: position 0 and 3 are headers, 1 and 2 are unfinished, and 4
			// onward are finished.
			if (position==0 || position==ing_list.size()+1) {
				return TYPE2_DOWNLOAD_GROUP;
			}else {
				if (position<ing_list.size()+2) {
					return TYPE1_DOWNLOADING;
				}else {
					return TYPE3_DOWNLOADED;
				}
			}

		}

	}
	/**
	 * Check state of the finished section's header checkbox, kept outside the view so that
	 * rebinding restores it.
	 */
	private boolean secCBClick=false;
	private static final int MAIN_REFRESH_DONE=3302;
	private static final int REFRESH=3303;
	private static final int UNDO_DONE=56;

	private Handler mHandler=new Handler(){


		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages arriving after onPause or onDestroy are dropped, so no view is touched
			// while the screen is not live.
			if (!isLive) {
				return;
			}
			switch (msg.what) {
			case MAIN_REFRESH_DONE:
				
				// The adapter is built on the first refresh; later refreshes copy the current map
				// values into its lists and redraw.
				if (adapter==null) {
					adapter=new DownloaderAdapter(ing_map.values(), ed_map.values());
					download_elv.setAdapter(adapter);
				}else {
					adapter.setDownloadingList(ing_map.values());
					adapter.setDownloadedList(ed_map.values());
					adapter.notifyDataSetChanged();
				}
				m_loading.setVisibility(View.GONE);
				break;

			case REFRESH:
				if (adapter!=null) {
					adapter.notifyDataSetChanged();
				}
				showUndoBar();
				break;

			// Sent once onUndo's worker finishes. It unticks the title checkbox, reloads the
			// lists, hides the delete progress view and confirms with a toast.
			case UNDO_DONE:
				m_checkBox.setChecked(false);
				mainRefreshData();
				m_tools.showDownloadingNotification();
				m_undoLoading.setVisibility(View.GONE);
				Toast.makeText(MainDownloaderActivity.this, "操作完成", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}	
	};

	private OnTouchListener touchListener=new OnTouchListener() {
		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			// Returns false so the touch still goes on to normal handling after the popup closes.
			if(arg1.getAction()==MotionEvent.ACTION_OUTSIDE)
				pop.dismiss();
			return false;
		}
	};
	private OnKeyListener keyListener=new OnKeyListener() {
		@Override
		public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
			
			// The menu key pressed while the popup has focus closes it and consumes the key.
			if (arg2.getAction()==KeyEvent.ACTION_DOWN&&arg1==KeyEvent.KEYCODE_MENU) {
				pop.dismiss();
				return true;
			}
			return false;
		}
	};
	/**
	 * Handles the popup menu items; after any item the popup is dismissed if it is still showing.
	 */
	private OnClickListener listener=new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_feedback:
				//反馈
				final Dialog dlg=new Dialog(MainDownloaderActivity.this);
				dlg.setTitle("反馈意见");
				dlg.show();
				dlg.getWindow().setContentView(R.layout.soft_info_include_comment_dialog);
				final EditText edit=(EditText) dlg.getWindow().findViewById(R.id.commont_edit);
				edit.setTextColor(Color.BLACK);
				final Button btnok=(Button) dlg.getWindow()
						.findViewById(R.id.commont_ok);
				final Button btncancle=(Button) dlg.getWindow()
						.findViewById(R.id.commont_cancle);
				btnok.setTag("31921");
				btnok.setOnClickListener(new OnClickListener() {

					public void onClick(View arg0) {
						// Empty text only shows a prompt. Otherwise the request goes out on a
						// thread and the thanks toast appears at once, without waiting for any
						// reply.
						if (!edit.getText().toString().equals("")) {
							new Thread(new Runnable() {
								
								public void run() {
									String strEidt = edit.getText().toString();
									try {
										// The text is encoded as gb2312 for the query string; if
										// that charset is not supported, the raw text is sent.
										strEidt = URLEncoder.encode(strEidt, "gb2312");
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}
									HttpGet httpRes = new HttpGet(getString(R.string.comment_subURL)+ "&id="+ "31921" + "&Content="+strEidt);
									HttpClient httpcliget = CTools.getInstance().createHttpClient();
									try {
										httpcliget.execute(httpRes);
									} catch (ClientProtocolException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
									// Aborts the request and shuts the connection manager down
									// after execute, whether or not it threw.
									httpRes.abort();
									if (httpcliget != null)
										httpcliget.getConnectionManager().shutdown();
								}
							}).start();
							Toast.makeText(MainDownloaderActivity.this, "您的建议我们已经收到", Toast.LENGTH_SHORT).show();
							dlg.cancel();
						} else {
							Toast.makeText(MainDownloaderActivity.this, "请填写反馈意见", Toast.LENGTH_SHORT).show();
						}
					}
				});
				btncancle.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dlg.cancel();
					}
				});;
				break;
			case R.id.menu_about:
				Intent in=new Intent(MainDownloaderActivity.this, Main_About.class);
				startActivity(in);
				break;
			case R.id.menu_update:
				Toast.makeText(MainDownloaderActivity.this, "已启动后台检测版本", Toast.LENGTH_SHORT).show();
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// The result code goes to mHandlerMenu, where only UPDATE_ERROR and
						// UPDATE_NO_NEED show a toast.
						int updateState=CTools.getInstance().updateMarket();
						mHandlerMenu.sendEmptyMessage(updateState);
					}
				}).start();
				break;
			case R.id.menu_setting:
				Intent settingIntent=new Intent(MainDownloaderActivity.this, SettingActivity.class);
				startActivity(settingIntent);
				break;
			case R.id.menu_exit:
				finish();
				break;
			default:
				break;
			}
			if(pop.isShowing())
				pop.dismiss();
		}
	};
	private static final int UPDATE_NO_NEED=1;
	private static final int UPDATE_ERROR=-1;
	private static final int UPDATE_ABLE=0;
	private Handler mHandlerMenu=new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_ERROR:
				Toast.makeText(MainDownloaderActivity.this, "请求错误，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_NO_NEED:
				Toast.makeText(MainDownloaderActivity.this, "已经是最新版本", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
		
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(pop.isShowing()){
			pop.dismiss();
		}
		isLive=false;
		// Clearing errorInfo lets failed tasks toast their reason again when the screen is created
		// anew.
		errorInfo.clear();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(pop.isShowing()){
			pop.dismiss();
		}
		isLive=false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the popup and is consumed; other keys go to the default handling.
		if(keyCode==KeyEvent.KEYCODE_MENU){
			if (pop.isShowing()) {
				pop.dismiss();
			}else
				pop.showAtLocation((View) findViewById(R.id.download_parent),
						Gravity.BOTTOM, 0, 0);
		}else{
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onUndo(Parcelable token) {
		showProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (lock_refresh) {
					if (m_deleteSet.size()==(ing_map.size()+ed_map.size())) {
						mMDM.oneKeyRemoveAllTask();
						ing_map.clear();
						ed_map.clear();
					}else {
						Iterator<Long> iter=m_deleteSet.iterator();
						while (iter.hasNext()) {
							Long ids=iter.next();
							mMDM.removeDownloadTask(ids);
						}
					}

					m_deleteSet.clear();
				}
				mHandler.sendEmptyMessage(UNDO_DONE);
			}
		}).start();
		// Removes the bar at once; the loading view from showProgressDialog stays until UNDO_DONE
		// hides it.
		UndoBarController.clear(this);
	}
	private void showProgressDialog(){
		if(isLive) {
			m_undoLoading.setVisibility(View.VISIBLE);
		}
	}

}
