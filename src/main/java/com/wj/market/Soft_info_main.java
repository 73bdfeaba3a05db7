/*
 * Shows the detail page of one market app and drives its download button. The app's metadata
 * arrives in intent extras. 500 ms after onCreate, a worker thread loads the detail list from a
 * per-app cache file or from the server, and mHandler then fills the page and embeds the intro,
 * screenshot or comment sub-activity. Download state flows from MarketDownloadManager through
 * updateView to MyHandler and checkBtnState. That path is triggered by onResume, a downloads
 * ContentObserver active between onResume and onPause, a completion receiver, and delayed
 * REFREAH_BTN_STATE re-checks. A popup menu, text sharing and WeChat sharing hang off the same
 * screen.
 */
package com.wj.market;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.baidu.mobstat.StatService;
import com.mozillaonline.providers.downloads.Downloads;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.wj.db.MarketDownloadIDDAO;
import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.factory.MyMainProgress;
import com.wj.factory.MyMenu;
import com.wj.factory.MyText;
import com.wj.market.download.MarketDownloadManager;
import com.wj.market.setting.SettingActivity;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;
import com.wj.market.util.confirmDialog.WechatConfirmDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Extends ActivityGroup so each tab page can run as an embedded activity through
 * getLocalActivityManager.
 */
public class Soft_info_main extends ActivityGroup implements OnClickListener {
	/**
	 * Codes returned by CTools.updateMarket are posted unchanged as the message what to mHandler,
	 * which shows a toast only for UPDATE_NO_NEED and UPDATE_ERROR. UPDATE_ABLE also tags the
	 * progress messages that updateView sends to MyHandler.
	 */
	private static final int UPDATE_ABLE = 0;
	private static final int UPDATE_NO_NEED = 1;
	private static final int UPDATE_ERROR = -1;
	/**
	 * Tab selectors passed to showView; they share values with the UPDATE_* codes, but they are
	 * never sent to a handler.
	 */
	private static final int INTRODUCE = 1;
	private static final int SCREENSHOT = 2;
	private static final int COMMENT = 3;
	/**
	 * Messages on mHandler: DELAYED_LOADING starts initData, and REFREAH_BTN_STATE re-runs
	 * checkBtnState with no fresh progress (-1).
	 */
	private static final int DELAYED_LOADING = 14;
	private static final int REFREAH_BTN_STATE = 15;
	private MarketDownloadManager mMDM;
	private CompleteReceiver completeReceiver;
	private MyHandler handler;
	/**
	 * Set when the finished download is to be installed in the background with root; it keeps the
	 * button on the installing text until the state becomes FILE_STATE_INSTALLED, which clears it.
	 */
	private boolean rootInstall = false;
	/**
	 * Last percent computed by MyHandler; checkBtnState reuses it when a re-check arrives without
	 * a progress value.
	 */
	private long tmpProgress = 0;

	private LinearLayout m_err, m_body, m_load;
	private Button m_btn_dl, m_reload, m_left_btn, m_right_btn;
	private MyMainProgress mDownloadProgressBar;
	private TextView m_txtTitle, m_txtVer, m_txtSize, m_txtLanguage,
			m_txtMoney, m_txtSystem, m_btninfo, m_btnImage, m_btncomment;
	private ImageView m_ico, m_grade;
	private CTools m_tool = null;
	private LinearLayout m_infoCont = null;

	private Context context;
	private AQuery mAQuery;
	/**
	 * Result codes that FirstAddList posts to mHandler after trying to load the detail list.
	 */
	private static final int REQUEST_SUCCESS = 110;
	private static final int REQUEST_FAIL = 5;
	private String m_XmlPath = null;
	/**
	 * Detail records parsed from the server XML, of which only element 0 is read. The worker
	 * thread writes it, and the main thread reads it after REQUEST_SUCCESS.
	 */
	private List<CSoft> m_list = null;
	private String mUrlStr, mFileName, mIconUrl, mPackageName, mVerison,
			mVerisonCode, mFileSize, mGrade;

	/**
	 * Posted by the WeChat share thread when the thumbnail cannot be prepared or sendReq returns
	 * false.
	 */
	private static final int WECHAT_SHARE_ERROR = 817;
	private IWXAPI wechat_api;

	private int m_intIsRela = 0;
	private String m_softID = "0";
	/**
	 * Cleared in onDestroy so the WeChat share thread can abandon its work once the screen is
	 * gone.
	 */
	private boolean isLive = true;
	/**
	 * Set in onResume so that the first progress shown after returning goes through
	 * setNowProgress, and later ones through setProgress.
	 */
	private boolean isFirstIn = false;
	/**
	 * Limits the download-failure toast to one per press of the download button;
	 * clickDownloadButton clears it.
	 */
	private boolean showError = false;
	/**
	 * Id of this app's download task; initDownloadData looks it up by soft id, and it is replaced
	 * when a new task is added.
	 */
	private long downloadId = 0;
	/**
	 * Last known state: -1 for no task, a DownloadManager STATUS_* value, or a MarketConstants
	 * FILE_STATE_* value from CTools.getAppState.
	 */
	private int downloadState;
	private DownloadChangeObserver downloadObserver;
	private PopupWindow pop;

	/**
	 * Main-thread handler for page loading, menu results and delayed button re-checks; worker
	 * threads post here instead of touching views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_SUCCESS:
				if (m_list != null) {
					m_load.setVisibility(android.view.View.GONE);
					m_body.setVisibility(android.view.View.VISIBLE);
					// Only the first record is used, so the list must be non-empty here.
					CSoft tmpSoft = m_list.get(0);
					m_txtLanguage.setText("语种:" + tmpSoft.getLanguage());
					m_txtMoney.setText("资费:" + tmpSoft.getMoney());
					m_txtSystem.setText("系统需求:" + tmpSoft.getSystem());
					// Opens the intro tab by default; it reads m_list, so it stays inside the null
					// check.
					showView(INTRODUCE);
				}
				break;
			case REQUEST_FAIL:
				m_load.setVisibility(android.view.View.GONE);
				m_body.setVisibility(android.view.View.GONE);
				m_err.setVisibility(android.view.View.VISIBLE);
				break;
			case UPDATE_NO_NEED:
				Toast.makeText(Soft_info_main.this, "已经是最新版本", Toast.LENGTH_SHORT)
						.show();
				break;
			case UPDATE_ERROR:
				Toast.makeText(Soft_info_main.this, "请求错误，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			case DELAYED_LOADING:
				initData();
				break;
			case REFREAH_BTN_STATE:
				// -1 means no new byte count, so checkBtnState keeps the bar at the last known
				// value.
				checkBtnState(-1);
				Log.e("SoftInfo", "看啦啦啦");
				break;
			case WECHAT_SHARE_ERROR:
				Toast.makeText(Soft_info_main.this, "微信启动失败",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		};
	};

	/**
	 * Order matters here. context must be set and initView must read the extras before
	 * initDownloadData looks up the task by m_softID. handler must exist before
	 * DownloadChangeObserver is built, because its constructor passes that field to
	 * ContentObserver.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soft_info_main);
		
		m_tool = CTools.getInstance();
		mAQuery = new AQuery(this);
		context = getApplicationContext();
		handler = new MyHandler();
		initView();
		initDownloadData();
		regToWx();

		downloadObserver = new DownloadChangeObserver();
		completeReceiver = new CompleteReceiver();

		// The page data loads 500 ms later through mHandler, on the main thread, instead of inside
		// onCreate.
		mHandler.sendEmptyMessageDelayed(DELAYED_LOADING, 500);
	}

	/**
	 * Binds the views, shows only the loading panel and copies the launch extras into fields. The
	 * starting intent must carry extras, since the Bundle from getExtras() is used directly.
	 */
	private void initView() {
		// The menu popup receives the menu click, outside-touch and menu-key listeners declared
		// below.
		pop = MyMenu.getMenu(this, listener, touchListener, keyListener);
		m_load = (LinearLayout) findViewById(R.id.info_main_loading);
		m_body = (LinearLayout) findViewById(R.id.info_main_body);
		m_err = (LinearLayout) findViewById(R.id.info_main_err);
		m_infoCont = (LinearLayout) findViewById(R.id.info_main_content);

		mDownloadProgressBar = (MyMainProgress) findViewById(R.id.info_main_progressBar);
		mDownloadProgressBar.showTxt(false);

		m_txtTitle = (MyText) findViewById(R.id.info_main_title);
		m_txtVer = (TextView) findViewById(R.id.info_main_ver);
		m_txtSize = (TextView) findViewById(R.id.info_main_size);
		m_txtLanguage = (TextView) findViewById(R.id.info_main_language);
		m_txtMoney = (TextView) findViewById(R.id.info_main_money);
		m_txtSystem = (TextView) findViewById(R.id.info_main_system);
		m_btninfo = (TextView) findViewById(R.id.info_main_btninfo);
		m_btnImage = (TextView) findViewById(R.id.info_main_btnimg);
		m_btncomment = (TextView) findViewById(R.id.info_main_btncomment);
		m_reload = (Button) findViewById(R.id.info_main_btn_reload);
		m_btn_dl = (Button) findViewById(R.id.info_main_btnfun);
		m_ico = (ImageView) findViewById(R.id.info_main_ico);
		m_grade = (ImageView) findViewById(R.id.info_main_grade);
		m_left_btn = (Button) findViewById(R.id.soft_main_leftBtn);
		m_right_btn = (Button) findViewById(R.id.soft_main_rightBtn);
		// 设置控件显示/隐藏+绑定事件
		m_load.setVisibility(android.view.View.VISIBLE);
		m_body.setVisibility(android.view.View.GONE);
		m_err.setVisibility(android.view.View.GONE);

		m_btn_dl.setOnClickListener(this);
		m_reload.setOnClickListener(this);
		m_btninfo.setOnClickListener(this);
		m_btnImage.setOnClickListener(this);
		m_btncomment.setOnClickListener(this);

		m_left_btn.setOnClickListener(this);
		m_right_btn.setOnClickListener(this);

		// Keys expected from the caller: isrela as an int; softid, ico, pname, ver, vercode, size,
		// grade, url and title as strings.
		Bundle bundle = getIntent().getExtras();
		m_intIsRela = bundle.getInt("isrela");
		m_softID = bundle.getString("softid");
		mIconUrl = bundle.getString("ico");
		mPackageName = bundle.getString("pname");
		mVerison = bundle.getString("ver");
		mVerisonCode = bundle.getString("vercode");
		mFileSize = bundle.getString("size");
		mGrade = bundle.getString("grade");
		mUrlStr = bundle.getString("url");
		mFileName = bundle.getString("title");
	}

	/**
	 * Starts the detail load on a worker thread and fills the header from the extras at the same
	 * time, so the title, version, size, icon and grade show before the server replies.
	 */
	private void initData() {
		isLive = true;
		// 下载软件列表
		if (mAQuery != null) {
			// The request URL is the SoftInfoXML resource followed by &id= and the soft id; for
			// soft id 123 the URL ends with &id=123.
			m_XmlPath = this.getString(R.string.SoftInfoXML) + "&id="
					+ m_softID;

			Thread mThread = new Thread(FirstAddList);
			mThread.start();
			m_txtTitle.setText(mFileName);
			m_txtVer.setText("版本:" + mVerison);
			m_txtSize.setText("大小:" + mFileSize);
			// With photos enabled, the icon is fetched through AQuery with memory and file caching
			// at a target width of 48, falling back to the woji drawable; otherwise only that
			// drawable is shown.
			if (GloubVariables.isShowPhoto()) {
				mAQuery.id(m_ico).image(mIconUrl, true, true, 48,
						R.drawable.woji,
						MarketConstants.DEFAULT_BITMAP, 0);
			} else {
				mAQuery.id(m_ico).image(R.drawable.woji);
			}
			// The grade defaults to 3 when the extra is missing or empty; a present value must be
			// an integer string, since parseInt throws otherwise.
			int intGrade = 3;
			if (mGrade != null && !"".equals(mGrade)) {
				intGrade = Integer.parseInt(mGrade);
			}
			m_tool.LoadGrade(intGrade, m_grade);

		}
	}

	/**
	 * Runs off the main thread, loads the detail list and reports REQUEST_SUCCESS or REQUEST_FAIL
	 * to mHandler. The cache file is named after the soft id under DOWNLOAD_FILE_PATH/cache, so
	 * each app maps to a single file.
	 */
	Runnable FirstAddList = new Runnable() {
		@Override
		public void run() {
			if (m_tool != null) {
				File cacheFile = new File(
						MarketConstants.DOWNLOAD_FILE_PATH
								+ "/cache/"
								+ m_softID);
				// With no cache yet, the list is parsed straight from the server, and then the
				// same URL is fetched again into the cache file.
				if (!cacheFile.exists()) {
					m_list = CTools.getInstance()
							.GetXMLfromUrl(m_XmlPath);
					if (m_list != null) {
						mHandler.sendEmptyMessage(REQUEST_SUCCESS);
					} else {
						mHandler.sendEmptyMessage(REQUEST_FAIL);
					}
					saveCacheFile(m_XmlPath, cacheFile);
				} else {
					// If a cache exists, it is parsed. If parsing throws, the code falls back to
					// the server and rewrites the cache, as in the first branch.
					try {
						m_list = m_tool.GetXMLfromFileWillThrow(cacheFile);
					} catch (Exception e) {
						m_list = m_tool
								.GetXMLfromUrl(m_XmlPath);
						if (m_list != null) {
							mHandler.sendEmptyMessage(REQUEST_SUCCESS);
						} else {
							mHandler.sendEmptyMessage(REQUEST_FAIL);
						}
						saveCacheFile(m_XmlPath, cacheFile);
					}
					if (m_list != null) {
						mHandler.sendEmptyMessage(REQUEST_SUCCESS);
					} else {
						mHandler.sendEmptyMessage(REQUEST_FAIL);
					}

				}
			}
		}
	};

	/**
	 * Closes the menu popup when a touch lands outside it; it returns false so the event is not
	 * consumed.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_OUTSIDE:
				pop.dismiss();
				break;
			}
			return false;
		}
	};

	/**
	 * While the popup has focus, a menu-key press closes it and is consumed; other keys pass
	 * through.
	 */
	private OnKeyListener keyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					pop.dismiss();
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	};

	/**
	 * Handles the popup menu items, then closes the popup if it is still showing.
	 */
	private OnClickListener listener = new OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.menu_feedback:
				// The dialog's content view is set after show(), and the edit field and buttons
				// are then looked up in the dialog's window.
				final Dialog dlg = new Dialog(Soft_info_main.this);
				dlg.setTitle("反馈意见");
				dlg.show();
				dlg.getWindow().setContentView(
						R.layout.soft_info_include_comment_dialog);

				final EditText edit = (EditText) dlg.getWindow().findViewById(
						R.id.commont_edit);
				edit.setTextColor(Color.BLACK);
				Button btnok = (Button) dlg.getWindow().findViewById(
						R.id.commont_ok);
				Button btncancle = (Button) dlg.getWindow().findViewById(
						R.id.commont_cancle);
				btnok.setTag("31921");
				btnok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Empty text only shows a prompt. Otherwise the request runs on a new
						// thread while the dialog closes and thanks the user at once, without
						// waiting for the server's reply.
						if (!edit.getText().toString().equals("")) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									String strEidt = edit.getText().toString();
									try {
										// The text is URL-encoded as GB2312; if that charset is
										// unsupported, the raw text is sent.
										strEidt = URLEncoder.encode(strEidt,
												"gb2312");
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}
									// The id parameter is the fixed value 31921, the same value as
									// the OK button's tag.
									HttpGet httpRes = new HttpGet(
											getString(R.string.comment_subURL)
													+ "&id=" + "31921"
													+ "&Content=" + strEidt
													);
									HttpClient httpcliget = CTools.getInstance()
											.createHttpClient();
									try {
										httpcliget.execute(httpRes);
									} catch (ClientProtocolException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
									// Aborts the request and shuts down the client's connection
									// manager whether or not execute succeeded; the response body
									// is never read.
									httpRes.abort();
									if (httpcliget != null) {
										httpcliget.getConnectionManager()
												.shutdown();
									}
								}
							}).start();
							Toast.makeText(Soft_info_main.this, "您的建议我们已经收到",
									Toast.LENGTH_SHORT).show();
							dlg.cancel();
						} else {
							Toast.makeText(Soft_info_main.this, "请填写反馈意见",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

				btncancle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.cancel();
					}
				});
				break;

			case R.id.menu_update:
				Toast.makeText(Soft_info_main.this, "已启动后台检测版本",
						Toast.LENGTH_SHORT).show();
				// updateMarket runs on a worker thread, and its return code becomes the message
				// what (see the UPDATE_* constants).
				new Thread(new Runnable() {
					@Override
					public void run() {
						int updateState = CTools.getInstance().updateMarket();
						mHandler.sendEmptyMessage(updateState);
					}
				}).start();
				break;
			case R.id.menu_setting:
				Intent settingIntent = new Intent(Soft_info_main.this,
						SettingActivity.class);
				startActivity(settingIntent);
				break;
			case R.id.menu_about:
				Intent in = new Intent(Soft_info_main.this, Main_About.class);
				startActivity(in);
				break;
			case R.id.menu_exit:
				finish();
				break;

			default:
				break;
			}
			if (pop.isShowing()) {
				pop.dismiss();
			}
		};
	};

	/**
	 * Creates the WeChat API object and registers the app id with it; shareToWechat later sends
	 * requests through wechat_api.
	 */
	private void regToWx() {
		// 通过WXAPIFactory工厂获取IWXAPI的实例
		wechat_api = WXAPIFactory.createWXAPI(this,
				"YOUR_WECHAT_APP_ID", true);
		// 将应用的appId注册到微信
		wechat_api.registerApp("YOUR_WECHAT_APP_ID");
	}

	/**
	 * Reads the bytes and status of downloadId and stores the status in downloadState at once,
	 * because checkBtnState reads that field and not the message. Index 0 goes out as arg1, index
	 * 1 as arg2 and index 2 as obj, so the UI update runs on MyHandler's thread.
	 */
	public void updateView() {
		int[] bytesAndStatus = mMDM.getBytesAndStatus(downloadId);
		downloadState = bytesAndStatus[2];
		handler.sendMessage(handler.obtainMessage(UPDATE_ABLE, bytesAndStatus[0],
				bytesAndStatus[1], bytesAndStatus[2]));
	}

	/**
	 * Maps downloadState, plus a percent or -1 when none is known, to the download button text,
	 * the progress bar and the two side buttons.
	 */
	private void checkBtnState(int progress) {

		if (m_tool == null) {
			return;
		}

		// 如果表中没找到下载任务，再次尝试匹配
		if (downloadState < 0 || downloadState == DownloadManager.STATUS_SUCCESSFUL) {
			downloadState = m_tool.getAppState(mPackageName, m_softID, downloadId);

		}
		// The button is clickable by default; only the running, paused and root-installing cases
		// lock it.
		m_btn_dl.setClickable(true);
		switch (downloadState) {
		case -1:
			m_btn_dl.setText("下载");
			mDownloadProgressBar.setNowProgress(-1);
			mDownloadProgressBar.setProgress(-1);
			Log.e("SoftInfo", "请2");
			break;
		case DownloadManager.STATUS_RUNNING:
		case DownloadManager.STATUS_PAUSED:
			// 下载中或下载已暂停
			m_btn_dl.setClickable(false);
			// At 100% the status can still read running or paused, so the button shows 100% and
			// the state is re-checked after one second.
			if (progress == 100) {
				mDownloadProgressBar.setNowProgress(progress);
				Log.e("SoftInfo", "请9:" + progress);
				isFirstIn = false;
				m_btn_dl.setText("100%");
				mHandler.sendEmptyMessageDelayed(REFREAH_BTN_STATE, 1000);
				break;
			} else if (progress < 0
					&& GloubVariables.SETTING_ROOT_BACKINSTALL == true) {
				break;
			} else if (progress < 0) {
				// Otherwise the bar is restored to the last computed percent, or filled if that
				// percent is not above 0.
				if (tmpProgress > 0) {
					mDownloadProgressBar.setProgress((int) tmpProgress);
				} else {
					mDownloadProgressBar.setNowProgress(100);
					mDownloadProgressBar.setProgress(100);
				}

				Log.e("SoftInfo", "请5：" + tmpProgress);
				break;
			}
			// For example, 2500 of 10000 bytes in MyHandler gives 25, which the button shows as
			// 25%.
			m_btn_dl.setText(progress + "%");
			if (isFirstIn) {
				mDownloadProgressBar.setNowProgress(progress);
				Log.e("SoftInfo", "请7:" + progress);

				isFirstIn = false;
			} else {
				mDownloadProgressBar.setProgress(progress);
				Log.e("SoftInfo", "请6:" + progress);
			}
			break;
		case DownloadManager.STATUS_SUCCESSFUL:
			// 下载完毕
			if ((GloubVariables.SETTING_ROOT_BACKINSTALL == true && GloubVariables.isRootInstalling != 0)
					|| rootInstall) {
				rootInstall = true;
				m_btn_dl.setText("安装中...");
				m_btn_dl.setClickable(false);
			} else {
				m_btn_dl.setText("安装");
			}
			mDownloadProgressBar.setNowProgress(100);
			Log.e("SoftInfo", "请8:");
			// Re-checks every second while the state stays SUCCESSFUL, since each re-check queries
			// getAppState again.
			mHandler.sendEmptyMessageDelayed(REFREAH_BTN_STATE, 1000);
			break;
		case MarketConstants.FILE_STATE_UPDATEABLE:
			// 可更新
			m_btn_dl.setText("更新");
			mDownloadProgressBar.setProgress(-1);
			Log.e("SoftInfo", "请4");
			break;
		case MarketConstants.FILE_STATE_INSTALLED:
			// 已安装
			rootInstall = false;
			m_btn_dl.setText("打开");
			mDownloadProgressBar.setProgress(100);
			Log.e("SoftInfo", "请3");
			mDownloadProgressBar.setNowProgress(100);
			break;
		case DownloadManager.STATUS_FAILED:
			m_btn_dl.setText("下载");
			mDownloadProgressBar.setNowProgress(-1);
			mDownloadProgressBar.setProgress(-1);
			// The failure toast, carrying the reason from MarketDownloadManager, appears once
			// until the next press of the download button.
			if (!showError) {
				showError = true;
				Toast.makeText(
						context,
						"下载错误，可能是"
								+ mMDM.getFailReasonByDownloadId(downloadId),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}

		// While downloading, the side buttons act as pause/resume and stop, otherwise as share and
		// WeChat; onClick picks the action with the same isDownloading test.
		if (mMDM.isDownloading(downloadState)) {
			m_right_btn.setBackgroundResource(R.drawable.app_stop);
			m_right_btn.setText("停止");
			if (downloadState == DownloadManager.STATUS_PAUSED) {
				m_left_btn.setBackgroundResource(R.drawable.app_play);
				m_left_btn.setText("继续");
			} else {
				m_left_btn.setBackgroundResource(R.drawable.app_pause);
				m_left_btn.setText("暂停");
			}
		} else {
			m_left_btn.setBackgroundResource(R.drawable.app_share);
			m_left_btn.setText("分享");
			m_right_btn.setBackgroundResource(R.drawable.wx_share);
			m_right_btn.setText("微信");
		}
	}

	/**
	 * Registered in clickDownloadButton when a task starts. It ignores other downloads, refreshes
	 * the view for this one, sets rootInstall when root background install is enabled, and then
	 * unregisters itself.
	 */
	private class CompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			long completeDownloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (completeDownloadId == downloadId) {
				if (GloubVariables.SETTING_ROOT_BACKINSTALL == true) {
					rootInstall = true;
				}
				updateView();
				unregisterReceiver(completeReceiver);
			}
		}
	}

	/**
	 * Sets isFirstIn, starts watching the whole downloads table including descendant URIs, and
	 * refreshes once right away, since changes made while paused were not observed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		isFirstIn = true;
		getContentResolver().registerContentObserver(
				Downloads.ALL_DOWNLOADS_CONTENT_URI, true,
				downloadObserver);
		updateView();
	}

	/**
	 * Stops observing downloads, matching the registration in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		if (pop.isShowing()) {
			pop.dismiss();
		}
		getContentResolver().unregisterContentObserver(downloadObserver);
	}

	/**
	 * Calls updateView on any change in the downloads provider; notifications are delivered
	 * through MyHandler, which is passed to super.
	 */
	private class DownloadChangeObserver extends ContentObserver {
		public DownloadChangeObserver() {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			updateView();
		}
	}

	/**
	 * Turns the byte counts from updateView into a percent: arg1 × 100 / arg2 in long arithmetic,
	 * so large files do not overflow int. For example, 3000000 of 12000000 bytes gives 300000000 /
	 * 12000000 = 25.
	 */
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_ABLE:
				long tmp = Long.valueOf(msg.arg1 + "") * 100;
				long totalSize = Long.valueOf(msg.arg2 + "");
				tmpProgress = tmp / totalSize;

				checkBtnState((int) tmpProgress);
				Log.e("SoftInfo", "得分:" + tmp + "=" + totalSize + "=" + tmpProgress);
				break;
			}
		}
	}

	/**
	 * Gets the shared download manager and looks up the task id stored for this soft id; context
	 * and m_softID must already be set.
	 */
	private void initDownloadData() {
		mMDM = MarketDownloadManager.getInstance();
		downloadId = MarketDownloadIDDAO.getInstance(context)
				.getDownloadIdBySoftId(m_softID);
	}

	/**
	 * Clears isLive and drops m_list, m_tool and mAQuery; FirstAddList and the WeChat share thread
	 * test m_tool or isLive before going on.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isLive = false;
		m_list = null;
		m_tool = null;
		mAQuery = null;
		if (pop.isShowing()) {
			pop.dismiss();
		}
	}

	/**
	 * The menu key toggles the popup at the bottom of soft_main_ll and is consumed; other keys get
	 * the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (pop.isShowing()) {
				pop.dismiss();
			} else {
				pop.showAtLocation((View) findViewById(R.id.soft_main_ll),
						Gravity.BOTTOM, 0, 0);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Copies the URL's content byte by byte into localFile, creating the parent folders first.
	 * Errors are only printed, so the caller gets no signal, and both streams are closed in
	 * finally.
	 */
	public static void saveCacheFile(String remoteUrl, File localFile) {
		if (!localFile.getParentFile().exists()) {
			localFile.getParentFile().mkdirs();
		}

		FileOutputStream os = null;
		InputStream is = null;
		try {
			os = new FileOutputStream(localFile.getAbsolutePath());
			is = (new URL(remoteUrl)).openStream();
			for (int data = is.read(); data != -1; data = is.read()) {
				os.write(data);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 载入当前界面
	 * 
	 * @param flag
	 *            类型
	 */
	private void showView(int flag) {
		// Clears the container first so that only one tab's view is attached at a time.
		m_infoCont.removeAllViews();
		switch (flag) {
		case INTRODUCE:
			m_btncomment.setBackgroundResource(0);
			m_btncomment.setTextColor(getResources().getColor(R.color.white));
			m_btnImage.setBackgroundResource(0);
			m_btnImage.setTextColor(getResources().getColor(R.color.white));
			m_btninfo.setBackgroundResource(R.drawable.daohang_choosed);
			m_btninfo.setTextColor(getResources().getColor(R.color.dh_txt_down));

			Intent in = new Intent(this, Soft_info_include.class);
			Bundle bundle = new Bundle();
			// fun tells Soft_info_include which content to show: 0 for the intro, 1 for
			// screenshots, 2 for comments.
			bundle.putInt("fun", 0);
			// The intro and screenshot tabs read m_list.get(0), so they need the detail list to be
			// loaded.
			bundle.putString("intro", m_list.get(0).getContent());
			bundle.putString("appid", m_softID);
			bundle.putInt("isrela", m_intIsRela);
			in.putExtras(bundle);
			in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			m_infoCont.addView(getLocalActivityManager().startActivity(
					"intro", in).getDecorView(), new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			break;
		case SCREENSHOT:
			m_btninfo.setBackgroundResource(0);
			m_btninfo.setTextColor(getResources().getColor(R.color.white));
			m_btnImage.setBackgroundResource(R.drawable.daohang_choosed);
			m_btnImage
					.setTextColor(getResources().getColor(R.color.dh_txt_down));
			m_btncomment.setBackgroundResource(0);
			m_btncomment.setTextColor(getResources().getColor(R.color.white));
			in = new Intent(this, Soft_info_include.class);
			bundle = new Bundle();
			bundle.putInt("fun", 1);
			bundle.putString("imgurl", m_list.get(0).getImageUrl());
			in.putExtras(bundle);
			in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			m_infoCont.addView(getLocalActivityManager().startActivity("image",
					in).getDecorView(), new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			break;
		case COMMENT:
			m_btncomment.setBackgroundResource(R.drawable.daohang_choosed);
			m_btncomment
					.setTextColor(getResources().getColor(R.color.dh_txt_down));
			m_btnImage.setBackgroundResource(0);
			m_btnImage.setTextColor(getResources().getColor(R.color.white));
			m_btninfo.setBackgroundResource(0);
			m_btninfo.setTextColor(getResources().getColor(R.color.white));
			in = new Intent(this, Soft_info_include.class);
			bundle = new Bundle();
			bundle.putInt("fun", 2);
			bundle.putString("appid", m_softID);
			in.putExtras(bundle);
			in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			m_infoCont.addView(getLocalActivityManager().startActivity(
					"comment", in).getDecorView(), new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_main_btn_reload:
			m_load.setVisibility(android.view.View.VISIBLE);
			m_body.setVisibility(android.view.View.GONE);
			m_err.setVisibility(android.view.View.GONE);
			Thread mThread = new Thread(FirstAddList);
			mThread.start();
			break;
		case R.id.info_main_btninfo:
			showView(INTRODUCE);
			break;
		case R.id.info_main_btnimg:
			showView(SCREENSHOT);
			break;
		case R.id.info_main_btncomment:
			showView(COMMENT);
			break;
		case R.id.soft_main_leftBtn:
			// While a task is active, the left button pauses a running task or resumes a paused
			// one, and updateView then refreshes the view; otherwise it shares the app as text.
			if (mMDM.isDownloading(downloadState)) {
				switch (downloadState) {
				case DownloadManager.STATUS_RUNNING:
					mMDM.pauseDownloadTask(downloadId);
					break;
				case DownloadManager.STATUS_PAUSED:
					mMDM.resumeDownloadTask(downloadId);
					m_left_btn.setBackgroundResource(R.drawable.app_pause);
					m_left_btn.setText("暂停");
					break;
				}
				updateView();
			} else {
				shareApp();
			}
			break;

		case R.id.info_main_btnfun:
			clickDownloadButton();
			break;
		case R.id.soft_main_rightBtn:
			// The right button removes the active task, or shares to WeChat when no task is
			// active.
			if (mMDM.isDownloading(downloadState)) {
				mMDM.removeDownloadTask(downloadId);
				updateView();
			} else {
				shareToWechat();
			}
			break;
		}
	}

	/**
	 * Records a StatService event, then offers a text with the app title and mUrlStr through the
	 * system chooser.
	 */
	private void shareApp() {
		StatService.onEvent(this, "shareApp", "click", 1);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		intent.putExtra(Intent.EXTRA_TEXT, "我用【示例商店】下载的【"
				+ mFileName + "】还不错，你也试试！" + mUrlStr
				+ "，我还推荐你以后就用示例商店客户端：http://www.store.example/store.apk下载更多好玩的应用！");
		startActivity(Intent.createChooser(intent, getTitle()));
	}

	/**
	 * If WeChat's package is not in the local app list, WechatConfirmDialog opens instead.
	 * Otherwise a webpage message is built on a worker thread, since the thumbnail may need file
	 * decoding or a network fetch.
	 */
	private void shareToWechat() {
		StatService.onEvent(this, "shareApp", "wechat", 1);
		if (GloubVariables.g_localAppList
				.get("com.tencent.mm") == null) {
			Intent wechatDialog = new Intent(Soft_info_main.this,
					WechatConfirmDialog.class);
			startActivity(wechatDialog);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = mUrlStr;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = mFileName;
					msg.description = "我用示例商店下载的" + mFileName
							+ "还不错，你也试试！";

					Bitmap oldBitmap = null;
					Bitmap thumb = null;
					try {
						File file = mAQuery.getCachedFile(mIconUrl);
						if (file != null) {
							// Cached icons larger than 32768 bytes are decoded and then shrunk
							// with createBitmapThumbnail; smaller ones are used as decoded.
							// Without a cached file, the icon is fetched from mIconUrl.
							if (file.length() > 32768L) {
								oldBitmap = BitmapFactory
										.decodeFile(file.getAbsolutePath());
								thumb = m_tool.createBitmapThumbnail(oldBitmap);
							} else {
								thumb = BitmapFactory.decodeFile(file
										.getAbsolutePath());
							}
						} else {
							thumb = BitmapFactory.decodeStream(new URL(mIconUrl)
									.openStream());
						}
						// 检查数据
						if (!isLive || thumb == null || m_tool == null) {
							mHandler.sendEmptyMessage(WECHAT_SHARE_ERROR);
							return;
						}

						// 保存图片到WXMediaMessage
						msg.thumbData = m_tool.bmpToByteArray(thumb, true);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// 构造一个Req
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The transaction id is the current time in milliseconds.
					req.transaction = String.valueOf(System.currentTimeMillis());
					req.message = msg;

					// A false result from sendReq shows the WeChat error toast through mHandler,
					// after both bitmaps have been recycled.
					boolean flag = wechat_api.sendReq(req);

					if (thumb != null) {
						thumb.recycle();
					}

					if (oldBitmap != null) {
						oldBitmap.recycle();
					}
					if (!flag) {
						mHandler.sendEmptyMessage(WECHAT_SHARE_ERROR);
					}
				}
			}).start();
		}
	}

	/**
	 * Re-reads the state from CTools before acting and resets the failure-toast flag; it does
	 * nothing while isDownloading holds for that state.
	 */
	private void clickDownloadButton() {
		showError = false;
		downloadState = m_tool.getAppState(mPackageName, m_softID, downloadId);
		if (!mMDM.isDownloading(downloadState)) {
			switch (downloadState) {
			case MarketConstants.FILE_STATE_UPDATEABLE:
			case DownloadManager.STATUS_FAILED:
			case -1:
				// With no task, a failed task or an update available, the completion receiver is
				// registered before the task is added, so the broadcast for the new id is caught.
				// The button is then locked at 0%, and the side buttons switch to pause and stop.
				Soft_info_main.this.registerReceiver(completeReceiver,
						new IntentFilter(
								DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				m_btn_dl.setText("0%");
				m_btn_dl.setClickable(false);
				m_left_btn.setBackgroundResource(R.drawable.app_pause);
				m_left_btn.setText("暂停");
				m_right_btn.setBackgroundResource(R.drawable.app_stop);
				m_right_btn.setText("停止");
				downloadId = mMDM.addDownloadTask(mUrlStr, m_softID, mFileName,
						mIconUrl, mVerison, mVerisonCode, mPackageName);
				// Keeps the global current-soft record in step when it refers to this app.
				if (GloubVariables.gCSoft != null
						&& GloubVariables.gCSoft.getSoftID().equals(m_softID)) {
					GloubVariables.gCSoft.setDownloadId(downloadId);
				}
				// Pulls the new task's bytes and status at once instead of waiting for the
				// observer.
				updateView();
				break;
			case DownloadManager.STATUS_RUNNING:
				mMDM.pauseDownloadTask(downloadId);
				break;
			case DownloadManager.STATUS_PAUSED:
				mMDM.resumeDownloadTask(downloadId);
				break;
			case MarketConstants.FILE_STATE_INSTALLED:
				// If the app cannot be opened, it is dropped from the local app list, the button
				// falls back to download, and a full re-check runs after three seconds.
				if (!m_tool.openApp(mPackageName)) {
					Toast.makeText(this, mFileName + " 未找到APK", Toast.LENGTH_SHORT)
							.show();
					GloubVariables.g_localAppList.remove(mPackageName);
					downloadState = -1;
					m_btn_dl.setText("下载");
					mDownloadProgressBar.setProgress(-1);
					Log.e("SoftInfo", "请1");
					mHandler.sendEmptyMessageDelayed(REFREAH_BTN_STATE, 3000);
				}
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				// If installAPK returns false, the button is re-checked after one second.
				if (!m_tool.installAPK(m_softID, mFileName, mPackageName,
						downloadId)) {
					mHandler.sendEmptyMessageDelayed(REFREAH_BTN_STATE, 1000);
				}
				break;
			}
		}
	}
}
