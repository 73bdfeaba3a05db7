/*
 * Shows the self-update screen for the market app, filling version, time, size and release notes
 * from the launching Intent's extras. In onCreate it looks up the download id stored for
 * MARKET_SOFTID and checks its status: a running task shows progress, a finished task whose APK
 * exists turns the main button into an install action, and otherwise the button starts a new
 * download. While the activity is resumed, a ContentObserver on the downloads provider calls
 * updateView, which posts progress to mHandler and re-queues the download once after a failure.
 * CompleteReceiver closes the screen when the tracked download finishes.
 */
package com.wj.market;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mozillaonline.providers.downloads.Downloads;
import com.wj.db.MarketDownloadIDDAO;
import com.wj.factory.CTools;
import com.wj.factory.MyMainProgress;
import com.wj.market.download.MarketDownloadManager;
import com.wj.market.util.MarketConstants;

import java.io.File;

public class UpdateSelf extends BaseActivity {
	/**
	 * Id of the download being tracked; it is replaced whenever a new task is queued, so observer
	 * and receiver always follow the latest one.
	 */
	private long downloadId;
	private DownloadChangeObserver downloadObserver;
	/**
	 * Set only when a finished APK is found on disk, so that the later download listener does not
	 * overwrite the install listener.
	 */
	private boolean installFlag;
	/**
	 * Limits the failure toast and automatic re-queue to once per activity instance, since it is
	 * never reset.
	 */
	private boolean showError;
	private CompleteReceiver completeReceiver;
	/**
	 * Key shared by the id lookup, the queued task and the expected APK file name.
	 */
	private static final String MARKET_SOFTID = "31921";
	private Button btnUp;
	private Button btnCancle;
	private Intent getIntent;
	private MyMainProgress progress;
	private String strContent = "";
	private String strUrl = "";
	private String strVersion = "";
	private String strVercode = "0";
	private String strTime = "";
	private String strSize = "";
	private MarketDownloadManager mMDM;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getIntent = getIntent();
		strContent = getIntent.getStringExtra("content");
		strUrl = getIntent.getStringExtra("url");
		strVersion = getIntent.getStringExtra("version");
		strVercode = getIntent.getStringExtra("vercode");
		strTime = getIntent.getStringExtra("time");
		strSize = getIntent.getStringExtra("size");

		setContentView(R.layout.updateself);

		btnUp = (Button) findViewById(R.id.btnupdate);
		btnCancle = (Button) findViewById(R.id.btncancle);

		TextView txtContent = (TextView) findViewById(R.id.updateinfo);
		TextView txtVersion = (TextView) findViewById(R.id.update_version);
		TextView txtTime = (TextView) findViewById(R.id.update_time);
		TextView txtSize = (TextView) findViewById(R.id.update_size);
		TextView txtWeb = (TextView) findViewById(R.id.update_webDownload);
		progress = (MyMainProgress) findViewById(R.id.update_progress);

		txtVersion.setText("升级版本：" + strVersion);
		// A blank time extra falls back to today's date as yyyy.MM.dd.
		if (strTime.equals("")) {
			strTime = DateFormat.format("yyyy.MM.dd",
					System.currentTimeMillis()).toString();
		}
		txtTime.setText("更新时间：" + strTime);
		txtSize.setText("安装包大小：" + strSize);
		txtWeb.setText(Html.fromHtml("下载失败请点击"
				+ "<a href=\""
				+ strUrl
				+ "\">"
				+ ("这里") + "</a>下载最新版"
				));
		txtWeb.setMovementMethod(LinkMovementMethod.getInstance());

		String strcn = "";
		// Release notes use "||" as a line separator, so "a||b" is shown as "a\nb\n".
		String str[] = strContent.split("\\|\\|");
		for (int i = 0; i < str.length; i++) {
			strcn = strcn + str[i] + "\n";
		}
		txtContent.setText(strcn);

		mMDM = MarketDownloadManager.getInstance();
		downloadObserver = new DownloadChangeObserver();
		completeReceiver = new CompleteReceiver();
		downloadId = MarketDownloadIDDAO.getInstance(this)
				.getDownloadIdBySoftId(MARKET_SOFTID);

		// 获取下载任务状态
		int status = CTools.getInstance().downloadManagerPro
				.getStatusById(downloadId);

		// Any status other than running or successful (including a failed or unknown task) leaves
		// the default download button in place.
		if (status == DownloadManager.STATUS_RUNNING) {
			progress.setVisibility(View.VISIBLE);
			btnUp.setVisibility(View.GONE);
			updateView();
		} else if (status == DownloadManager.STATUS_SUCCESSFUL) {
			final File file = new File(
					MarketConstants.DOWNLOAD_FILE_PATH + "/apps/"
							+ MARKET_SOFTID + ".apk");
			Log.e("UpdateSelf", "MD5:"+CTools.getInstance().getFileMD5(file));
			// The install branch needs both a successful status and the file at the expected path;
			// if the file is missing, installFlag stays false and the button downloads again.
			if (file.exists()) {
				btnCancle.setVisibility(View.GONE);
				btnUp.setText("安装");
				installFlag = true;
				btnUp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						CTools.getInstance().installApk(UpdateSelf.this,
								file.getAbsolutePath());
						finish();
					}
				});
			}
		}

		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Starting a download registers the completion receiver at that point, which is why
		// onDestroy has to tolerate it not being registered.
		if (!installFlag) {
			btnUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					progress.setVisibility(View.VISIBLE);
					btnUp.setVisibility(View.GONE);
					registerReceiver(completeReceiver, new IntentFilter(
							DownloadManager.ACTION_DOWNLOAD_COMPLETE));
					downloadId = mMDM.addDownloadTask(strUrl, MARKET_SOFTID,
							"我机市场",
							"http://icons.example/up/2013-8/2013813182029.png",
							strVersion, strVercode, "com.wj.market");
					updateView();
					Toast.makeText(UpdateSelf.this, "我机市场开始更新", Toast.LENGTH_SHORT).show();
					return;
				}
			});
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Observer registration is paired with onPause, so progress updates happen only while the
		// screen is in the foreground.
		getContentResolver().registerContentObserver(
				Downloads.ALL_DOWNLOADS_CONTENT_URI, true, downloadObserver);
		// Refreshes at once because changes made while paused were not observed.
		updateView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getContentResolver().unregisterContentObserver(downloadObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Registered only when the update starts and unregistered on completion; otherwise this throws.
			unregisterReceiver(completeReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// arg1 and arg2 are downloaded and total bytes from updateView, so 512 of 2048 gives
			// 25 percent.
			progress.setProgress(msg.arg1 * 100 / msg.arg2);
		}
	};

	/**
	 * Reads bytes so far, total bytes and status for downloadId; the progress bar is updated
	 * through mHandler rather than directly.
	 */
	public void updateView() {
		int[] bytesAndStatus = CTools.getInstance().downloadManagerPro
				.getBytesAndStatus(downloadId);
		mHandler.sendMessage(mHandler.obtainMessage(0, bytesAndStatus[0],
				bytesAndStatus[1], bytesAndStatus[2]));
		Log.e("UpdateSelf", "底层上报状态:" + bytesAndStatus[2] + "=" + bytesAndStatus[0]
				+ "-" + bytesAndStatus[1]);

		// A failure re-queues the same URL and switches downloadId to the new task, so later
		// observer and receiver callbacks follow the retry.
		if (bytesAndStatus[2] == DownloadManager.STATUS_FAILED
				&& !showError) {
			showError = true;
			Toast.makeText(this,
					"下载错误，可能是" + mMDM.getFailReasonByDownloadId(downloadId), Toast.LENGTH_SHORT)
					.show();
			downloadId = mMDM.addDownloadTask(strUrl, MARKET_SOFTID, "我机市场",
					"http://icons.example/up/2013-8/2013813182029.png",
					strVersion, strVercode, "com.wj.market");
		}

	}

	/**
	 * Built with mHandler, which is created by the field initializer before onCreate runs, so
	 * onChange is delivered on the handler's thread.
	 */
	private class DownloadChangeObserver extends ContentObserver {
		public DownloadChangeObserver() {
			super(mHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			updateView();
		}
	}

	private class CompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			long completeDownloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// The completion broadcast is sent for every download, so anything that is not the
			// tracked id is ignored.
			if (completeDownloadId == downloadId) {
				updateView();
				// Unregisters here so that the receiver does not outlive this download;
				// onDestroy's later attempt is caught.
				unregisterReceiver(completeReceiver);
				finish();
			}
		}
	}

}
