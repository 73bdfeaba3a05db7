/*
 * Shows the list of installed apps that have updates and lets each row download or install its new
 * APK through a bound download service. onCreate binds the service; once it connects, the
 * FirstAddList thread polls the service's update-check state every 1.5 s and posts the outcome to
 * mHandler. On the UI thread, mHandler either shows the service's static list through
 * ListAdpterForCanUpdate or shows the error panel. Row buttons are tagged with the app title, so
 * mHandler can find and restyle a row's button when a 101 or 102 message with an "appname"
 * arrives. The reload button restarts the service's check and the polling.
 */
package com.wj.market;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wj.db.Queue;
import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.factory.Service_DownLoad;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 应用管理-可更新应用
 * 
 */
public class Manage_UpdateApp extends Activity {
	private Button m_btnReload;
	private ListView m_lvMain;
	/**
	 * Panels switched by onCreate, the reload button and mHandler so that only one of loading,
	 * list or error is visible; m_web is only ever hidden.
	 */
	private LinearLayout m_load, m_web, m_list;
	private LinearLayout m_err;
	private TextView m_txtErr;

	private CTools m_tool = new CTools();
	/**
	 * Holds the latest polling thread; it is replaced on every connect and every reload, and the
	 * earlier thread is not stopped.
	 */
	private Thread mThread;

	private Intent serviceIntent; // 服务意图
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; the row click
	 * checks for null before using it.
	 */
	private Service_DownLoad m_myService; // 下载服务

	private ListAdpterForCanUpdate m_adp;

	/**
	 * The same connection object is used by the bind in onCreate, the rebind in the row click and
	 * the unbind in onDestroy.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			m_myService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// MyBinder自定义
			m_myService = ((Service_DownLoad.MyBinder) service).getService();
			// Polling starts only here, once the service exists, because FirstAddList dereferences
			// m_myService.
			mThread = new Thread(FirstAddList);
			mThread.start();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soft_main_list);

		serviceIntent = new Intent(this, Service_DownLoad.class);
		// Bound through the application context, so onDestroy must unbind through that same
		// context.
		getApplicationContext().bindService(serviceIntent, serviceConnection,
				Context.BIND_AUTO_CREATE);

		m_load = (LinearLayout) findViewById(R.id.info_loading); // 程序载入中面板
		m_web = (LinearLayout) findViewById(R.id.info_web);// 程序列表载入中面板
		m_list = (LinearLayout) findViewById(R.id.info_list);
		m_err = (LinearLayout) findViewById(R.id.info_err);
		m_txtErr = (TextView) findViewById(R.id.info_txt_err);// 错误面板中的错误提示内容
		// Only the loading panel stays visible until mHandler reports a result.
		m_err.setVisibility(View.GONE);
		m_web.setVisibility(View.GONE);
		m_list.setVisibility(View.GONE);

		m_lvMain = (ListView) findViewById(R.id.info_listview); // 主ListView
		m_btnReload = (Button) findViewById(R.id.info_btn_reload);// 刷新按钮
		m_btnReload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_err.setVisibility(View.GONE);
				m_web.setVisibility(View.GONE);
				m_list.setVisibility(View.GONE);
				m_load.setVisibility(View.VISIBLE);
				// 重新开始更新,添加到适配器 （FirstAddList）
				m_myService.StartAppUpdateThread();
				mThread = new Thread(FirstAddList);
				mThread.start();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplicationContext().unbindService(serviceConnection);
	}

	// 判断文件路径是否位于指定目录内
	private static boolean isInsideDir(String path, String dir) {
		// Compares canonical paths, which resolve ".." and symbolic links. For example, with dir
		// /sdcard/5577_dl, the path /sdcard/5577_dl/../x.apk becomes /sdcard/x.apk and is
		// rejected. An IOException also gives false.
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The appended separator stops a sibling such as /sdcard/5577_dlx, or the folder
			// itself, from counting as inside.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	// 列表适配器（可更新）
	public class ListAdpterForCanUpdate extends BaseAdapter {
		/**
		 * Holds the list passed in, not a copy, so changes to that list show up on the next
		 * redraw.
		 */
		private List<CSoft> listappInfo;

		// 实例扫描得到的列表
		public ListAdpterForCanUpdate(List<CSoft> lstinfo) {
			listappInfo = lstinfo;
		}

		// return the length of the list.
		@Override
		public int getCount() {
			return listappInfo.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem always returns null and getItemId always returns 0; getView reads
			// listappInfo by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Inflates only when there is no recycled row; the holder cached in the tag saves
			// repeated findViewById calls.
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.applocal_list_item, null);
				holder = new ViewHolder();
				holder.m_txtSize = (TextView) view
						.findViewById(R.id.ins_item_size);
				holder.m_txtVer = (TextView) view.findViewById(R.id.ins_item_ver);
				holder.m_txtTitle = (TextView) view
						.findViewById(R.id.ins_item_title);
				holder.m_btn = (TextView) view
						.findViewById(R.id.ins_item_txtStatus);
				holder.m_ico = (ImageView) view.findViewById(R.id.ins_ed_ico);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.m_txtVer.setText(listappInfo.get(position).getVer());
			holder.m_txtTitle.setText(listappInfo.get(position).getTitle());
			// The title is the key mHandler uses with findViewWithTag, which returns the first
			// match, so rows with the same title would share updates.
			holder.m_btn.setTag(listappInfo.get(position).getTitle());
			// State -1 gives an enabled "更新" button, 0 or 2 gives a disabled "下载中", and 1 or 11
			// gives an enabled "安装". Any other value leaves a recycled row's earlier text and
			// state in place.
			int tmpQueState = m_tool.getDownLoadState(Manage_UpdateApp.this,
					listappInfo.get(position).getSoftID());
			if (tmpQueState == -1) {
				holder.m_btn.setText("更新");
				m_tool.LoadBackGroundRes(R.drawable.btn_update, holder.m_btn,
						Manage_UpdateApp.this);
				holder.m_btn.setTextColor(Color.WHITE);
				holder.m_btn.setEnabled(true);
			} else if (tmpQueState == 2 | tmpQueState == 0) {// 下载中
				holder.m_btn.setText("下载中");
				holder.m_btn.setTextColor(Color.DKGRAY);
				m_tool.LoadBackGroundRes(R.drawable.btn_dling, holder.m_btn,
						Manage_UpdateApp.this);
				holder.m_btn.setEnabled(false);
			} else if (tmpQueState == 11 | tmpQueState == 1) {// 可安装
				holder.m_btn.setText("安装");
				m_tool.LoadBackGroundRes(R.drawable.btn_ins, holder.m_btn,
						Manage_UpdateApp.this);
				holder.m_btn.setTextColor(Color.WHITE);
				holder.m_btn.setEnabled(true);
			}

			// A new listener is set on every bind so that it captures this position; the button's
			// current text decides the action.
			holder.m_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((TextView) v).getText().equals("更新")) {
						// Disabled at once so a second tap does nothing; each failure path below
						// enables it again.
						v.setEnabled(false);
						if (m_myService != null) {
							Queue dlQue = new Queue();
							dlQue.setAppId(listappInfo.get(position).getSoftID());
							dlQue.setIcoUrl(listappInfo.get(position).getIcoUrl());
							dlQue.setName(listappInfo.get(position).getTitle());
							dlQue.setpname(listappInfo.get(position).getPackageName());
							dlQue.setVersion(listappInfo.get(position).getVer());
							dlQue.setVcode(listappInfo.get(position).getVerCode());
							dlQue.setUrl("http://api.appmarket.example/api/?a=4&id="
									+ listappInfo.get(position).getSoftID());
							// Title "Foo" and version "1.2" give <external
							// storage>/5577_dl/Foo1.2.apk. Both values are joined unchanged, so a
							// title with separators or ".." could point elsewhere, which the next
							// check rejects.
							dlQue.setSavePath(Environment
									.getExternalStorageDirectory().getPath()
									+ "/5577_dl/"
									+ dlQue.getName()
									+ dlQue.getVersion() + ".apk");
							if (!isInsideDir(dlQue.getSavePath(), Environment
									.getExternalStorageDirectory().getPath()
									+ "/5577_dl")) {
								Toast.makeText(Manage_UpdateApp.this, "下载失败",
										Toast.LENGTH_SHORT).show();
								v.setEnabled(true);
								return;
							}
							try {
								((TextView) v).setText("下载中");
								m_tool.LoadBackGroundRes(
										R.drawable.btn_dling, v,
										Manage_UpdateApp.this);
								((TextView) v).setTextColor(Color.DKGRAY);
								File tmpf = new File(dlQue.getSavePath());
								// Any existing file at the target path is removed before the
								// service writes a new one there.
								if (tmpf.exists()) {
									tmpf.delete();
								}
								// 将下载任务交给服务
								m_myService.down(dlQue,mHandler);
							} catch (Exception e) { 
								e.printStackTrace();
								Toast.makeText(Manage_UpdateApp.this, "下载失败",
										Toast.LENGTH_SHORT).show();
								v.setEnabled(true);
							}
						} else {
							// With no service, starts it and binds again, but this tap still
							// reports failure. The new connection also starts another FirstAddList
							// poll, and the user has to tap again.
							serviceIntent = new Intent(
									Manage_UpdateApp.this,
									Service_DownLoad.class);
							startService(serviceIntent);
							getApplicationContext()
									.bindService(
											serviceIntent,
											serviceConnection,
											Context.BIND_AUTO_CREATE);
							Toast.makeText(Manage_UpdateApp.this, "下载失败",
									Toast.LENGTH_SHORT).show();
							v.setEnabled(true);
						}
					} else if (((TextView) v).getText().equals("安装")) {
						// 检测文件是否存在
						String strPath = Environment
								.getExternalStorageDirectory().getPath()
								+ "/5577_dl/"
								+ listappInfo.get(position).getTitle()
								+ listappInfo.get(position).getVer() + ".apk";
						// Rebuilds the path with the same formula as the download save path; the
						// two must stay identical or installs will not find the file.
						File tmpf = new File(strPath);
						if (tmpf.exists()
								&& isInsideDir(strPath, Environment
										.getExternalStorageDirectory().getPath()
										+ "/5577_dl")) {
							m_tool.installApk(Manage_UpdateApp.this,
									strPath);
						} else {
							Toast.makeText(
									Manage_UpdateApp.this,
									listappInfo.get(position).getTitle()
											+ " 未找到APK", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
			});
			return view;
		}

		// holder 类
		class ViewHolder {
			TextView m_txtTitle, m_txtSize, m_txtVer,m_btn;
			ImageView m_ico;
		}
	}

	/**
	 * 第一次添加列表 下载状态监听、
	 */

	Runnable FirstAddList = new Runnable() {

		@Override
		public void run() {
			// Message 0 is the default, used for state 2 and for any state above 3.
			int intmess = 0;
			try {
				// Any exception, including a null service, ends the thread silently without
				// posting anything, and the loading panel stays up.
				while (m_myService.getUpdateAppState()<2) {
					Thread.sleep(1500);
				}
				if(m_myService.getUpdateAppState()==2){
					intmess = 0;
				}else if(m_myService.getUpdateAppState()==3){
					intmess = 5;
				}
				// mHandler was created on the activity's thread, so handleMessage runs where views
				// may be changed.
				mHandler.obtainMessage(intmess).sendToTarget();
			} catch (Exception e) {
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 联网拉取数据加载完成
				if (Service_DownLoad.m_lstUpdateInsed.size() > 0) {
					m_load.setVisibility(View.GONE);
					m_list.setVisibility(View.VISIBLE);
					m_adp = new ListAdpterForCanUpdate(
							Service_DownLoad.m_lstUpdateInsed);
					m_lvMain.setAdapter(m_adp);
				} else {
					m_load.setVisibility(View.GONE);
					m_list.setVisibility(View.GONE);
					m_err.setVisibility(View.VISIBLE);
					m_txtErr.setText("无更新项");
				}
				break;
			case 5:
				// 联网拉取数据加载失败
				m_load.setVisibility(View.GONE);
				m_list.setVisibility(View.GONE);
				m_err.setVisibility(View.VISIBLE);
				break;
			case 102: // 下载失败
				if (msg.getData().getString("appname") != null) {
					String tmpAppName = msg.getData().getString("appname");
					// If the row has scrolled off screen, no view carries the tag, so nothing
					// changes and no toast appears.
					if (m_lvMain.findViewWithTag(tmpAppName) != null) {
						TextView tmpTxtV = (TextView) m_lvMain
								.findViewWithTag(tmpAppName);
						tmpTxtV.setText("更新");
						m_tool.LoadBackGroundRes(R.drawable.btn_update, tmpTxtV,
								Manage_UpdateApp.this);
						tmpTxtV.setTextColor(Color.WHITE);
						tmpTxtV.setEnabled(true);
						Toast.makeText(Manage_UpdateApp.this,
								tmpAppName + " 下载失败", Toast.LENGTH_SHORT)
								.show();
					}
				}
				break;
			case 101: // 下载完成
				if (msg.getData().getString("appname") != null) {
					String tmpAppName = msg.getData().getString("appname");
					if (m_lvMain.findViewWithTag(tmpAppName) != null) {
						TextView tmpTxtV = (TextView) m_lvMain
								.findViewWithTag(tmpAppName);
						tmpTxtV.setText("安装");
						m_tool.LoadBackGroundRes(R.drawable.btn_ins, tmpTxtV,
								Manage_UpdateApp.this);
						tmpTxtV.setTextColor(Color.WHITE);
						tmpTxtV.setEnabled(true);
					}
				}
			// Case 101 has no break and falls into default, which only breaks.
			default:
				break;
			}
		}
	};
}
