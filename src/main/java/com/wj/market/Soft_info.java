/*
 * Shows one app's detail page in a WebView and drives its download/install button. onCreate binds
 * to Service_DownLoad and takes the app either from separate intent extras or from the first entry
 * of an XML string. It then loads the page for that id and runs a short progress animation through
 * mHandler. The page's scripts reach the activity through the "info" bridge to post a comment or
 * switch to another app. checkBtnState maps the stored download state onto the button. onClick
 * either queues a download with the bound service, passing mHandler for the result messages 101
 * and 102, or installs the saved APK.
 */
package com.wj.market;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wj.db.Queue;
import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.factory.Service_DownLoad;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.json.JSONObject;
import org.xml.sax.InputSource;

public class Soft_info extends Activity implements OnClickListener {
	private TextView m_btn_dl;
	private TextView m_btnBack;
	private WebView m_webv;
	/**
	 * App this screen acts on; replaced together with m_softID when the page switches to another
	 * app.
	 */
	private CSoft msoft;
	private List<CSoft> m_lstUpdateInsed;
	private LinearLayout m_list;
	private LinearLayout m_load;
	private ProgressBar m_proBar;
	private CTools m_tool;
	private String m_softID = "0";
	/**
	 * Set when the bind from onCreate connects and cleared on disconnect; onClick treats null as
	 * the service being unavailable.
	 */
	private Service_DownLoad m_myService;
	private Intent serviceIntent;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			m_myService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			m_myService = ((Service_DownLoad.MyBinder) service).getService();
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soft_info);

		serviceIntent = new Intent(this, Service_DownLoad.class);
		// Bound through the application context, so onDestroy must unbind through the same
		// context.
		this.getApplicationContext().bindService(serviceIntent,
				serviceConnection, Context.BIND_AUTO_CREATE);

		m_load = (LinearLayout) findViewById(R.id.soft_info_load);
		m_list = (LinearLayout) findViewById(R.id.soft_info_list);
		m_proBar = (ProgressBar) findViewById(R.id.soft_info_pro);

		m_btn_dl = (TextView) findViewById(R.id.soft_info_btndl);
		m_btnBack = (TextView) findViewById(R.id.soft_info_btnback);
		m_webv = (WebView) findViewById(R.id.soft_info_webview);

		m_btn_dl.setOnClickListener(this);
		m_btnBack.setOnClickListener(this);

		m_load.setVisibility(View.VISIBLE);

		// ---------------------for webview~~~
		WebSettings set = m_webv.getSettings();
		set.setJavaScriptEnabled(true);
		set.setLightTouchEnabled(true);
		/* 维护密码 */
		set.setSavePassword(false);
		/* 维护表单 */
		set.setSaveFormData(false);
		set.setSupportZoom(false);
		set.setUseWideViewPort(true);
		m_webv.setVerticalScrollBarEnabled(false);
		m_webv.setHorizontalScrollBarEnabled(false);

		Bundle bd = this.getIntent().getExtras();

		String strXML = bd.getString("xml");
		msoft = new CSoft();
		m_tool = new CTools();
		String strUrl = "";
		// An empty "xml" extra means the app's fields come as separate extras; otherwise the XML
		// is parsed and its first entry is used.
		if ("".equals(strXML)) {
			msoft.setIcoUrl(bd.getString("ico"));
			msoft.setPackageName(bd.getString("pname"));
			msoft.setSize(bd.getString("size"));
			msoft.setSoftID(bd.getString("softid"));
			msoft.setTitle(bd.getString("title"));
			msoft.setVer(bd.getString("ver"));
			msoft.setVerCode(bd.getString("vercode"));

			strUrl = "http://m.market.example/show.asp?a=3&id=" + msoft.getSoftID();
			m_softID = msoft.getSoftID();
			
		} else {
			StringReader sr = new StringReader(strXML);
			InputSource is = new InputSource(sr);
			// Keeps the whole parsed list; its first entry supplies both msoft and the id of the
			// page to load.
			m_lstUpdateInsed = m_tool.GetXMLfromUrlForUpdateApp(is);
			msoft = m_lstUpdateInsed.get(0);

			strUrl = "http://m.market.example/show.asp?a=3&id="
					+ m_lstUpdateInsed.get(0).getSoftID();
			m_softID = m_lstUpdateInsed.get(0).getSoftID();
			
		}
		try {
			m_webv.clearCache(true);
			m_webv.loadUrl(strUrl);
			// Starts the progress animation; the loading panel stays up until it reports 100.
			Thread tstart = new Thread(load);
			tstart.start();

			// Only the @JavascriptInterface methods are open to the page's scripts (API 17 and up).
			m_webv.addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void clickOnForComment(final String info) {
					// Scripts call this on the bridge thread; the dialog is shown on the UI thread.
					Handler mHandler = new Handler(Looper.getMainLooper());
					mHandler.post(new Runnable() {
						public void run() {
							final Dialog dlg = new Dialog(Soft_info.this);
							dlg.setTitle("评论");
							dlg.show();
							dlg.getWindow().setContentView(
									R.layout.soft_info_include_comment_dialog);
							final EditText edit = (EditText) dlg.getWindow()
									.findViewById(R.id.commont_edit);
							Button btnok = (Button) dlg.getWindow()
									.findViewById(R.id.commont_ok);
							Button btncancle = (Button) dlg.getWindow()
									.findViewById(R.id.commont_cancle);
							btnok.setTag(info);
							btnok.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									// A non-empty comment goes to the page's Comment.submit;
									// JSONObject.quote wraps it in quotes and escapes quotes,
									// backslashes and control characters so the text stays a
									// single string argument. Empty text keeps the dialog open and
									// shows a toast.
									if (!edit.getText().toString().equals("")) {
										// pass the text as a quoted JS string literal
										m_webv.loadUrl("javascript:Comment.submit("
												+ JSONObject.quote(edit.getText()
														.toString()) + ")");
										dlg.cancel();
									} else {
										Toast.makeText(Soft_info.this,
												"关键字不能为空",
												Toast.LENGTH_SHORT).show();
									}
								}
							});
							btncancle.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									dlg.cancel();
								}
							});
						}
					});
				}

				@JavascriptInterface
				public void clickOnForNewPage(final String info) {
					// mHandler here is the activity's handler, so parsing runs on the UI thread;
					// it replaces msoft and m_softID with the first entry of the page's XML, then
					// sends message 1 to refresh the button for the new app.
					mHandler.post(new Runnable() {
						public void run() {
							StringReader sr = new StringReader(info);
							InputSource is = new InputSource(sr);
							m_lstUpdateInsed = m_tool
									.GetXMLfromUrlForUpdateApp(is);
							msoft = m_lstUpdateInsed.get(0);
							m_softID = m_lstUpdateInsed.get(0).getSoftID();
							mHandler.obtainMessage(1).sendToTarget();
						}
					});
				}

			}, "info");

		} catch (Exception wve) {

		}

		// Sets the button from the stored state right away, while the progress animation is still
		// running.
		checkBtnState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.getApplicationContext().unbindService(serviceConnection);
	}

	private Runnable load = new Runnable() {
		public void run() {
			// Sends progress 1 to 100 with an 8 ms sleep before each, about 0.8 s in all; an
			// interrupt ends the loop early and the loading panel then stays visible.
			for (int i = 1; i <= 100; i++) {
				try {
					Thread.sleep(8);
					mHandler.obtainMessage(0, i).sendToTarget();
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	};

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Progress from load; at 100 the loading panel is swapped for the content.
			case 0:
				if (msg.obj != null) {
					int num = (Integer) msg.obj;
					m_proBar.setProgress(num);
					if (num == 100) {
						m_load.setVisibility(View.GONE);
						m_list.setVisibility(View.VISIBLE);
					}
				}
				break;
			case 1:
				checkBtnState();
				break;
			// Download results for the handler passed to the service in onClick: 101 turns the
			// button into install, while 102 restores download and names the app in a toast. A 102
			// without an app name changes nothing.
			case 101:
				m_btn_dl.setText("安装");
				m_btn_dl.setBackgroundResource(R.drawable.info_ins);
				m_btn_dl.setTextColor(Color.DKGRAY);
				m_btn_dl.setEnabled(true);
				break;
			case 102:
				if (msg.getData().getString("appname") != null) {
					m_btn_dl.setText("下载");
					m_btn_dl.setBackgroundResource(R.drawable.info_dl);
					m_btn_dl.setTextColor(Color.WHITE);
					m_btn_dl.setEnabled(true);

					Toast.makeText(Soft_info.this,
							msg.getData().getString("appname") + " 下载失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}

		}
	};

	private void checkBtnState() {
		// -1 offers a download, 0 or 2 shows a disabled downloading button, and 1 or 11 offers
		// install; any other state leaves the button as it was.
		int tmpQueState = m_tool.getDownLoadState(Soft_info.this, m_softID);
		if (tmpQueState == -1) {
			m_btn_dl.setText("下载");
			m_tool.LoadBackGroundRes(R.drawable.info_dl
					, m_btn_dl, Soft_info.this);
			m_btn_dl.setTextColor(Color.DKGRAY);
			m_btn_dl.setEnabled(true);
		} else {
			if (tmpQueState == 0 | tmpQueState == 2) {
				m_btn_dl.setText("下载中");
				m_btn_dl.setTextColor(Color.DKGRAY);
				m_btn_dl.setBackgroundResource(R.drawable.info_btn_off);
				m_btn_dl.setEnabled(false);
			} else if (tmpQueState == 1 | tmpQueState == 11) {
				m_btn_dl.setText("安装");
				m_btn_dl.setBackgroundResource(R.drawable.info_ins);
				m_btn_dl.setTextColor(Color.DKGRAY);
				m_btn_dl.setEnabled(true);
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.soft_info_btndl:
			CSoft tmpsoft = msoft;

			// The button's current text picks the action, so the labels set in checkBtnState and
			// mHandler must match these two strings exactly.
			if (((TextView) v).getText().equals("下载")) {
				v.setEnabled(false);
				// No service bound yet: starts and rebinds it, reports failure and re-enables the
				// button, so the user must tap again once the connection is up.
				if (m_myService == null) {
					serviceIntent = new Intent(this, Service_DownLoad.class);
					this.startService(serviceIntent);

					this.getApplicationContext().bindService(serviceIntent,
							serviceConnection, Context.BIND_AUTO_CREATE);
					Toast.makeText(Soft_info.this, "下载失败",
							Toast.LENGTH_SHORT).show();
					v.setEnabled(true);
				} else {
					Queue dlQue = new Queue();
					dlQue.setAppId(tmpsoft.getSoftID());
					dlQue.setIcoUrl(tmpsoft.getIcoUrl());
					dlQue.setName(tmpsoft.getTitle());
					dlQue.setpname(tmpsoft.getPackageName());
					dlQue.setVersion(tmpsoft.getVer());
					dlQue.setVcode(tmpsoft.getVerCode());
					dlQue.setUrl(this.getString(R.string.DownLoadURL)
							+ tmpsoft.getSoftID());
					// Path is the external storage root, then market_dl, then title plus version
					// plus .apk: title "Foo" and version "1.2" give .../market_dl/Foo1.2.apk. The
					// install branch rebuilds the same path, so both must stay in step.
					dlQue.setSavePath(Environment.getExternalStorageDirectory()
							.getPath()
							+ "/market_dl/"
							+ dlQue.getName() + dlQue.getVersion() + ".apk");
					try {
						((TextView) v).setText("下载中");
						((TextView) v)
								.setBackgroundResource(R.drawable.info_btn_off);

						((TextView) v).setTextColor(Color.DKGRAY);
						File tmpf = new File(dlQue.getSavePath());
						// A title or version holding path parts such as "../" can resolve outside
						// market_dl; such a path is rejected before any file is deleted.
						if (!isInDownloadDir(tmpf)) {
							throw new IOException("invalid apk path: "
									+ dlQue.getSavePath());
						}
						// An older file at the same path is removed before the service is asked to
						// download again.
						if (tmpf.exists()) {
							tmpf.delete();
						}
						m_myService.down(dlQue, mHandler);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(Soft_info.this, "下载失败",
								Toast.LENGTH_SHORT).show();
						v.setEnabled(true);
					}
				}
			} else if (((TextView) v).getText().equals("安装")) {
				String strPath = Environment.getExternalStorageDirectory()
						.getPath()
						+ "/market_dl/"
						+ tmpsoft.getTitle()
						+ tmpsoft.getVer()
						+ ".apk";
				File tmpf = new File(strPath);
				// Installs only when the rebuilt path lies inside market_dl and the file exists;
				// otherwise a toast names the app.
				if (isInDownloadDir(tmpf) && tmpf.exists()) {
					m_tool.installApk(Soft_info.this, strPath);
				} else {
					Toast.makeText(Soft_info.this,
							tmpsoft.getTitle() + " 未找到APK",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.soft_info_btnback:
			finish();
			break;
		}
	}

	/**
	 * Compares canonical paths, which resolve "..", and requires the base plus a separator as
	 * prefix, so the directory itself or a sibling such as market_dl2 does not match. An
	 * IOException while resolving counts as outside.
	 */
	private boolean isInDownloadDir(File f) {
		try {
			String base = new File(Environment.getExternalStorageDirectory()
					.getPath(), "market_dl").getCanonicalPath();
			return f.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
