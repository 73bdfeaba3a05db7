/*
 * Shows a pushed app offer as a styled dialog activity and lets the user download and then install
 * the offered APK. Intent extras supply the text, icon, download details and colours. initData
 * reads them, initView paints the views and wires the buttons, and a message posted from onCreate
 * checks whether a matching download is already running or finished. Progress reaches updateView
 * by two paths: a content observer on the downloads table while the activity is resumed, and a
 * completion broadcast receiver registered when a download starts. A download is identified by
 * softId plus vercode, and the same string names the APK file and is the key for the stored
 * download id.
 */
package com.wj.market.pushService;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.mozillaonline.providers.downloads.Downloads;
import com.wj.db.MarketDownloadIDDAO;
import com.wj.factory.CTools;
import com.wj.factory.MyMainProgress;
import com.wj.market.MarketApplication;
import com.wj.market.R;
import com.wj.market.download.MarketDownloadManager;
import com.wj.market.util.MarketConstants;

import java.io.File;

/**
 * Leaving the foreground closes the dialog, because onPause calls finish. The right button has
 * three modes, chosen by isDownloading and installFlag: start a download, refresh progress, or
 * install.
 */
public class PushMessageDialog2 extends Activity implements OnClickListener{
	
	private String strTitle = "";
	private String strContent = "";
	private String strSoftId = "";
	private String strPackageName = "";
	private String strUrl = "";
	private String strIcon = "";
	private String strVersion = "";
	/**
	 * initData overwrites this with the vercode extra before any use, so the "0" default only
	 * lasts until then.
	 */
	private String strVercode = "0";
	private String strSize = "";
	/**
	 * Expected location of the downloaded APK; loadHandler offers install only when this file
	 * exists and the manager also reports success.
	 */
	private File mFile;
	private MarketDownloadManager mMDM;
	private MyMainProgress progress;
	/**
	 * Set once a download is found running or is started here; after that a right-button press
	 * only refreshes progress instead of queueing another task.
	 */
	private boolean isDownloading;
	/**
	 * Never cleared, so updateView reacts to a failure at most once per activity instance.
	 */
	private boolean showError;
	private int errorCount = 0;
	private DownloadChangeObserver downloadObserver;
	private CompleteReceiver completeReceiver;
	/**
	 * Tracks whether completeReceiver is registered, so that onDestroy and the receiver itself do
	 * not both unregister it; unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	private boolean receiverRegistered;
	/**
	 * The id that status queries and CompleteReceiver compare against. It is replaced by the
	 * lookup in loadHandler, by a new task in onClick and by the retry in updateView.
	 */
	private long downloadId;
	/**
	 * When true, the right button installs the APK instead of downloading it.
	 */
	private boolean installFlag;
	
	private PushMessageDialogStyle mDialogStyle = PushMessageDialogStyle.CUSTOM_STYLE;
	private int mPushMsgBGColor;
	private boolean hasSideLine = false;
	/**
	 * ARGB defaults for the CUSTOM_STYLE branch of initView; intent extras in initData and the
	 * setCustom methods can replace them.
	 */
	private int mTitleZoneBGColor = 0xff4595d0;
	private int mContentZoneBGColor = 0xfff3f5f4;
	private int mButtonZoneBGColor = 0xffe4eeef;
	private int mTitleTxtColor = 0xffffffff;
	private int mContentMainTxtColor = 0xff757746;
	private int mContentAssistantTxtColor = 0xff3366ff;
	private int mLBtnNormalColor = 0x00000000;
	private int mLBtnPressColor = 0x00000000;
	private int mLBtnTxtColor = 0xffbcc0c1;
	private int mRBtnNormalColor = 0xfff7f8fa;
	private int mRBtnPressColor = 0xff999999;
	private int mRBtnTxtColor = 0xff000000;
	private AQuery mAquery;
	
	public enum PushMessageDialogStyle {
		BLUE_STYLE,
		GREEN_STYLE,
		BLUE_TRANS_STYLE,
		GRAY_TRANS_STYLE,
		CUSTOM_STYLE
	}
	
	private final int LOAD_SUCCESS = 0;
	/**
	 * Handles the message posted at the end of onCreate, so the state check runs on the main
	 * thread after onCreate has returned and the views are wired.
	 */
	Handler loadHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        
	        switch (msg.what) {
	        	
	            case LOAD_SUCCESS:{
	            	// The result replaces the id read in initData.
	            	downloadId = MarketDownloadIDDAO.getInstance(PushMessageDialog2.this)
	                                   .getDownloadIdBySoftId(strSoftId+strVercode);
	            	// The result is compared with DownloadManager status constants; any status
	            	// other than running or successful leaves the dialog in its initial download
	            	// mode.
	            	int downloadStatus = mMDM.getStateByDownloadId(downloadId);
	            	// A download for this app is already under way, so the dialog goes straight to
	            	// progress mode. The cancel button is hidden, and isDownloading makes later
	            	// right-button presses only refresh.
	            	if(downloadStatus == DownloadManager.STATUS_RUNNING){
	            		isDownloading = true;
	                	progress.setVisibility(View.VISIBLE);
	    				mAquery.id(R.id.pushMsgDialog_leftBtn).visibility(View.GONE);
	    				updateView();
	            	}else if(downloadStatus == DownloadManager.STATUS_SUCCESSFUL){
	            		// A successful record alone is not enough: the APK must still be on disk
	            		// before the button becomes install. If the file is gone, the dialog stays
	            		// in download mode.
	            		if(mFile.exists()){
	            			mAquery.id(R.id.pushMsgDialog_leftBtn).visibility(View.GONE);
	            			mAquery.id(R.id.pushMsgDialog_rightBtn).text("安装");
	            			installFlag = true;
	            		}
	            	}
	            }
	                break;
				
				default:
					break;
	        }
		}
	};
	
	public void setPushMessageDialogStyle(PushMessageDialogStyle style){
    	mDialogStyle = style;
    }
	
	public void setPushMsgDialogBackgroundColor(int pmdBGColor){
    	mPushMsgBGColor = pmdBGColor;
    }
	
	public void setBackgroundSideLine(boolean flag){
		hasSideLine = flag;
	}
	
	/**
	 * A negative argument leaves the matching field unchanged. These setters only store values;
	 * the views take them when initView runs.
	 */
	public void setCustomBackgroundColor(int titleZoneBG, int contentZoneBG, int buttonZoneBG){
		if(titleZoneBG >=0 )
			mTitleZoneBGColor = titleZoneBG;
		if(contentZoneBG >=0 )
			mContentZoneBGColor = contentZoneBG;
		if(buttonZoneBG >=0 )
			mButtonZoneBGColor = buttonZoneBG;
	}
	
	/**
	 * Same rule: a negative argument keeps the current colour.
	 */
	public void setCustomTextColor(int titleTxtColor, int contentMainTextColor, int contentAssisantTextColor){
		if(titleTxtColor >=0 )
			mTitleTxtColor = titleTxtColor;
		if(contentMainTextColor >=0 )
			mContentMainTxtColor = contentMainTextColor;
		if(contentAssisantTextColor >=0 )
			mContentAssistantTxtColor = contentAssisantTextColor;
	}
	
	/**
	 * Same rule for each of the six button colours; the press colours are read again at touch time
	 * in the CUSTOM_STYLE listeners.
	 */
	public void setCustomButtonColor(int leftBtnNormalColor, int leftBtnPressColor, int leftBtnTxtColor,
			int rightBtnNormalColor, int rightBtnPressColor, int rightBtnTxtColor){
		if(leftBtnNormalColor >=0 )
			mLBtnNormalColor = leftBtnNormalColor;
		if(leftBtnPressColor >=0 )
			mLBtnPressColor = leftBtnPressColor;
		if(leftBtnTxtColor >=0 )
			mLBtnTxtColor = leftBtnTxtColor;
		if(rightBtnNormalColor >=0 )
			mRBtnNormalColor = rightBtnNormalColor;
		if(rightBtnPressColor >=0 )
			mRBtnPressColor = rightBtnPressColor;
		if(rightBtnTxtColor >=0 )
			mRBtnTxtColor = rightBtnTxtColor;
	}
	
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pushmsgdialog);
		
		mAquery = new AQuery(this);
		
		// initData must run first. It fills the colour fields and mDialogStyle that initView
		// reads, and it creates mMDM and downloadId, which the LOAD_SUCCESS handling uses.
		initData();
        
        initView();
        
        // initView's touch listeners consume touch events and call onClick themselves, so these
        // click listeners are bypassed for touches.
        mAquery.id(R.id.pushMsgDialog_leftBtn).clicked(this);
        mAquery.id(R.id.pushMsgDialog_rightBtn).clicked(this);
        
        // Posted rather than called directly, so the download state is checked only after the
        // current main-thread work, including the rest of onCreate, has finished.
        loadHandler.sendEmptyMessage(LOAD_SUCCESS);
	}
	
	private void initData(){
		strTitle = getIntent().getStringExtra("title");
		strContent = getIntent().getStringExtra("content");
		strSoftId = getIntent().getStringExtra("softId");
		strPackageName = getIntent().getStringExtra("packageName");
		strIcon = getIntent().getStringExtra("iconUrl");
		strUrl = getIntent().getStringExtra("url");
		strSize = getIntent().getStringExtra("size");
		
		strVersion = getIntent().getStringExtra("version");
		strVercode = getIntent().getStringExtra("vercode");
		
		// A colour not sent in the intent keeps the field default.
		mTitleTxtColor = getIntent().getIntExtra("titleTxtColor", mTitleTxtColor);
		mTitleZoneBGColor = getIntent().getIntExtra("titleTxtBGColor", mTitleZoneBGColor);
		mContentMainTxtColor = getIntent().getIntExtra("infoTxtColor", mContentMainTxtColor);
		mContentZoneBGColor = getIntent().getIntExtra("infoTxtBGColor", mContentZoneBGColor);
		mLBtnTxtColor = getIntent().getIntExtra("lBtnTxtColor", mLBtnTxtColor);
		mRBtnTxtColor = getIntent().getIntExtra("rBtnTxtColor", mRBtnTxtColor);
		mRBtnNormalColor = getIntent().getIntExtra("rBtnBGColor", mRBtnNormalColor);
		mButtonZoneBGColor = getIntent().getIntExtra("bottomBGColor", mButtonZoneBGColor);
		
		mAquery.id(R.id.pushMsgDialog_titleTxt).text(strTitle);
		// AQuery loads the icon from strIcon with memory and file caching at a target width of 48
		// pixels. It shows the side_bg bitmap as a preset and uses side_bg as the fallback.
		mAquery.id(R.id.pushMsgDialog_titleImage).image(strIcon, true, true, 48, R.drawable.side_bg, BitmapFactory
				.decodeResource(MarketApplication.getMarketApplicationContext().getResources(), R.drawable.side_bg),
				0);
		mAquery.id(R.id.pushMsgDialog_contentTxt).text(strContent);
		
		// initView switches on this value, so it must be set before initView runs; the
		// CUSTOM_STYLE branch is the one that applies the colours read from the intent above.
		mDialogStyle = PushMessageDialogStyle.CUSTOM_STYLE;
		
		// The APK path and the DAO key join softId and vercode with no separator. For example,
		// softId 123 and vercode 5 give apps/1235.apk and the key 1235.
		mFile = new File(MarketConstants.DOWNLOAD_FILE_PATH + "/apps/" + strSoftId + strVercode + ".apk");
		mMDM = MarketDownloadManager.getInstance();
		// Both are created here but registered later: the observer in onResume, and the receiver
		// only when a download starts in onClick.
		downloadObserver = new DownloadChangeObserver();
		completeReceiver = new CompleteReceiver();
		downloadId = MarketDownloadIDDAO.getInstance(this)
                .getDownloadIdBySoftId(strSoftId+strVercode);
	}
	
	private void initView(){
		progress = (MyMainProgress) findViewById(R.id.pushMsgDialog_progress);
    	CTools.getInstance().mSP.getBoolean("SHOW_PUSHDIALOG_2", true);
    	mAquery.id(R.id.pushMsgDialog_cb).clicked(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Ticking the box stores false under SHOW_PUSHDIALOG_2, and unticking it stores
				// true; commit writes the preference synchronously.
				CTools.getInstance().mSP.edit().putBoolean("SHOW_PUSHDIALOG_2", !((CheckBox) arg0).isChecked()).commit();
			}
		});
    	
		// Each branch sets the zone and text colours, then replaces the buttons' touch handling.
		// The new listener shows a pressed colour on ACTION_DOWN, restores the normal colour on
		// ACTION_UP and then calls onClick.
		switch(mDialogStyle){
		case BLUE_STYLE:
			mAquery.id(R.id.pushMsgDialog_LL).background(R.drawable.side_bg);
			mAquery.id(R.id.pushMsgDialog_titleZone).backgroundColor(0xff4595d0);
			mAquery.id(R.id.pushMsgDialog_titleTxt).textColor(0xffffffff);
			mAquery.id(R.id.pushMsgDialog_contentZone).backgroundColor(0xfff3f5f4);
			mAquery.id(R.id.pushMsgDialog_contentAssisantTxt).textColor(0xff3366ff);
			mAquery.id(R.id.pushMsgDialog_contentTxt).textColor(0xff757746);
			mAquery.id(R.id.pushMsgDialog_buttonZone).backgroundColor(0xffe4e4e4);
			mAquery.id(R.id.pushMsgDialog_leftBtn).backgroundColor(0xfff0f1f3);
			mAquery.id(R.id.pushMsgDialog_rightBtn).backgroundColor(0xfff7f8fa);
			mAquery.id(R.id.pushMsgDialog_leftBtn).textColor(0xffbcc0c1);
			mAquery.id(R.id.pushMsgDialog_rightBtn).textColor(0xff000000);

			mAquery.id(R.id.pushMsgDialog_leftBtn).getButton().setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// Returning true consumes every touch event, so the button's own click
					// handling never sees the gesture; onClick is called here on ACTION_UP
					// instead.
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						((Button) view).setBackgroundColor(0xff999999);
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						((Button) view).setBackgroundColor(0xfff0f1f3);
						onClick(view);
					}
					return true;
				}
			});
			mAquery.id(R.id.pushMsgDialog_rightBtn).getButton().setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						((Button) view).setBackgroundColor(0xff999999);
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						((Button) view).setBackgroundColor(0xfff7f8fa);
						onClick(view);
					}
					return true;
				}
			});
			break;
		case GREEN_STYLE:
			mAquery.id(R.id.pushMsgDialog_LL).backgroundColor(Color.TRANSPARENT);
			mAquery.id(R.id.pushMsgDialog_titleZone).backgroundColor(0xff1db900);
			mAquery.id(R.id.pushMsgDialog_titleTxt).textColor(0xff9ff590);
			mAquery.id(R.id.pushMsgDialog_contentZone).backgroundColor(0xffe8f0f2);
			mAquery.id(R.id.pushMsgDialog_contentAssisantTxt).textColor(0xff66cc00);
			mAquery.id(R.id.pushMsgDialog_contentTxt).textColor(0xff797e81);
			mAquery.id(R.id.pushMsgDialog_buttonZone).backgroundColor(0xffe4eeef);
			mAquery.id(R.id.pushMsgDialog_leftBtn).backgroundColor(Color.TRANSPARENT);
			mAquery.id(R.id.pushMsgDialog_rightBtn).backgroundColor(0xff66cc00);
			mAquery.id(R.id.pushMsgDialog_leftBtn).textColor(0xff669999);
			mAquery.id(R.id.pushMsgDialog_rightBtn).textColor(0xffccffcc);
			
			mAquery.id(R.id.pushMsgDialog_leftBtn).getButton().setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						((Button) view).setBackgroundColor(Color.TRANSPARENT);
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						((Button) view).setBackgroundColor(Color.TRANSPARENT);
						onClick(view);
					}
					return true;
				}
			});
			mAquery.id(R.id.pushMsgDialog_rightBtn).getButton().setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						((Button) view).setBackgroundColor(0xff006633);
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						((Button) view).setBackgroundColor(0xff66cc00);
						onClick(view);
					}
					return true;
				}
			});
			break;
		case BLUE_TRANS_STYLE:
			mAquery.id(R.id.pushMsgDialog_LL).background(R.drawable.side_bg);
			mAquery.id(R.id.pushMsgDialog_titleZone).backgroundColor(0xcc2b3956);
			mAquery.id(R.id.pushMsgDialog_titleTxt).textColor(0xffffffff);
			mAquery.id(R.id.pushMsgDialog_contentZone).backgroundColor(0xcc091739);
			mAquery.id(R.id.pushMsgDialog_contentAssisantTxt).textColor(0xff99ccff);
			mAquery.id(R.id.pushMsgDialog_contentTxt).textColor(0xffffffff);
			mAquery.id(R.id.pushMsgDialog_buttonZone).backgroundColor(0xcc2b3956);
			mAquery.id(R.id.pushMsgDialog_leftBtn).backgroundColor(0xaa0e1f4b);
			mAquery.id(R.id.pushMsgDialog_rightBtn).backgroundColor(0xdd99ccff);
			mAquery.id(R.id.pushMsgDialog_leftBtn).textColor(0xff006699);
			mAquery.id(R.id.pushMsgDialog_rightBtn).textColor(0xff003366);
			
			mAquery.id(R.id.pushMsgDialog_leftBtn).getButton().setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						((Button) view).setBackgroundColor(0xff000033);
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						((Button) view).setBackgroundColor(0xaa0e1f4b);
						onClick(view);
					}
					return true;
				}
			});
			mAquery.id(R.id.pushMsgDialog_rightBtn).getButton().setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						((Button) view).setBackgroundColor(0xff6699ff);
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						((Button) view).setBackgroundColor(0xdd99ccff);
						onClick(view);
					}
					return true;
				}
			});
			break;
		case GRAY_TRANS_STYLE:
			mAquery.id(R.id.pushMsgDialog_LL).background(R.drawable.side_bg);
			mAquery.id(R.id.pushMsgDialog_titleZone).backgroundColor(0xf02e2c3e);
			mAquery.id(R.id.pushMsgDialog_titleTxt).textColor(0xfffbfeff);
			mAquery.id(R.id.pushMsgDialog_contentZone).backgroundColor(0xf02e2c3e);
			mAquery.id(R.id.pushMsgDialog_contentAssisantTxt).textColor(0xfffbfeff);
			mAquery.id(R.id.pushMsgDialog_contentTxt).textColor(0xfffbfeff);
			mAquery.id(R.id.pushMsgDialog_buttonZone).backgroundColor(0xf02e2c3e);
			mAquery.id(R.id.pushMsgDialog_leftBtn).backgroundColor(0xaa525c66);
			mAquery.id(R.id.pushMsgDialog_rightBtn).backgroundColor(0xdd969da7);
			mAquery.id(R.id.pushMsgDialog_leftBtn).textColor(0xff59606b);
			mAquery.id(R.id.pushMsgDialog_rightBtn).textColor(0xffdbe0e2);
			
			mAquery.id(R.id.pushMsgDialog_leftBtn).getButton().setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						((Button) view).setBackgroundColor(0x88000033);
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						((Button) view).setBackgroundColor(0xaa525c66);
						onClick(view);
					}
					return true;
				}
			});
			mAquery.id(R.id.pushMsgDialog_rightBtn).getButton().setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						((Button) view).setBackgroundColor(0xaa6699ff);
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						((Button) view).setBackgroundColor(0xdd969da7);
						onClick(view);
					}
					return true;
				}
			});
			break;
		case CUSTOM_STYLE:
			// hasSideLine chooses the side_bg drawable as the outer background; otherwise the
			// outer layout is transparent.
			if(hasSideLine)
				mAquery.id(R.id.pushMsgDialog_LL).background(R.drawable.side_bg);
			else
				mAquery.id(R.id.pushMsgDialog_LL).backgroundColor(Color.TRANSPARENT);
			mAquery.id(R.id.pushMsgDialog_titleZone).backgroundColor(mTitleZoneBGColor);
			mAquery.id(R.id.pushMsgDialog_titleTxt).textColor(mTitleTxtColor);
			mAquery.id(R.id.pushMsgDialog_contentZone).backgroundColor(mContentZoneBGColor);
			mAquery.id(R.id.pushMsgDialog_contentAssisantTxt).textColor(mContentAssistantTxtColor);
			mAquery.id(R.id.pushMsgDialog_contentTxt).textColor(mContentMainTxtColor);
			mAquery.id(R.id.pushMsgDialog_buttonZone).backgroundColor(mButtonZoneBGColor);
			mAquery.id(R.id.pushMsgDialog_leftBtn).backgroundColor(mLBtnNormalColor);
			mAquery.id(R.id.pushMsgDialog_rightBtn).backgroundColor(mRBtnNormalColor);
			mAquery.id(R.id.pushMsgDialog_leftBtn).textColor(mLBtnTxtColor);
			mAquery.id(R.id.pushMsgDialog_rightBtn).textColor(mRBtnTxtColor);

			mAquery.id(R.id.pushMsgDialog_leftBtn).getButton().setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// The colour fields are read at touch time, so a later change to
					// mLBtnPressColor or mLBtnNormalColor shows on the next press.
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						((Button) view).setBackgroundColor(mLBtnPressColor);
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						((Button) view).setBackgroundColor(mLBtnNormalColor);
						onClick(view);
					}
					return true;
				}
			});
			mAquery.id(R.id.pushMsgDialog_rightBtn).getButton().setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						((Button) view).setBackgroundColor(mRBtnPressColor);
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						((Button) view).setBackgroundColor(mRBtnNormalColor);
						onClick(view);
					}
					return true;
				}
			});
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.pushMsgDialog_leftBtn:
			finish();
			break;
		case R.id.pushMsgDialog_rightBtn:
			// Only loadHandler sets installFlag, after seeing success and an existing file.
			// Installation uses the same softId plus vercode key and the current downloadId.
			if(installFlag){
				CTools.getInstance().installAPK(strSoftId + strVercode, strTitle, strPackageName, downloadId);
				finish();
			}else{
				// A running download already has the observer feeding progress, so a second press
				// only forces a refresh rather than queueing a duplicate task.
				if(isDownloading){
					updateView();
				}else{
					isDownloading = true;
					progress.setVisibility(View.VISIBLE);
        			mAquery.id(R.id.pushMsgDialog_leftBtn).visibility(View.GONE);
        			// Registered before the task is queued so the completion broadcast for the new
        			// id is not missed. CompleteReceiver unregisters itself once it sees that id, or
        			// onDestroy does if the dialog closes first.
        			this.registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        			receiverRegistered = true;
        			// addDownloadTask returns the new id, which replaces any earlier one, so
        			// updateView and CompleteReceiver now track this task.
        			downloadId = mMDM.addDownloadTask(strUrl, strSoftId + strVercode, strTitle, strIcon ,strVersion, strVercode, strPackageName);
        			updateView();
				}
			}
			break;
		}
	}

	/**
	 * Applies progress on the main thread. msg.obj carries the status, and arg1 and arg2 carry the
	 * first two entries from getBytesAndStatus.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (((Integer) msg.obj).intValue()) {
			case DownloadManager.STATUS_RUNNING:
				// The value is scaled to a 0 to 100 percentage with integer division; for example,
				// arg1 512 and arg2 2048 give 25.
				progress.setProgress(msg.arg1 * 100 / msg.arg2);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Reads the bytes and status for downloadId and passes them to mHandler rather than setting
	 * the progress view directly. It is called by onResume, onClick, loadHandler, the observer and
	 * the receiver.
	 */
	public void updateView(){
    	int[] bytesAndStatus = CTools.getInstance().downloadManagerPro
				.getBytesAndStatus(downloadId);
		mHandler.sendMessage(mHandler.obtainMessage(0, bytesAndStatus[0],
				bytesAndStatus[1], Integer.valueOf(bytesAndStatus[2])));
		// On the first failure, the toast shows the manager's reason and a fresh task is queued
		// under a new id. Because showError stays true, later failures are left alone.
		if(bytesAndStatus[2] == DownloadManager.STATUS_FAILED){
			if(!showError){
				showError = true;
				Toast.makeText(PushMessageDialog2.this, "下载错误，可能是" + mMDM
						.getFailReasonByDownloadId(downloadId), Toast.LENGTH_SHORT).show();
				downloadId = mMDM.addDownloadTask(strUrl, strSoftId + strVercode, strTitle, strIcon ,strVersion, strVercode, strPackageName);
			}
		}
    }
	
	@Override
	protected void onPause() {
		super.onPause();
        // unregister download observer
        getContentResolver().unregisterContentObserver(downloadObserver);
        // Finishing on pause means the dialog does not return after the user leaves it.
        finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiverRegistered)
			unregisterReceiver(completeReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // register download observer
        getContentResolver().registerContentObserver(Downloads.ALL_DOWNLOADS_CONTENT_URI, true, downloadObserver);
        // Refreshes at once, so the progress bar is current before the first change notification
        // arrives.
        updateView();
	}
	
	/**
	 * Passing mHandler makes onChange run through that handler on the main thread, so updateView
	 * and its toast run there too.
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
            // get complete download id
            long completeDownloadId =
                intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Broadcasts for other downloads, or without an id (read as -1), are ignored, and the
            // receiver stays registered for the tracked one.
            if (completeDownloadId == downloadId) {
            	updateView();
            	unregisterReceiver(completeReceiver);
            	receiverRegistered = false;
            }
        }
    }
}
