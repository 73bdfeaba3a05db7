/*
 * Shows a pushed app offer built from Intent extras, downloads the APK through
 * MarketDownloadManager, and turns its download button into an install button once the file
 * exists. The download id is looked up under the key softId+vercode. A running download resumes
 * showing progress, and a finished one goes straight to toInstall. Progress flows from the content
 * observer (active between onResume and onPause) or the completion broadcast into updateView, then
 * through mHandler to the progress bar or toInstall. The completion receiver is registered only
 * after the download button is pressed. It unregisters itself on its own completion, or in
 * onDestroy.
 */
package com.wj.market.util.confirmDialog;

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
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.mozillaonline.providers.downloads.Downloads;
import com.wj.db.MarketDownloadIDDAO;
import com.wj.factory.CTools;
import com.wj.factory.MyMainProgress;
import com.wj.market.BaseActivity;
import com.wj.market.R;
import com.wj.market.download.MarketDownloadManager;
import com.wj.market.util.MarketConstants;

import java.io.File;

/**
 * 推送通知对话框
 */
public class PushMessageDialog extends BaseActivity {
    /**
     * These defaults are replaced in onCreate by getStringExtra, which yields null for any extra
     * the Intent lacks.
     */
    private String strTitle = "", strContent = "", strSoftId = "", strPackageName = "", strUrl = "", strIcon = "", strVersion = "", strVercode = "0", strSize = "";
    private Button btnUp;
    private Button btnCancle;
    /**
     * Set by toInstall. onCreate reads it to avoid replacing the install listener with the
     * download listener when toInstall already ran during startup.
     */
    private boolean installFlag;
    private MyMainProgress progress;
    private AQuery aQuery;
    /**
     * Comes from the DAO lookup or from addDownloadTask, and is compared against the id in
     * completion broadcasts.
     */
    private long downloadId;
    private Intent getIntent;
    private MarketDownloadManager mMDM;
    private DownloadChangeObserver downloadObserver;
    private CompleteReceiver completeReceiver;
    /**
     * Lets onDestroy unregister only a receiver that is still registered, since CompleteReceiver
     * may have removed itself.
     */
    private boolean receiverRegistered;
    private int errorCount = 0;
    /**
     * Limits the failure toast and the automatic re-enqueue to one per activity instance.
     */
    private boolean showError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent = getIntent();

        strTitle = getIntent.getStringExtra("title");
        strContent = getIntent.getStringExtra("content");
        strSoftId = getIntent.getStringExtra("softId");
        strPackageName = getIntent.getStringExtra("packageName");
        strIcon = getIntent.getStringExtra("iconUrl");
        strUrl = getIntent.getStringExtra("url");
        strSize = getIntent.getStringExtra("size");
        strVersion = getIntent.getStringExtra("version");
        strVercode = getIntent.getStringExtra("vercode");

        setContentView(R.layout.updateself);

        btnUp = (Button) findViewById(R.id.btnupdate);
        btnCancle = (Button) findViewById(R.id.btncancle);

        TextView txtContent = (TextView) findViewById(R.id.updateinfo);
        TextView titleV = (TextView) findViewById(R.id.update_title);
        ImageView icon = (ImageView) findViewById(R.id.list_ivico);
        TextView time = (TextView) findViewById(R.id.update_time);
        TextView version = (TextView) findViewById(R.id.update_version);
        TextView size = (TextView) findViewById(R.id.update_size);
        TextView txtWeb = (TextView) findViewById(R.id.update_webDownload);
        progress = (MyMainProgress) findViewById(R.id.update_progress);

        aQuery = new AQuery(this);
        aQuery.id(size).text("安装包大小：" + strSize);
        aQuery.id(version).text("版本：" + strVersion);
        aQuery.id(btnUp).text("下载");
        aQuery.id(time).visibility(View.GONE);
        aQuery.id(icon).image(strIcon, true, true, 48, R.drawable.woji, MarketConstants.DEFAULT_BITMAP, 0);

        titleV.setText(strTitle);

        // Gives a browser fallback link to the same strUrl used for the managed download.
        txtWeb.setText(Html.fromHtml("下载失败请点击<a href=\"" + strUrl + "\">这里</a>下载"));
        txtWeb.setMovementMethod(LinkMovementMethod.getInstance());

        txtContent.setText(strContent);

        mMDM = MarketDownloadManager.getInstance();
        downloadObserver = new DownloadChangeObserver();
        completeReceiver = new CompleteReceiver();

        // The key is softId followed by vercode, e.g. "88" + "3" gives "883". The same string
        // names the task in addDownloadTask and the APK file in toInstall.
        downloadId = MarketDownloadIDDAO.getInstance(this).getDownloadIdBySoftId(strSoftId + strVercode);
        int downloadStatus = mMDM.getStateByDownloadId(downloadId);
        // Any other status leaves the download button showing and the progress bar as laid out.
        if (downloadStatus == DownloadManager.STATUS_RUNNING) {
            progress.setVisibility(View.VISIBLE);
            btnUp.setVisibility(View.GONE);
            updateView();
        } else if (downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
            toInstall();
        }

        btnCancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        // When toInstall ran above, the button already installs, and this listener would overwrite
        // it.
        if (!installFlag) {
            btnUp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    progress.setVisibility(View.VISIBLE);
                    btnUp.setVisibility(View.GONE);
                    // The receiver is registered before the task is added, so a fast completion
                    // broadcast is not missed.
                    registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    receiverRegistered = true;
                    downloadId = mMDM.addDownloadTask(strUrl, strSoftId + strVercode, strTitle, strIcon, strVersion, strVercode, strPackageName);
                    updateView();
                }

            });
        }
    }

    public void updateView() {
        // The handler reads index 0 and index 1 as the numerator and denominator of progress, and
        // index 2 as the DownloadManager status (boxed into obj).
        int[] bytesAndStatus = CTools.getInstance().downloadManagerPro.getBytesAndStatus(downloadId);
        mHandler.sendMessage(mHandler.obtainMessage(0, bytesAndStatus[0], bytesAndStatus[1], bytesAndStatus[2]));
        // On the first failure the user sees the reason, and the task is re-added; downloadId is
        // replaced so later updates track the new task.
        if (bytesAndStatus[2] == DownloadManager.STATUS_FAILED && !showError) {
            showError = true;
            Toast.makeText(PushMessageDialog.this, "下载错误，可能是" + mMDM.getFailReasonByDownloadId(downloadId), Toast.LENGTH_SHORT).show();
            downloadId = mMDM.addDownloadTask(strUrl, strSoftId + strVercode, strTitle, strIcon, strVersion, strVercode, strPackageName);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiverRegistered) {
            unregisterReceiver(completeReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer was built with mHandler, so onChange and thus updateView run on that
        // handler's thread.
        getContentResolver().registerContentObserver(Downloads.ALL_DOWNLOADS_CONTENT_URI, true, downloadObserver);
        updateView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getContentResolver().unregisterContentObserver(downloadObserver);
    }

    /**
     * 监听下载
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

    /**
     * Created as a field during activity construction, so it uses the main looper and may touch
     * views.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int status = (Integer) msg.obj;
            if (status == DownloadManager.STATUS_RUNNING) {
                // Integer percentage, e.g. 512 of 2048 bytes gives 512*100/2048 = 25.
                progress.setProgress(msg.arg1 * 100 / msg.arg2);
            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                toInstall();
            }
        }
    };

    private class CompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Broadcasts for other downloads are ignored.
            if (completeDownloadId == downloadId) {
                updateView();
                // Clearing the flag after unregistering keeps onDestroy from unregistering the
                // receiver a second time.
                unregisterReceiver(completeReceiver);
                receiverRegistered = false;
            }
        }
    }

    /**
     * 安装选项
     */
    private void toInstall() {
        // The path is DOWNLOAD_FILE_PATH/apps/<softId><vercode>.apk. If that file is absent,
        // nothing on screen changes.
        File file = new File(MarketConstants.DOWNLOAD_FILE_PATH + "/apps/" + strSoftId + strVercode + ".apk");
        if (file.exists()) {
            progress.setVisibility(View.GONE);
            btnCancle.setVisibility(View.GONE);
            // The download button is reused as the install button, and cancel is hidden.
            btnUp.setVisibility(View.VISIBLE);
            btnUp.setText("安装");
            installFlag = true;
            btnUp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The activity closes right after handing the key and download id to
                    // installAPK.
                    CTools.getInstance().installAPK(strSoftId + strVercode, strTitle, strPackageName, downloadId);
                    finish();
                }

            });

        }
    }
}
