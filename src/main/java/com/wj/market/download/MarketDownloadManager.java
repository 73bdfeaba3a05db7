/*
 * Manages app package downloads by pairing a download-provider client with a DAO that maps each
 * soft id to its download id and app metadata (name, icon, version, package). addDownloadTask
 * deletes any older package file and task for the same soft id, enqueues the new request, records
 * the mapping, and schedules a notification refresh through the handler one second later. The
 * listing methods query the provider, join each row with its DAO record, and build DownloadUIBean
 * objects. Rows whose soft id is null or starts with "MS-" are skipped. The bulk pause, resume and
 * remove methods iterate over those lists, and every query overwrites the shared column-index
 * fields.
 */
package com.wj.market.download;

import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import cn.trinea.android.common.util.DownloadManagerPro;

import com.mozillaonline.providers.DownloadManager;
import com.wj.db.MarketDownloadIDBean;
import com.wj.db.MarketDownloadIDDAO;
import com.wj.factory.CTools;
import com.wj.market.MarketApplication;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;

import java.io.File;
import java.util.ArrayList;

public class MarketDownloadManager {

	private DownloadManager mDM;
	private DownloadManagerPro mDMP;

	private MarketDownloadIDDAO mDAO;
	
	private CTools mCTool;
	
	/**
	 * Created on the first getInstance call, but the constructor is public, so callers can still
	 * build other instances with their own handler.
	 */
	private static MarketDownloadManager instance;
	
	/**
	 * The listing methods reassign these indexes from their own cursor before reading rows, so
	 * they hold values only for the latest query.
	 */
	private int mTitleColumnId;
	private int mStatusColumnId;
	private int mTotalBytesColumnId;
	private int mCurrentBytesColumnId;
	private int mIdColumnId;
	
	/**
	 * The only message code handleMessage acts on; every sender posts it with a 1000 ms delay, so
	 * the notification reads provider state after the change has settled.
	 */
	private final static int SHOW_DOWNLOAD_NOTIFICATION = 1;
	
	public static MarketDownloadManager getInstance(){
		if (instance == null){
			instance = new MarketDownloadManager();
		}
		return instance;
	}

	public MarketDownloadManager() {
		mDM = new DownloadManager(MarketApplication.getMarketApplicationContext()
				.getContentResolver(), MarketApplication
				.getMarketApplicationContext().getPackageName());
		mDMP = DownloadManagerPro.getInstance(mDM);
		mDAO = MarketDownloadIDDAO
				.getInstance(MarketApplication.getMarketApplicationContext());
		mCTool = CTools.getInstance();
	}

	/**
	 * A Handler built without a Looper argument binds to the Looper of the thread that constructs
	 * this manager, so the notification update runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_DOWNLOAD_NOTIFICATION:
				mCTool.showDownloadingNotification();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Registers the application's completion receiver on each call, prepares the target folder,
	 * clears any earlier file and task for softId, then enqueues the request. It returns the
	 * provider's id for the new download, which is the key that every other method here takes.
	 */
	public long addDownloadTask(String urlStr, String softId, String fileName, 
			String iconUrl, String vName, String vCode, String pName) {
		MarketApplication
				.getMarketApplicationContext()
				.registerReceiver(
						((MarketApplication) MarketApplication
								.getMarketApplicationContext()).downloadRecv,
						new IntentFilter(
								DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// "MS-" soft ids belong to one-key install: they skip the root dialog, get no progress
		// notification, and are hidden from every listing method below.
		if (!softId.startsWith("MS-")){
			GloubVariables.showRootDialog();//弹出root权限对话框
		}
		// 检查apps目录是否存在
		File folder = new File(Environment.getExternalStorageDirectory() + "//5577Market/apps");
		// The folder is created before enqueueing so the public-directory destination set on the
		// request has a directory to write into.
		if (!folder.exists() || !folder.isDirectory()) {
			folder.mkdirs();
		}
		// 先检测同一个软件在apps目录是否已存在，如果有，先删除手机中的软件包，防止保存文件的时候文件名重复
		File tmpFile = new File(MarketConstants.DOWNLOAD_FILE_PATH+"/apps/" + softId + ".apk");
		// For softId "123" this removes DOWNLOAD_FILE_PATH/apps/123.apk, so the new download does
		// not collide with an existing file name.
		if (tmpFile.exists()) {
			tmpFile.delete();
		}
		// 检测同一个软件的下载任务是否已经添加，如果添加过则删除
		long oldDownloadID = mDAO.getDownloadIdBySoftId(softId);
		// A positive id means the DAO already holds a task for this soft id; removing it first
		// keeps one provider task per soft id.
		if (oldDownloadID > 0) {
			mDM.remove(oldDownloadID);
		}
		 //创建下载请求   
        DownloadManager.Request request = new DownloadManager.Request(  
                Uri.parse(urlStr)); 
        // 设置下载文件的路径  
        request.setDestinationInExternalPublicDir("/5577Market/apps", softId + ".apk");  
        // 不在下载列表界面中显示  
        request.setVisibleInDownloadsUi(false); 
        
        //生成了自己的通知
        request.setShowRunningNotification(false);
        
        //Wi-Fi网络下载
        if (GloubVariables.SETTING_ONLYWIFI_DOWNLOAD){
        	// When the Wi-Fi-only setting is off, the request keeps the provider's default allowed
        	// networks.
        	request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }
        
        request.setMimeType("application/cn.trinea.download.file");  
        // Enqueue must come first because the DAO row stores the id it returns.
        long downloadId = mDM.enqueue(request); // 将下载请求放入队列   
		// The listing methods find name, icon and version data only through this row; a download
		// without it has no soft id to show.
		mDAO.insertDownloadId(softId, downloadId, fileName, iconUrl, vName, 
				vCode, pName);
		// Scheduled rather than called directly so the notification reflects the newly enqueued
		// task.
		if (!softId.startsWith("MS-")){//一键安装不显示进度
			mHandler.sendEmptyMessageDelayed(SHOW_DOWNLOAD_NOTIFICATION, 1000);
		}
		
		return downloadId;
	}

	/**
	 * The soft id is read before deleteDownloadId runs, because once the DAO row is deleted the
	 * file path for this download can no longer be built.
	 */
	public void removeDownloadTask(long downloadId) {
		mDM.remove(downloadId);
		String softId = mDAO.getSoftIdByDownloadId(downloadId);
		File tmpf = new File(MarketConstants.DOWNLOAD_FILE_PATH+"/apps/" + softId + ".apk");
		if (tmpf.exists()){
			tmpf.delete();
		}
		// The row is dropped by download id; the null first argument leaves matching by soft id
		// unused.
		mDAO.deleteDownloadId(null, downloadId);
		//更新一次通知栏下载中项目		
		mHandler.sendEmptyMessageDelayed(SHOW_DOWNLOAD_NOTIFICATION, 1000);
	}

	/**
	 * Pausing goes through DownloadManagerPro, then the notification refresh follows one second
	 * later.
	 */
	public void pauseDownloadTask(long downloadId) {
		mDMP.pauseDownload(downloadId);
		mHandler.sendEmptyMessageDelayed(SHOW_DOWNLOAD_NOTIFICATION, 1000);
	}

	/**
	 * Mirrors pauseDownloadTask, resuming through DownloadManagerPro and refreshing the
	 * notification after one second.
	 */
	public void resumeDownloadTask(long downloadId) {
		mDMP.resumeDownload(downloadId);
		mHandler.sendEmptyMessageDelayed(SHOW_DOWNLOAD_NOTIFICATION, 1000);
	}
	
	public int getStateByDownloadId(long downloadId){
		return mDMP.getStatusById(downloadId);
	}
	
	/**
	 * Delegates directly to DownloadManagerPro; the array layout is whatever that helper returns.
	 */
	public int[] getBytesAndStatus(long downloadId){
		return mDMP.getBytesAndStatus(downloadId);
	}

	/**
	 * Running, paused and pending count as in progress; successful and failed statuses return
	 * false.
	 */
	public boolean isDownloading(int downloadManagerStatus) {
		return downloadManagerStatus == DownloadManager.STATUS_RUNNING
				|| downloadManagerStatus == DownloadManager.STATUS_PAUSED
				|| downloadManagerStatus == DownloadManager.STATUS_PENDING;
	}

	/**
	 * Queries every row, including hidden ones (addDownloadTask marks requests invisible), and
	 * keeps every status except successful, so failed downloads are listed here too.
	 */
	public ArrayList<DownloadUIBean> getDownloadingTasks() {
		ArrayList<DownloadUIBean> beanList = new ArrayList<DownloadUIBean>();
		
		DownloadManager.Query query = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(false);
        
        Cursor dataCursor = mDM.query(query);
		mTitleColumnId = dataCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE);
		mStatusColumnId = dataCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
		mTotalBytesColumnId = dataCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
		mCurrentBytesColumnId = dataCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
		mIdColumnId = dataCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
		if (dataCursor != null && dataCursor.getCount() > 0) {
			// Walks the cursor from first row until past the last; a cursor with no rows skips the
			// loop and yields an empty list.
			for (dataCursor.moveToFirst(); !dataCursor.isAfterLast(); dataCursor
					.moveToNext()) {
				DownloadUIBean uiBean = new DownloadUIBean();
				long totalBytes = dataCursor.getLong(mTotalBytesColumnId);
				long currentBytes = dataCursor.getLong(mCurrentBytesColumnId);
				int status = dataCursor.getInt(mStatusColumnId);
				long downloadId = dataCursor.getLong(mIdColumnId);
				
				uiBean.setCurrentSize(currentBytes);
				uiBean.setDownloadId(downloadId);
				
				MarketDownloadIDDAO dao = MarketDownloadIDDAO.getInstance(MarketApplication.getMarketApplicationContext());
				
				MarketDownloadIDBean idbean = dao
						.getDownloadIDBeanByDownloadId(downloadId);
				// The soft id must be set before the filter below, which reads it back from the
				// bean.
				uiBean.setSoftId(idbean.getSoftId());
				
				//一键安装不显示
				if (uiBean.getSoftId() == null || uiBean.getSoftId().startsWith("MS-")){
					continue;
				}
				
				if (status != DownloadManager.STATUS_SUCCESSFUL){
					uiBean.setIconPath(idbean.getIcon_url());
					// Integer percentage truncated toward zero: 2,500,000 of 10,000,000 bytes
					// gives 25, and 999 of 1,000 gives 99.
					uiBean.setProgress((int) (currentBytes * 100 / totalBytes));
					uiBean.setState(status);
					uiBean.setTitle(idbean.getSoftName());
					uiBean.setTotalSize(totalBytes);
					uiBean.setVersionCode(idbean.getVersionCode());
					uiBean.setVersionName(idbean.getVersionName());
					uiBean.setPackageName(idbean.getPackageName());
					beanList.add(uiBean);
				}				
			}
		}
		
		// Closing the cursor after the loop releases the query's resources; the returned beans
		// hold copied values, not cursor references.
		if (dataCursor != null){
			dataCursor.close();
		}
		
		return beanList;
	}

	/**
	 * The provider filters to successful downloads, so each bean built here normally has full
	 * progress, such as 10,000,000 of 10,000,000 bytes giving 100.
	 */
	public ArrayList<DownloadUIBean> getDownloadedTasks() {
		ArrayList<DownloadUIBean> beanList = new ArrayList<DownloadUIBean>();
		
		DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
        
        Cursor dataCursor = mDM.query(query);
		mTitleColumnId = dataCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE);
		mStatusColumnId = dataCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
		mTotalBytesColumnId = dataCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
		mCurrentBytesColumnId = dataCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
		mIdColumnId = dataCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
		if (dataCursor != null && dataCursor.getCount() > 0) {
			for (dataCursor.moveToFirst(); !dataCursor.isAfterLast(); dataCursor
					.moveToNext()) {
				DownloadUIBean uiBean = new DownloadUIBean();
				long totalBytes = dataCursor.getLong(mTotalBytesColumnId);
				long currentBytes = dataCursor.getLong(mCurrentBytesColumnId);
				int status = dataCursor.getInt(mStatusColumnId);
				long downloadId = dataCursor.getLong(mIdColumnId);
				
				uiBean.setCurrentSize(currentBytes);
				uiBean.setDownloadId(downloadId);
				
				MarketDownloadIDDAO dao = MarketDownloadIDDAO.getInstance(MarketApplication.getMarketApplicationContext());
				
				MarketDownloadIDBean idbean = dao
						.getDownloadIDBeanByDownloadId(downloadId);
				uiBean.setSoftId(idbean.getSoftId());
				//一键安装不显示
				if (uiBean.getSoftId() == null || uiBean.getSoftId().startsWith("MS-")){
					continue;
				}
				uiBean.setIconPath(idbean.getIcon_url());
				uiBean.setProgress((int) (currentBytes * 100 / totalBytes));
				uiBean.setState(status);
				uiBean.setTitle(idbean.getSoftName());
				uiBean.setTotalSize(totalBytes);
				uiBean.setVersionCode(idbean.getVersionCode());
				uiBean.setVersionName(idbean.getVersionName());
				uiBean.setPackageName(idbean.getPackageName());
				beanList.add(uiBean);				
			}
		}
		
		if (dataCursor != null){
			dataCursor.close();
		}
		
		return beanList;
	}

	/**
	 * Same join and "MS-" filter as getDownloadingTasks, but rows of every status are kept,
	 * completed ones included.
	 */
	public ArrayList<DownloadUIBean> getAllDownloadTasks() {
		ArrayList<DownloadUIBean> beanList = new ArrayList<DownloadUIBean>();
		
		DownloadManager.Query query = new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(false);
        
        Cursor dataCursor = mDM.query(query);
		mTitleColumnId = dataCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE);
		mStatusColumnId = dataCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
		mTotalBytesColumnId = dataCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
		mCurrentBytesColumnId = dataCursor
				.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
		mIdColumnId = dataCursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
		if (dataCursor != null && dataCursor.getCount() > 0) {
			for (dataCursor.moveToFirst(); !dataCursor.isAfterLast(); dataCursor
					.moveToNext()) {
				DownloadUIBean uiBean = new DownloadUIBean();
				long totalBytes = dataCursor.getLong(mTotalBytesColumnId);
				long currentBytes = dataCursor.getLong(mCurrentBytesColumnId);
				int status = dataCursor.getInt(mStatusColumnId);
				long downloadId = dataCursor.getLong(mIdColumnId);
				
				uiBean.setCurrentSize(currentBytes);
				uiBean.setDownloadId(downloadId);
				
				MarketDownloadIDDAO dao = MarketDownloadIDDAO.getInstance(MarketApplication.getMarketApplicationContext());
				
				MarketDownloadIDBean idbean = dao
						.getDownloadIDBeanByDownloadId(downloadId);
				uiBean.setSoftId(idbean.getSoftId());
				//一键安装不显示
				if (uiBean.getSoftId() == null || uiBean.getSoftId().startsWith("MS-")){
					continue;
				}
				uiBean.setIconPath(idbean.getIcon_url());
				uiBean.setProgress((int) (currentBytes * 100 / totalBytes));
				uiBean.setState(status);
				uiBean.setTitle(idbean.getSoftName());
				uiBean.setTotalSize(totalBytes);
				uiBean.setVersionCode(idbean.getVersionCode());
				uiBean.setVersionName(idbean.getVersionName());
				uiBean.setPackageName(idbean.getPackageName());
				beanList.add(uiBean);				
			}
		}
		
		if (dataCursor != null){
			dataCursor.close();
		}
		
		return beanList;
	}

	/**
	 * Only running tasks are paused; pending and paused ones in the list are left alone, and no
	 * notification refresh is scheduled.
	 */
	public void oneKeyPauseAllTask() {
		ArrayList<DownloadUIBean> tasks = getDownloadingTasks();
		for (DownloadUIBean uiBean : tasks){
			if (uiBean.getState() == DownloadManager.STATUS_RUNNING){
				mDMP.pauseDownload(uiBean.getDownloadId());
			}
		}
	}

	/**
	 * Resumes only tasks in paused state from the in-progress list; running, pending and failed
	 * tasks are skipped.
	 */
	public void oneKeyStartAllTask() {
		ArrayList<DownloadUIBean> tasks = getDownloadingTasks();
		for (DownloadUIBean uiBean : tasks){
			if (uiBean.getState() == DownloadManager.STATUS_PAUSED){
				mDMP.resumeDownload(uiBean.getDownloadId());
			}
		}
	}

	/**
	 * Works from getAllDownloadTasks, so "MS-" tasks and rows lacking a DAO soft id are neither
	 * removed nor deleted from disk.
	 */
	public void oneKeyRemoveAllTask() {
		ArrayList<DownloadUIBean> tasks = getAllDownloadTasks();
		for (DownloadUIBean uiBean : tasks){
			mDM.remove(uiBean.getDownloadId());
			mDAO.deleteDownloadId(null, uiBean.getDownloadId());
			// The package file is deleted after the task and mapping, using the soft id kept in
			// the bean since the DAO row is already gone.
			File tmpf = new File(MarketConstants.DOWNLOAD_FILE_PATH+"/apps/" + uiBean.getSoftId() + ".apk");
			if (tmpf.exists()){
				tmpf.delete();
			}
		}
	}
	
	/**
	 * Maps the provider error code for this download to a user-facing message; any code outside
	 * the listed cases yields the unknown prefix followed by the numeric code.
	 */
	public String getFailReasonByDownloadId(long downloadId){
		String failReason = "";
		int errorCode = mDMP.getErrorCode(downloadId);
		switch (errorCode) {
        case DownloadManager.ERROR_CANNOT_RESUME:
            failReason = "下载中途出现错误无法接续下载，请删除该任务后重试";
            break;
        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
        	failReason = "SD卡未挂载或存储空间不足";
            break;
        case DownloadManager.ERROR_FILE_ERROR:
        	failReason = "未知的文件错误";
            break;
        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
        	failReason = "文件已存在，请手动删除后重试";
            break;
        case DownloadManager.ERROR_HTTP_DATA_ERROR:
        	failReason = "服务器传输内容错误";
            break;
        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
        	failReason = "存储空间不足";
            break;
        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
        	failReason = "连接服务器网络不稳定";
            break;
        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
        	failReason = "服务器返回码不正确";
            break;
        case DownloadManager.ERROR_UNKNOWN:
        	failReason = "未知原因";
            break;
        default:
        	failReason = "未知：" + errorCode;
            break;
        }
		return failReason;
	}
}
