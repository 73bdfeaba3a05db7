/*
 * Runs the startup screen: it picks between a special install mode and the normal loading path,
 * then moves on to Main. onCreate first checks assets/app. If an APK there has not yet been copied
 * out, a worker thread copies and installs it and sets the shared LOGIN_PASS flag, which onResume
 * reads to open Main when the user comes back. Otherwise the network and Wi-Fi checks either show
 * a confirm dialog or post delayed messages to mHandler, whose LOADING_SUCCESS and
 * NO_CONFIRM_DIALOG cases open Main and finish. Alongside, a background thread scans installed,
 * downloaded and updatable apps, posts HAS_UPDATE with a count, and starts media scans.
 */
package com.wj.market;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.wj.db.IgnoreUpdateDAO;
import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.market.fileScanService.WjFileManager;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;
import com.wj.market.util.confirmDialog.NoNetworkConfirmDialog;
import com.wj.market.util.confirmDialog.NoPhotoConfirmDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 程序主Activity，加Loading动画、版本更新提示、启动信息收集线程及界面跳转控制
 */
public class Login extends BaseActivity {
    // Loading结束，跳转首页
    private static final int LOADING_SUCCESS = 1;
    // 提示弹出确认
    private boolean noPhotoFlag = false;
    /**
     * Set by doSpecial before checkNetworkState could run; when true, onCreate skips the network
     * checks and leaves the move to Main to onResume or to the copy thread's failure message.
     */
    private boolean isSpecial = false;
    
    //判断Activity是否还存活
    private boolean isLive = false;
    
    // 发现可用更新
    private static final int HAS_UPDATE = 2;
    // 无图片下载弹出确认
    private static final int NO_CONFIRM_DIALOG = 33;
    
    private static final String TAG = "Login";

    /**
     * Tools singleton used by the worker thread in initSystemServiceAndInfo, which sets this field
     * to null when it is done.
     */
    private CTools m_CTools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Marks the activity alive so checkPhotoShowState may open its dialog; onDestroy clears it
        // again.
        isLive = true;
        // Clears a flag left from an earlier start so onResume, which runs right after onCreate,
        // does not jump to Main before a special-mode copy has finished.
        GloubVariables.LOGIN_PASS = false;
        // Android requires window features to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        m_CTools = CTools.getInstance();

        // Must run before the network check because it sets isSpecial, which decides whether that
        // check runs at all.
        doSpecial();
        
        GloubVariables.ROOT_FLAG = true;

        initSystemServiceAndInfo();
        
        if (!isSpecial) {
            // 判断网络当前状态，给与相应的提示以及无网络则发送消息框提示
            checkNetworkState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 特殊模式处理完成后跳转首页
        if (GloubVariables.LOGIN_PASS) {
            Intent in = new Intent(this, Main.class);
            startActivity(in);
            finish();
            GloubVariables.LOGIN_PASS = false;
        }
    }
    
    /**
     * Only the first entry of assets/app is used, and its copy under DOWNLOAD_FILE_PATH/special
     * also serves as a marker: an asset named foo becomes .../special/foo.apk, and once that file
     * exists later starts take the normal path. If listing the assets throws, isSpecial keeps its
     * false default.
     */
    private void doSpecial() {
        //特殊模式：将assets/app下的apk拷贝出来并安装
        try {
            String[] files = getAssets().list("app");
            if(files.length < 1) {
                isSpecial = false;
            } else {
                final String fileName = files[0].toString();
                final File tmpFile = new File(MarketConstants.DOWNLOAD_FILE_PATH+"/special/"+fileName+".apk");
                
                if(!tmpFile.exists()) {
                    Log.i(TAG, "特殊模式");
                    isSpecial = true; //flag
                    
                    
                    
                    File tmpDir = tmpFile.getParentFile();
                    if(!tmpDir.exists()) {
                        // Creates the special directory so FileOutputStream can open the target
                        // file.
                        tmpDir.mkdirs();
                    }
                    // The copy runs off the UI thread, so onCreate returns at once with isSpecial
                    // true.
                    new Thread(new Runnable() {
                        
                        @Override
                        public void run() {
                            InputStream ips = null;
                            OutputStream out = null;
                            try {
                                ips = getAssets().open("app/"+fileName);
                                out  = new FileOutputStream(tmpFile);
                                // Copies in 1024-byte chunks until read returns no more data.
                                byte[] buf = new byte[1024];
                                int len;
                                while((len=ips.read(buf))>0) {
                                    out.write(buf,0,len);
                                }
                                
                                if(tmpFile.exists()) {
                                    // Asks CTools to install the copied APK from its absolute
                                    // path.
                                    CTools.getInstance().installApk(Login.this, tmpFile.getAbsolutePath());
                                }
                            } catch(Exception e) {
                                Log.e(TAG, "error:"+e);
                                // No installer was opened, so no onResume follows: go to Main now.
                                mHandler.sendEmptyMessage(NO_CONFIRM_DIALOG);
                            } finally {
                                try {
                                    if(ips != null) {
                                        ips.close();
                                    }
                                    if(out != null) {
                                        out.close();
                                    }
                                } catch(IOException e) {
                                    e.printStackTrace();
                                }
                                // Set on success and on failure alike, so the next onResume opens
                                // Main.
                                GloubVariables.LOGIN_PASS = true;
                            }
                        }
                    }).start();
                                        
                } else {
                    isSpecial = false; // flag
                }
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        
    }
    /**
     * 检测网络状态
     */
    private void checkNetworkState() {
        // With a connection the Wi-Fi check decides the next step; without one the no-network
        // dialog or its delayed jump does.
        if (isConn(this)) {
            // 判断网络是否为Wifi
            checkPhotoShowState();
        } else {
            // 无网络提示框点击确认后执行跳转
            showNoNetworkDialog();
        }
    }

    /**
     * 测试网络是否连通，不是检测网络状态
     *           网络情况：无网络、WAP+GPRS、非WAP+GPRS、WAP+NET、非WAP+NET
     * @return
     */
    public static boolean isConn(Context context) {
        // Returns false when there is no active network; otherwise returns whether that network
        // reports itself available.
        boolean bisConnFlag = false;
        ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conManager.getActiveNetworkInfo();
        if (network != null) {
            bisConnFlag = conManager.getActiveNetworkInfo().isAvailable();
        }
        return bisConnFlag;
    }

    /**
     * 非Wifi网络下的无图模式提示处理
     * 
     */
    private void checkPhotoShowState() {
        // On Wi-Fi none of the no-photo handling applies, noPhotoFlag stays false, and only the
        // delayed LOADING_SUCCESS below moves on to Main.
        if (!CTools.isWifiActive(this)) {
            // When no-photo mode is already on, only a toast is shown and noPhotoFlag stays false,
            // so LOADING_SUCCESS opens Main after three seconds.
            if (GloubVariables.SETTING_3GNO_PHOTO) {
                Toast.makeText(this, "3G无图模式开启中 进入设置可关闭", Toast.LENGTH_SHORT)
                        .show();
            } else {
                // 提示是否提示框状态
                boolean showNoPhotoConform = PreferenceManager
                        .getDefaultSharedPreferences(this)
                        .getBoolean("SHOW_3GNOPHOTO_CONFIRM", true);
                // noPhotoFlag stops the delayed LOADING_SUCCESS below from also opening Main while
                // the dialog is up, or when NO_CONFIRM_DIALOG already opens it.
                if (showNoPhotoConform && isLive) {
                    // 提示
                    noPhotoFlag = true;
                    Intent intent = new Intent(MarketApplication
                            .getMarketApplicationContext(),
                            NoPhotoConfirmDialog.class);
                    // The intent is built on the application context, so it is started as a new
                    // task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    // 不做提示
                     noPhotoFlag = true;
                     mHandler.sendEmptyMessageDelayed(NO_CONFIRM_DIALOG, 3000);
                }
            }
        }
        // 发送跳转到首页的消息处理，用正常的Loading页面
        mHandler.sendEmptyMessageDelayed(LOADING_SUCCESS, 3000);
    }

    /**
     * 显示无网络提示框
     */
    private void showNoNetworkDialog() {
        // 提示窗
        boolean showNoNetworkConform = PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean(
                        "SHOW_NETWORKSETTING_CONFIRM", true);
        // The preference defaults to true, so the dialog appears unless it was saved as false.
        if (showNoNetworkConform) {
            // 提示
            Intent intent = new Intent(MarketApplication
                    .getMarketApplicationContext(),
                    NoNetworkConfirmDialog.class);
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from the
            // application context rather than from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MarketApplication.getMarketApplicationContext().startActivity(
                    intent);
        } else {
            // 不做提示
            mHandler.sendEmptyMessageDelayed(NO_CONFIRM_DIALOG, 3000);
        }
    }

    // 处理页面跳转及更新提示
    private Handler mHandler = new Handler() {
        // The handler is created with the activity on the UI thread, so messages posted from the
        // worker threads are handled on the UI thread, where starting activities is allowed.
        @Override
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
            case LOADING_SUCCESS:
                // 未弹出无图提示时才执行跳转
                if (!noPhotoFlag) {
                    Intent in = new Intent(Login.this, Main.class);
                    Login.this.startActivity(in);
                    Login.this.finish();
                }
                break;

            case HAS_UPDATE:
                // arg1 carries the count of non-ignored updates computed in
                // initSystemServiceAndInfo.
                int dwUpdate = msg.arg1;
                CTools.getInstance().showUpdateNotification(dwUpdate);
                break;

            case NO_CONFIRM_DIALOG:
                // 不做提示时，执行跳转2
                Intent in = new Intent(Login.this, Main.class);
                Login.this.startActivity(in);
                Login.this.finish();
                // Clears LOGIN_PASS, the flag onResume checks, since Main has already been opened
                // here.
                GloubVariables.LOGIN_PASS = false;
            }

        };
    };

    /**
     * Starts a worker thread for app and media scanning, then reads this package's version code on
     * the UI thread while that thread runs.
     */
    private void initSystemServiceAndInfo() {
        // 执行软件扫描并识别可更新应用
        new Thread(new Runnable() {
            @Override
            public void run() {

                // 安装应用获取
                m_CTools.getInstalledAppInfo(true);

                // 已下载应用获取
                m_CTools.getDownloadedAppInfo();
                
                // 更新应用获取
                List<CSoft> updateList  = m_CTools.getUpdateAbleAppInfo();

                // 统计未忽略的可更新应用并提示
                if (updateList != null) {
                    // Counting happens only when update notifications are on: for example 5
                    // updatable apps with 2 ignored give updateNum 3 and a HAS_UPDATE message,
                    // while 5 with all ignored give 0 and no message.
                    if (GloubVariables.SETTING_NOTIFY_BY_UPDATE) {
                        int updateNum = updateList.size();

                        IgnoreUpdateDAO db = IgnoreUpdateDAO
                                .getInstance(MarketApplication
                                        .getMarketApplicationContext());
                        for (CSoft item : updateList) {
                            if (db.hasIgnore(item.getSoftID())) {
                                updateNum--;
                            }
                        }

                        if (updateNum > 0) {
                            android.os.Message msg = mHandler.obtainMessage();
                            msg.what = HAS_UPDATE;
                            msg.arg1 = updateNum;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
                
                // The four scans share one WjFileManager instance and each runs on its own thread,
                // so this thread goes on to updateMarket without waiting for them.
                final WjFileManager fm = WjFileManager.getInstance();
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        fm.ScanMyVideo();
                        
                    }
                }).start();
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        fm.ScanMyMusic();
                        
                    }
                }).start();
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        fm.ScanMyFile();
                        
                    }
                }).start();
                new Thread(new Runnable() {
                    
                    @Override
                    public void run() {
                        fm.ScanMyPhoto();
                        
                    }
                }).start();
                
                //软件版本判断
                m_CTools.updateMarket();
                
                // Drops this activity's reference; the rest of the class reaches CTools through
                // getInstance instead.
                m_CTools = null;

                Log.i(TAG, "Scan done....");
            }
        }).start();

        // Stores the installed market's version code in a global; if the package lookup fails, the
        // global keeps its earlier value.
        try {
            String pkName = MarketApplication.getMarketApplicationContext()
                    .getPackageName();
            // 当前安装的市场的版本号
            GloubVariables.g_5577market_local_version = MarketApplication
                    .getMarketApplicationContext().getPackageManager()
                    .getPackageInfo(pkName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Keeps checkPhotoShowState from opening its dialog once the activity is gone.
        isLive = false;
    }

}
