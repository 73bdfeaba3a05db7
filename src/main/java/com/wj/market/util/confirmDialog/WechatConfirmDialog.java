/*
 * Reuses the no-network confirm layout to offer downloading a fixed app before sharing. On
 * confirm, if the APK already sits under DOWNLOAD_FILE_PATH/apps, it starts installation, reports
 * an install statistic and closes. Otherwise it enqueues a hidden download with the library
 * DownloadManager and records the returned id in MarketDownloadIDDAO with fixed metadata, then
 * closes. The layout's checkbox and its label are hidden.
 */
package com.wj.market.util.confirmDialog;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mozillaonline.providers.DownloadManager;
import com.wj.db.MarketDownloadIDDAO;
import com.wj.factory.CTools;
import com.wj.market.BaseActivity;
import com.wj.market.R;
import com.wj.market.statistics.StatisticsInstall;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;

import java.io.File;

public class WechatConfirmDialog extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nonetworkconfirm_activity);
		TextView tx = (TextView) findViewById(R.id.nonetworkconfirm_txt);
		tx.setText("您还没有下载微信，是否先下载微信后再试试分享？");
		Button confirmBtn = (Button) findViewById(R.id.nonetwork_confirm_btn);
		confirmBtn.setText("是");
		// While the global flag is set, confirm cannot queue a second download; nothing here sets
		// the flag.
		if (GloubVariables.isDownloadingWechat) {
			confirmBtn.setEnabled(false);
		}

		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File wechatFile = new File(MarketConstants.DOWNLOAD_FILE_PATH
                        + "/apps/2779.apk");
				// An existing file means install rather than download.
				if (wechatFile.exists()) {
					// 安装微信
					CTools.getInstance().installApk(WechatConfirmDialog.this, MarketConstants.DOWNLOAD_FILE_PATH
                            + "/apps/2779.apk");

					// 统计数据
					StatisticsInstall.getInstance().uploadInstallStatisticsData("com.tencent.mm", "2779");
					finish();
				} else {
					GloubVariables.showRootDialog();
					DownloadManager.Request downloadTask = new DownloadManager.Request(Uri
							.parse("http://m.appstore.example/xml.asp?a=4&id=2779"));
					downloadTask.setDestinationInExternalPublicDir(
							"/5577Market/apps", "2779.apk");
					// The task stays out of the downloads list and shows no running notification.
					downloadTask.setVisibleInDownloadsUi(false);
					downloadTask.setShowRunningNotification(false);
					// Without the wifi-only setting, no network restriction is set on the request.
					if (GloubVariables.SETTING_ONLYWIFI_DOWNLOAD) { // 是否只在wifi下下载
						downloadTask.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
					}
					downloadTask.setMimeType("application/cn.trinea.download.file");
					// The id from enqueue is stored under the key "2779", so later lookups by that
					// key find this task.
					long id = CTools.getInstance().downloadManager.enqueue(downloadTask);// 添加微信下载任务
					MarketDownloadIDDAO
							.getInstance(WechatConfirmDialog.this)
							.insertDownloadId(
									"2779",
									id,
									"微信",
									"http://appstore.example/up/2011-5/67340ba3a2c0c-4273-4bf0-87bd-5b2443c6416e_icon.png",
									"v5.0", "351", "com.tencent.mm");
					finish();
				}
			}
		});

		Button cancelBtn = (Button) findViewById(R.id.nonetwork_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		CheckBox cb = (CheckBox) findViewById(R.id.nonetwork_confirm_cb);
		// There is no remember option here, so the checkbox and its text are removed from view.
		cb.setVisibility(View.GONE);
		tx = (TextView) findViewById(R.id.nonetwork_confirm_cbtxt);
		tx.setVisibility(View.GONE);
	}

}
