/*
 * Tells the user wifi dropped, with text chosen by the "networkType" extra, which defaults to
 * NOTCAN_DOWNLOAD. A background thread polls CTools.isWifiActive every 1.5 s while isLive. When
 * wifi is back it posts to mHandler, which finishes the activity once. isLive is shared by that
 * thread, the handler and onDestroy. The checkbox turns the wifi prompt off globally and persists
 * the choice.
 */
package com.wj.market.util.confirmDialog;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.wj.factory.CTools;
import com.wj.market.BaseActivity;
import com.wj.market.MarketApplication;
import com.wj.market.R;
import com.wj.market.util.GloubVariables;

public class WifiConfirmDialog extends BaseActivity {
	/**
	 * volatile so the polling thread sees changes made on the main thread.
	 */
	private volatile boolean isLive = true;
	private static final int NOTCAN_DOWNLOAD = 1;// 不能下载
	private static final int CAN_DOWNLOAD = 2;// 可以下载

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Checking and then clearing the flag makes finish() run once, even if several
			// messages arrive before the loop stops.
			if (isLive)
				finish();
			isLive = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wificonfirm_activity);
		isLive = true;
		// 判断提示类型
		int networkType = getIntent()
				.getIntExtra("networkType", NOTCAN_DOWNLOAD);
		TextView contentText = (TextView) findViewById(R.id.wifi_confirm_text);
		// Any other value, e.g. CAN_DOWNLOAD (2), gets the second message.
		if (networkType == NOTCAN_DOWNLOAD) {// 无法下载
			contentText.setText("您的Wifi网络断开连接，为了节省流量所有下载任务已经停止，如果需要启用它们请在设置页面中打开选项。");
		} else {
			contentText.setText("您的Wifi网络断开连接，但是您开启了3G模式下载，如果需要禁用它们请在设置页面中打开选项。");
		}

		// 確定按鈕
		Button confirmBtn = (Button) findViewById(R.id.wifi_confirm_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 选项
		CheckBox cb = (CheckBox) findViewById(R.id.wifi_confirm_cb);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any click clears the global flag, checked or not. The preference stores the
				// inverse of the box, so checked saves false.
				CheckBox tmpCB = (CheckBox) v;
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(WifiConfirmDialog.this);
				// 全局控制不在显示
				GloubVariables.SHOW_WIFI_CONFIRM = false;
				// 直接保存不会再出现该对话框
				sp.edit()
						.putBoolean("SHOW_WIFI_CONFIRM",
								!tmpCB.isChecked()).commit();
			}
		});
		// 监听wifi网络，连上后关闭对话框
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (isLive) {
					try {
						// The thread sleeps before the first check, so the dialog stays up at
						// least 1.5 s. An interrupt is only printed, and the loop keeps going.
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					CTools.getInstance();
					// The check uses the application context rather than this activity.
					boolean wifiState = CTools
							.isWifiActive(MarketApplication
									.getMarketApplicationContext());
					if (wifiState) {
						// This repeats every cycle until the handler or onDestroy clears isLive.
						mHandler.sendEmptyMessage(0);
					}
				}

			}
		}).start();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the polling loop after its current sleep and check.
		isLive = false;
	}

}
