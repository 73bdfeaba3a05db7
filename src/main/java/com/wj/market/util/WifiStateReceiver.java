/*
 * Reacts to three network broadcasts, using the downloading-task count taken once when each
 * broadcast arrives. If Wi-Fi is disabled while the wifi-only setting is on and downloads exist,
 * it opens WifiConfirmDialog with networkType 1. When a Wi-Fi network connects, three things can
 * happen. If update reminders are on, a worker thread counts updatable apps that are not ignored
 * and posts the count to mHandler, which shows the notification. If downloads exist, all tasks
 * restart. Either way, the AlarmReceiver broadcast is scheduled a minute later. On a general
 * connectivity change, mobile data without Wi-Fi opens the dialog with networkType 2 when
 * wifi-only is off. Loss of all networks only shows a toast.
 */
package com.wj.market.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.wj.db.IgnoreUpdateDAO;
import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.market.MarketApplication;
import com.wj.market.download.MarketDownloadManager;
import com.wj.market.pushService.AlarmReceiver;
import com.wj.market.util.confirmDialog.WifiConfirmDialog;

import java.util.List;

public class WifiStateReceiver extends BroadcastReceiver {
	private static final String TAG = "WifiStateReceiver";
	
	private MarketDownloadManager mMDM;
	
	private static final int HAS_UPDATE=2;
	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		mMDM = MarketDownloadManager.getInstance();
		// Every branch below compares against this snapshot, not a fresh count.
		int downloadTaskSize = mMDM.getDownloadingTasks().size();
		
		if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())){
			// A missing extra defaults to 0, which is WIFI_STATE_DISABLING rather than DISABLED,
			// so it falls through the switch.
			int wifiStatus = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
			// Only the DISABLED state is handled; enabling, enabled and unknown states are
			// ignored.
			switch(wifiStatus){
			//wifi网络切换断开
			case WifiManager.WIFI_STATE_DISABLED:
				if(GloubVariables.SETTING_ONLYWIFI_DOWNLOAD){
					Log.i(TAG, "wifi关了，5577Market停止下载");
					if(downloadTaskSize>0&&GloubVariables.SHOW_WIFI_CONFIRM){
						Intent myIntent = new Intent(MarketApplication.getMarketApplicationContext(), WifiConfirmDialog.class);
						myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// networkType 1 separates this case from the mobile-data case below, which
						// sends 2.
						myIntent.putExtra("networkType", 1);
						MarketApplication.getMarketApplicationContext().startActivity(myIntent);
					}
				}
				break;
			}
		}else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())){
			Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if(null!=parcelableExtra){
	                 NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
	                 NetworkInfo.State state = networkInfo.getState();
	                 // Only CONNECTED counts; CONNECTING, DISCONNECTED and other states skip all
	                 // the work below.
	                 boolean isConnected = state== NetworkInfo.State.CONNECTED;//当然，这边可以更精确的确定状态
	                 if(isConnected){
	                	 Log.e(TAG, "wifi链接上了");
	                	 if(GloubVariables.SETTING_NOTIFY_BY_UPDATE){
	                		// The lookup runs on a worker thread. Its result goes back through
	                		// mHandler, so the notification is shown on the thread whose looper
	                		// the handler was bound to when this receiver was built.
	                		new Thread(new Runnable() {
								@Override
								public void run() {
									List<CSoft> updateList = CTools.getInstance().getUpdateAbleAppInfo();
									
									if(null!=updateList){
										// For example, 5 updatable apps with 2 ignored leave
										// updateNum at 3 and send a message; if all are ignored
										// the count reaches 0 and nothing is sent.
										int updateNum = updateList.size();//判断当前应用预装的是否需要忽略提示
										 IgnoreUpdateDAO iuDao = IgnoreUpdateDAO.getInstance(MarketApplication.getMarketApplicationContext());
										 for(CSoft cs:updateList){
											 if(iuDao.hasIgnore(cs.getSoftID())){
												 updateNum--;
											 }
										 }
										 if(updateNum>0){
											// obtainMessage takes a pooled Message already
											// targeted at mHandler.
											Message msg=mHandler.obtainMessage();
											msg.what=HAS_UPDATE;
											msg.arg1=updateNum; 
											mHandler.sendMessage(msg); 
										 }
									} 
								}
							}).start();
	                		
	                	 }
		
	                	// Uses the count taken at the start of onReceive; with no downloading
	                	// tasks, nothing is resumed and no toast appears.
	                	if(downloadTaskSize > 0){
	 	     			   Toast.makeText(MarketApplication.getMarketApplicationContext(), "Wifi连接上，自动继续下载任务", Toast.LENGTH_SHORT).show();
	 	     			   mMDM.oneKeyStartAllTask();
	 	     		   }
	                	 
	                	// 一分钟后，触发推送广播
	                    AlarmManager alarmMgr = (AlarmManager) MarketApplication.getMarketApplicationContext().getSystemService(Context.ALARM_SERVICE);
	                    Intent intentFromService = new Intent(MarketApplication.getMarketApplicationContext().getApplicationContext(), AlarmReceiver.class);
	                    // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on
	                    // each connection. alarmMgr.set then replaces any pending alarm instead of
	                    // adding a second one.
	                    PendingIntent pendingIntent = PendingIntent.getBroadcast(MarketApplication.getMarketApplicationContext().getApplicationContext(), 0, intentFromService, PendingIntent.FLAG_UPDATE_CURRENT);
	                    // 60000 ms is one minute; RTC_WAKEUP fires even if the device is asleep.
	                    alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+60000, pendingIntent);
	                 }
	         }
		}else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
			ConnectivityManager  connectionMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
			// getNetworkInfo returns null for a network type the device lacks, which is what the
			// gprs null branch below covers.
			NetworkInfo gprs = connectionMgr.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
			NetworkInfo wifi = connectionMgr.getNetworkInfo( ConnectivityManager.TYPE_WIFI ); 
			// Without mobile data the only reaction is a toast when Wi-Fi is down and downloads
			// exist; no dialog is opened.
			if (gprs==null) {// 3G空
				if(!wifi.isConnected()){
					if(downloadTaskSize > 0){
						Toast.makeText(MarketApplication.getMarketApplicationContext(), "网络断开，停止下载任务", Toast.LENGTH_SHORT).show();
					}
				}
			}else{// 3G非空
				Log.i(TAG, "网络状态改变:"+wifi.isConnected()+" 3g:"+gprs.isConnected());
				// The dialog opens only when mobile data is connected, Wi-Fi is not, the wifi-only
				// setting is off, downloads exist and SHOW_WIFI_CONFIRM is set.
				if(gprs.isConnected()){// 3G切换成功
					if(!wifi.isConnected()){// 非wifi
						if(!GloubVariables.SETTING_ONLYWIFI_DOWNLOAD){
							Log.e(TAG, "wifi关了，但是可以下载");
							if(downloadTaskSize>0&&GloubVariables.SHOW_WIFI_CONFIRM){
								Intent myIntent = new Intent(MarketApplication.getMarketApplicationContext(), WifiConfirmDialog.class);
								myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								myIntent.putExtra("networkType", 2);
								MarketApplication.getMarketApplicationContext().startActivity(myIntent);
							}
						}
					}
				}
				
				// Total loss only shows a toast; this method stops no task itself.
				if(!wifi.isConnected()&&!gprs.isConnected()){// 完全断网
					if(downloadTaskSize > 0){
						Toast.makeText(MarketApplication.getMarketApplicationContext(), "网络断开，停止下载任务", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		
	}
	
	/**
	 * Receives HAS_UPDATE from the worker thread and passes arg1, the non-ignored update count, to
	 * the notification.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case HAS_UPDATE:
				int updateNums=msg.arg1;
				CTools.getInstance().showUpdateNotification(updateNums);
		         break;
			}
		};
	};
}
