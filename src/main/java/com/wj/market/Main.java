/*
 * Hosts the market's main screen as an activity group with a bottom tab bar: each tab starts a
 * child activity through the local activity manager, and showView swaps that child's decor view
 * into the body layout while restyling the tab bar. Launch and new intents pick the starting tab
 * and, when flagged as a push message, queue an apk download and record its id in the download-id
 * table. A shared handler receives update-check results and the count of updatable apps, which
 * onResume, showUpdateableNum and onNewIntent compute from the global update list. A popup menu
 * and key handling cover exit, update check, feedback, settings and about, and back is first
 * offered to the current child.
 */
package com.wj.market;

import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.mozillaonline.providers.DownloadManager;
import com.wj.db.MarketDownloadIDDAO;
import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.factory.MyMenu;
import com.wj.market.download.MainDownloaderActivity;
import com.wj.market.home.Main_Home_Activity;
import com.wj.market.kind.Main_Kind_Activity;
import com.wj.market.manage.Main_Manage_Activity2;
import com.wj.market.setting.SettingActivity;
import com.wj.market.util.GloubVariables;
import com.wj.zxing.android.CaptureActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class Main extends ActivityGroup implements View.OnClickListener {
	/**
	 * Tab containers, with their icons and labels below; showView keeps all three sets in step for
	 * the selected tab.
	 */
	private RelativeLayout find,manager,homePage,kind,download;
	private TextView findTxt,managerTxt,homePageTxt,kindTxt,downloadTxt;	
	private ImageView findIco, managerIco,  homePageIco, kindIco,downloadIco;
	/**
	 * Holds only the current child's decor view, because showView removes all views before adding
	 * the next one.
	 */
	private LinearLayout bodyView;
	/**
	 * Menu popup built in onCreate; the lifecycle methods, listeners and menu key all dismiss it.
	 */
	private PopupWindow pop;
	private CTools m_tool = CTools.getInstance();
	private int m_page_index = 0;
	/**
	 * Sub-page passed to the manage tab as its "page" extra; -1 means no extra is added.
	 */
	private int tmpIndex = -1;
	
	private TextView updateableCount;
	/**
	 * Written from delayed runnables and worker threads, then read by the handler when it
	 * refreshes the badge.
	 */
	private int mUpdateableCount = 0;
	
	/**
	 * Set true at the end of onCreate and false in onDestroy.
	 */
	private boolean isLive = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stores this instance in the shared global holder before the layout is built.
		GloubVariables.appMain = this;
		// Window features must be requested before setContentView, or Android throws at runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// The popup is wired to the three listener fields below, which the field initialisers have
		// already created by the time onCreate runs.
		pop = MyMenu.getMenu(this,listener,touchListener,keyListener);
		initMainView();
		
		//gotoDownloadDetail
		m_page_index = getIntent().getIntExtra("toDownloadPage", 0);
		tmpIndex = getIntent().getIntExtra("page", -1);
		boolean pushMassageFlag = getIntent().getBooleanExtra("pushMessage", false);
		// A push message carries everything needed to start a download at once, before the first
		// tab is shown.
		if(pushMassageFlag){
			String pushUrl = getIntent().getStringExtra("pushUrl");
			String fileName = getIntent().getStringExtra("fileName");
			String packageName = getIntent().getStringExtra("packageName");
			String iconUrl = getIntent().getStringExtra("iconUrl");
			String verisonCode = getIntent().getStringExtra("verisonCode");
			String softId = getIntent().getStringExtra("softId");
			
			// Only downloads when the apk name has no directory part, so the file stays inside the
			// apps folder.
			if (isPlainFileName(softId + ".apk")) {
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pushUrl));
				request.setDestinationInExternalPublicDir("/5577Market/apps",softId + ".apk");
				request.setVisibleInDownloadsUi(false);
				request.setShowRunningNotification(false);
				// Honours the Wi-Fi-only setting by limiting the request to Wi-Fi.
				if (GloubVariables.SETTING_ONLYWIFI_DOWNLOAD) {
					request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
				} 
				request.setMimeType("application/cn.trinea.download.file");
				// The returned id is stored with the soft id and its metadata so the download can
				// later be tied back to that app.
				long downloadId = CTools.getInstance().downloadManager.enqueue(request);
				MarketDownloadIDDAO.getInstance(this).insertDownloadId(softId, downloadId, fileName, iconUrl,
						verisonCode, verisonCode, packageName);
			}
		}
		
		// Needs the views found by initMainView, so it must run after it.
		showView(m_page_index);
		createShortCut();
		isLive = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isLive = false;
		// A popup still showing when its activity is destroyed would leak its window, so it is
		// dismissed here and in onPause.
		if(pop.isShowing()){
			pop.dismiss();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		if(pop.isShowing()){
			pop.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Reads the update list 5 s after resume; if that read finds no updatable apps, one more
		// read runs 5 s later and is posted regardless, so the badge refreshes either 5 s or 10 s
		// after resume.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				HashMap<String, CSoft> list = GloubVariables.g_updateAppList;
				if(list != null && list.size() >= 1){
					mUpdateableCount = CTools.getInstance().getNoFilterUpdateableAppNumber(list);
				}else{
					mUpdateableCount = 0;
				}
				
				if(mUpdateableCount < 1){
					// retry once more after another delay
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							HashMap<String, CSoft> list = GloubVariables.g_updateAppList;
							if(list != null && list.size() >= 1){
								mUpdateableCount = CTools.getInstance().getNoFilterUpdateableAppNumber(list);
							}else{
								mUpdateableCount = 0;
							}
							mHandler.sendEmptyMessage(SHOW_UPDATEABLE_COUNT);
						}
					}, 5000l);
				}else{
					mHandler.sendEmptyMessage(SHOW_UPDATEABLE_COUNT);
				}
			}
		}, 5000l);
	}
	
	/**
	 * A touch outside the popup closes it; returning false lets the event continue.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				pop.dismiss();
			}
			return false;
		}
	};
	
	/**
	 * Menu key pressed while the popup has focus closes it and consumes the key, matching
	 * onKeyDown's toggle.
	 */
	private View.OnKeyListener keyListener = new View.OnKeyListener(){
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag = false;
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& keyCode == KeyEvent.KEYCODE_MENU) {
				pop.dismiss();
				flag = true;
			}
			return flag;
		}
	};
	
	/**
	 * Handles popup menu items; whatever item was chosen, the popup is dismissed afterwards.
	 */
	private View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_exit:
				finish();
				break;
			case R.id.menu_update:
				Toast.makeText(Main.this, "\u5df2\u542f\u52a8\u540e\u53f0\u68c0\u6d4b\u7248\u672c", Toast.LENGTH_SHORT).show();
				// The update check runs off the main thread; its integer result is sent unchanged
				// as the message what, matching the UPDATE_* constants below.
				new Thread(new Runnable() {
					@Override
					public void run() {
						int updateState = CTools.getInstance().updateMarket();
						mHandler.sendEmptyMessage(updateState);
					}
				}).start();
				break;
			case R.id.menu_feedback:{
				// Fixed id sent as the id parameter of the feedback request.
				final int apkId = 31921;
				final Dialog dlg = new Dialog(Main.this);
				dlg.setTitle("\u53cd\u9988\u610f\u89c1");
				dlg.show();
				// The layout is set on the dialog's window after show, so the edit box and buttons
				// are looked up on that window.
				dlg.getWindow().setContentView(R.layout.soft_info_include_comment_dialog);
				final EditText edit = (EditText) dlg.getWindow().findViewById(R.id.commont_edit);
				edit.setTextColor(Color.BLACK);
				Button btnok = (Button) dlg.getWindow().findViewById(R.id.commont_ok);
				Button btncancle = (Button) dlg.getWindow().findViewById(R.id.commont_cancle);
				btnok.setTag(apkId + "");
				btnok.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Empty text only shows a prompt and leaves the dialog open.
						if(!edit.getText().toString().equals("")){
							 new Thread(new  Runnable() {
								 @Override
								public void run() {
									 String strEidt = edit.getText().toString();
									 try {
										// Text is percent-encoded as GB2312; if that charset is
										// unsupported the raw text is sent.
										strEidt = URLEncoder.encode(strEidt, "gb2312");
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}
									 // Request URL is the comment address from resources plus the
									 // id and Content query parameters.
									 HttpGet httpRes = new HttpGet(getString(R.string.comment_subURL)+"&id="+apkId+"&Content="+strEidt);
									 HttpClient httpcliget = CTools.getInstance().createHttpClient();
									try {
										httpcliget.execute(httpRes);
									} catch (ClientProtocolException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}				
									// The response is never read; aborting and shutting down the
									// connection manager releases the connection.
									httpRes.abort();
									if (httpcliget != null)
										httpcliget.getConnectionManager().shutdown();
								}
							 }).start();
							 // The toast and dialog close happen right away, not after the request
							 // finishes.
							 Toast.makeText(Main.this, "\u60a8\u7684\u5efa\u8bae\u6211\u4eec\u5df2\u7ecf\u6536\u5230", Toast.LENGTH_SHORT).show();
							 dlg.cancel();
						 }else{
							 Toast.makeText(Main.this, "\u8bf7\u586b\u5199\u53cd\u9988\u610f\u89c1", Toast.LENGTH_SHORT).show();
						 }
					}
				});
				btncancle.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						dlg.cancel();
					}
				});
				break;}
			case R.id.menu_setting:
				Intent settingIntent = new Intent(Main.this, SettingActivity.class);
				startActivity(settingIntent);
				break;
			case R.id.menu_about:{
				Intent in = new Intent(Main.this,Main_About.class);
				startActivity(in);
				break;}
			}// switch
			if (pop.isShowing()) {
				pop.dismiss();
			}
		}
	};
	
	/**
	 * UPDATE_ERROR, UPDATE_ABLE and UPDATE_NO_NEED are the possible update-check results;
	 * SHOW_UPDATEABLE_COUNT is kept apart from them so the handler can tell the messages apart. A
	 * what value with no case below is ignored.
	 */
	private static final int UPDATE_ERROR = -1;
	private static final int UPDATE_ABLE = 0;
	private static final int UPDATE_NO_NEED = 1;
	private static final int SHOW_UPDATEABLE_COUNT = 787;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and worker threads route all UI changes through it.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case UPDATE_ERROR:
				Toast.makeText(Main.this, "\u8bf7\u6c42\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc", Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_NO_NEED:
				Toast.makeText(Main.this, "\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c", Toast.LENGTH_SHORT).show();
				break;
			case SHOW_UPDATEABLE_COUNT:
				// A positive count fills and shows the badge and, if the manage screen is
				// registered globally, passes the count on to it; zero or less hides the badge.
				if(mUpdateableCount > 0){
					updateableCount.setText(mUpdateableCount + "");
					updateableCount.setVisibility(View.VISIBLE);
					if(GloubVariables.appManageAct != null){
						GloubVariables.appManageAct.showUpdateableNum(mUpdateableCount);
					}
				}else{
					updateableCount.setVisibility(View.GONE);
				}
				break;
			}//switch(msg.what)
		}
	};
	
	//if receive gotoDownloadDetail
	@Override
	protected void onNewIntent(final android.content.Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// finish() does not return early, so the checks below still run for this intent.
		if(intent.getBooleanExtra("exit", false)){
			Main.this.finish();
		}
		if(intent.getBooleanExtra("search", false)){
			showView(3);
		}else{
			// Only 4 (manage) and 5 (download) switch tabs and start a push download; other values
			// leave the current tab as it is.
			int toPage = getIntent().getIntExtra("toDownloadPage", 0);
			if(toPage == 4 || toPage == 5){
				if(toPage == 4){
					// Here a missing "page" extra gives 0, unlike -1 in onCreate, so the manage
					// tab always gets a page extra.
					tmpIndex = getIntent().getIntExtra("page", 0);
					showView(4);
				}else{
					showView(5);
				}
				// Reads the same extras as onCreate through getIntent(), which setIntent above has
				// pointed at the new intent, and enqueues the download on a worker thread.
				new Thread(new Runnable() {//insert download task
					@Override
					public void run() {
						boolean pushMassageFlag = getIntent().getBooleanExtra("pushMessage", false);
						if(pushMassageFlag){
							String pushUrl = getIntent().getStringExtra("pushUrl");
							String fileName = getIntent().getStringExtra("fileName");
							String packageName = getIntent().getStringExtra("packageName");
							String iconUrl = getIntent().getStringExtra("iconUrl");
							String verisonCode = getIntent().getStringExtra("verisonCode"); 
							String softId = getIntent().getStringExtra("softId");
							if (!isPlainFileName(softId + ".apk")) {
								return;
							}
							
							DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pushUrl));
							request.setDestinationInExternalPublicDir("/5577Market/apps",softId + ".apk");
							request.setVisibleInDownloadsUi(false);
							request.setShowRunningNotification(false);
							if (GloubVariables.SETTING_ONLYWIFI_DOWNLOAD) {
								request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
							} 
							request.setMimeType("application/cn.trinea.download.file");
							long downloadId = CTools.getInstance().downloadManager.enqueue(request);
							MarketDownloadIDDAO.getInstance(Main.this).insertDownloadId(softId, downloadId, fileName, iconUrl,
									verisonCode, verisonCode, packageName);
						}
					}
				}).start();
				// Passing 0 forces a fresh count from the global update list.
				showUpdateableNum(0);
			}
		}
	};
	
	/**
	 * Counts below 1 are recomputed from the global update list on a worker thread; a positive n
	 * is taken as the count directly. Either way the badge update is done by the handler.
	 */
	public void showUpdateableNum(final int n){
		if(n < 1){
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, CSoft> list = GloubVariables.g_updateAppList;
					if(list != null && list.size() >= 1){
						mUpdateableCount = CTools.getInstance().getNoFilterUpdateableAppNumber(list);
					}else{
						mUpdateableCount = 0;
					}
					mHandler.sendEmptyMessage(SHOW_UPDATEABLE_COUNT);
				}
			}).start();
		}else{
			mUpdateableCount = n;
			mHandler.sendEmptyMessage(SHOW_UPDATEABLE_COUNT);
		}
	}

	/**
	 * Finds the tab views and badge and registers this activity as their click listener; showView
	 * depends on these fields.
	 */
	public void initMainView(){		
		bodyView =(LinearLayout) findViewById(R.id.body);
		
		homePage = (RelativeLayout)findViewById(R.id.main_home);
		find = (RelativeLayout)findViewById(R.id.main_find);
		kind = (RelativeLayout)findViewById(R.id.main_kind);
		manager = (RelativeLayout)findViewById(R.id.main_manage);
		download = (RelativeLayout)findViewById(R.id.main_download);
		
		homePageIco = (ImageView) findViewById(R.id.main_home_ico);
		findIco = (ImageView)findViewById(R.id.main_find_ico);
		kindIco = (ImageView) findViewById(R.id.main_kind_ico);
		managerIco =(ImageView)findViewById(R.id.main_manage_ico);
		downloadIco =(ImageView)findViewById(R.id.main_download_ico);
		
		homePageTxt = (TextView) findViewById(R.id.main_home_name);
		findTxt = (TextView)findViewById(R.id.main_find_name);
		kindTxt = (TextView) findViewById(R.id.main_kind_name);
		managerTxt =(TextView)findViewById(R.id.main_manage_name);
		downloadTxt =(TextView) findViewById(R.id.main_download_name);
		updateableCount = (TextView) findViewById(R.id.main_manage_count);
		
		homePage.setOnClickListener(this);
		find.setOnClickListener(this);
		kind.setOnClickListener(this);
		manager.setOnClickListener(this);
		download.setOnClickListener(this);
	}
	
	/**
	 * Clears the body and greys every label, then the matching case paints the chosen tab green,
	 * sets its icon to the "2" image and the others to "1", whitens its label, and adds the child
	 * started under a fixed id. Any other flag only clears the body and greys the labels. The ids
	 * are what dispatchKeyEvent uses to find the current child.
	 */
	public void showView(int flag){
		bodyView.removeAllViews();
		
		final int uncheckedColor = Color.rgb(109, 109, 109);
		final int TextColor = Color.WHITE;
		homePageTxt.setTextColor(uncheckedColor);
		findTxt.setTextColor(uncheckedColor);
		kindTxt.setTextColor(uncheckedColor);
		managerTxt.setTextColor(uncheckedColor);
		
		downloadTxt.setTextColor(uncheckedColor);
		
		switch (flag) {
		case 0:
			homePage.setBackgroundColor(Color.rgb(55, 158,31));
			find.setBackgroundResource(0);
			kind.setBackgroundResource(0);
			manager.setBackgroundResource(0);
			download.setBackgroundResource(0);
			
			homePageIco.setBackgroundResource(R.drawable.main_home2);
			homePageTxt.setTextColor(TextColor);
			findIco.setBackgroundResource(R.drawable.main_find1);
			kindIco.setBackgroundResource(R.drawable.main_kind1);
			managerIco.setBackgroundResource(R.drawable.main_mana1);
			downloadIco.setBackgroundResource(R.drawable.main_download1);
			bodyView.addView(getLocalActivityManager().startActivity("main_home",
					new Intent(this, Main_Home_Activity.class)).getDecorView());
			m_page_index = 0;
			break;
		case 2:
			homePageIco.setBackgroundResource(R.drawable.main_home1);
			findIco.setBackgroundResource(R.drawable.main_find1);
			kindIco.setBackgroundResource(R.drawable.main_kind2);
			managerIco.setBackgroundResource(R.drawable.main_mana1);
			downloadIco.setBackgroundResource(R.drawable.main_download1);
			kindTxt.setTextColor(TextColor);
			
			kind.setBackgroundColor(Color.rgb(55, 158,31));
			homePage.setBackgroundResource(0);
			download.setBackgroundResource(0);
			find.setBackgroundResource(0);
			manager.setBackgroundResource(0);
			
			bodyView.addView(getLocalActivityManager().startActivity(
					"main_kind", new Intent(this, Main_Kind_Activity.class))
					.getDecorView());
			m_page_index = 2;
			break;
		case 3:
			homePageIco.setBackgroundResource(R.drawable.main_home1);
			findIco.setBackgroundResource(R.drawable.main_find2);
			kindIco.setBackgroundResource(R.drawable.main_kind1);
			managerIco.setBackgroundResource(R.drawable.main_mana1);
			downloadIco.setBackgroundResource(R.drawable.main_download1);
			findTxt.setTextColor(TextColor);
			
			find.setBackgroundColor(Color.rgb(55, 158,31));
			kind.setBackgroundResource(0);
			download.setBackgroundResource(0);
			homePage.setBackgroundResource(0);
			manager.setBackgroundResource(0);
			
			bodyView.addView(getLocalActivityManager().startActivity(
					"main_search", new Intent(this, Main_Search.class))
					.getDecorView());
			m_page_index = 3;
			break;
		case 4:
			homePageIco.setBackgroundResource(R.drawable.main_home1);
			findIco.setBackgroundResource(R.drawable.main_find1);
			kindIco.setBackgroundResource(R.drawable.main_kind1);
			managerIco.setBackgroundResource(R.drawable.main_mana2);
			downloadIco.setBackgroundResource(R.drawable.main_download1);
			managerTxt.setTextColor(TextColor);
			
			manager.setBackgroundColor(Color.rgb(55, 158,31));
			find.setBackgroundResource(0);
			kind.setBackgroundResource(0);
			download.setBackgroundResource(0);
			homePage.setBackgroundResource(0);
			
			Intent intent = new Intent(this, Main_Manage_Activity2.class);
			// Passes the latest updatable count so the manage screen can show it on open.
			intent.putExtra("updateableCount", mUpdateableCount);//send updateable app number
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// With tmpIndex left at -1 the intent has no "page" extra.
			if(tmpIndex != -1){
				intent.putExtra("page", tmpIndex);
			}
			bodyView.addView(getLocalActivityManager().startActivity("main_manage", intent)
					.getDecorView());
			m_page_index = 4;
			break;
		case 5:
			homePageIco.setBackgroundResource(R.drawable.main_home1);
			findIco.setBackgroundResource(R.drawable.main_find1);
			kindIco.setBackgroundResource(R.drawable.main_kind1);
			managerIco.setBackgroundResource(R.drawable.main_mana1);
			downloadIco.setBackgroundResource(R.drawable.main_download2);
			downloadTxt.setTextColor(TextColor);
			
			download.setBackgroundColor(Color.rgb(55, 158,31));
			find.setBackgroundResource(0);
			kind.setBackgroundResource(0);
			homePage.setBackgroundResource(0);
			manager.setBackgroundColor(0);
			
			bodyView.addView(getLocalActivityManager().startActivity("main_download",
					new Intent(this, MainDownloaderActivity.class)).getDecorView());
			m_page_index = 5;
			break;
		}
		// Requests a collection after the previous child's view is dropped.
		System.gc();
	}
	
	/**
	 * Starts the barcode scanner with request code 0; its result arrives in onActivityResult.
	 */
	public void QRCode(){
		Intent intent = new Intent(Main.this, CaptureActivity.class); 
		startActivityForResult(intent, 0);
	}
	
	@Override  
    public void onActivityResult(int requestCode ,int resultCode , Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
        // Switches on resultCode only, so any activity result returned OK is treated as a scan
        // result.
        switch (resultCode){  
        case RESULT_OK: // \u8fd4\u56de\u626b\u63cf\u7ed3\u679c  
            Bundle b = data.getExtras();  
            String strFormat = b.getString("Format");
            String strType = b.getString("Type");  
            CharSequence strContents = b.getCharSequence("Contents");
            Log.d(CaptureActivity.class.getSimpleName(), "strType:"+strType + "|| strFormat:"+strFormat);
            // Scanned text is parsed as a URI and opened with a view intent in a new task, leaving
            // it to whatever app handles that URI.
            final Uri uri = Uri.parse(strContents.toString());
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
            break;  
        case RESULT_CANCELED:  
        	Log.d(CaptureActivity.class.getSimpleName(),  "\u8fd4\u56de \u65e0\u7ed3\u679c");
            break;  
        default:  
            break;  
        }  
    }
	
	@Override
	public void onClick(View v) {
		// Maps tab taps to showView flags: find 3, kind 2, manage 4, download 5, home 0.
		switch (v.getId()) {
		case R.id.main_find:
			showView(3);
			break;
		case R.id.main_kind:
			showView(2);

			break;

		case R.id.main_manage:
			showView(4);
			break;
			
		case R.id.main_download:
			showView(5);
			break;
			
		case R.id.main_home:
			showView(0);
			break;
			
		default:
			break;
		}//switch end

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Menu toggles the popup at the bottom of the parent view; back asks for confirmation, and
		// confirming finishes and then asks the activity manager to restart the package. Other
		// keys get the default handling.
		boolean returnFlag = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (pop.isShowing()) {
				pop.dismiss();
			} else {
				pop.showAtLocation((View) findViewById(R.id.parent), Gravity.BOTTOM, 0,
						0);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("\u786e\u5b9a\u8981\u9000\u51fa\u6211\u673a\u5e02\u573a\u5417?");
			builder.setTitle("\u63d0\u793a");
			builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);  
	                am.restartPackage("com.wj.market");  
				}
			}).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		} else {
			returnFlag = super.onKeyDown(keyCode, event);
		}
		return returnFlag;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back-down events are handled here before any child sees them. If the current child is
		// kind, home or search and its state method returns false, that child goes back inside
		// itself and the event is consumed. Otherwise an exit dialog is shown. Either way true is
		// returned without calling super, so these events do not reach onKeyDown through the
		// default dispatch.
		boolean returnFlag = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			LocalActivityManager manager = getLocalActivityManager();

			if (manager.getCurrentId().equals("main_kind")) {
				Main_Kind_Activity mk = (Main_Kind_Activity) manager
						.getActivity("main_kind");
				if (!mk.getState()) {
					mk.back();
					return returnFlag;
				}
			} else if (manager.getCurrentId().equals("main_home")) {
				Main_Home_Activity mh = (Main_Home_Activity) manager
						.getActivity("main_home");
				if (!mh.getState()) {
					mh.back();
					return returnFlag;
				}
			} else if (manager.getCurrentId().equals("main_search")) {
				Main_Search ms = (Main_Search) manager.getActivity("main_search");
				if (!ms.GetState()) {
					ms.Backup();
					return returnFlag;
				}
			} 

			// Confirming here only finishes the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("\u786e\u5b9a\u8981\u9000\u51fa\u6211\u673a\u5e02\u573a\u5417?");
			builder.setTitle("\u63d0\u793a");
			builder.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			}).setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();

		} else {
			// All other key events, menu included, use the default dispatch, which passes key-down
			// events on to onKeyDown.
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				returnFlag = super.dispatchKeyEvent(event);
			} else {
				returnFlag = super.dispatchKeyEvent(event);
			}
		}// End if-else

		return returnFlag;
	}

	/**
	 * True only when the name has no directory part: "123.apk" yields "123.apk" and matches, while
	 * "a/123.apk" yields "123.apk" and fails.
	 */
	private static boolean isPlainFileName(String name) {
		return name.equals(new File(name).getName());
	}

	/**
	 * A stored preference flag makes this run once: at 0 the desktop shortcut is created and the
	 * flag is set to 1, so later launches skip it.
	 */
	private void createShortCut() {
		// create the desktop shortcut only once
		if (CTools.getInstance().mSP.getInt("seflshotcut", 0) == 0) {
			m_tool.createShortCut(this);
			CTools.getInstance().mSP.edit().putInt("seflshotcut", 1).commit();
		}
	}


}
