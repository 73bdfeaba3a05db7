package com.wj.market.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.wj.downloadservice.DownloaderCallback;
import com.wj.downloadservice.DownloaderInfo;
import com.wj.downloadservice.DownloaderManager;
import com.wj.factory.CTools;
import com.wj.market.util.MarketConstants;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * A service of download module in the market,and realize the operation of the download module,
 * such as startTask,stopTask,pauseTask,all start,all stop,and so on.
 * 该市场下载模块的一个服务,实现下载模块的操作,如启动任务，停止任务，暂停任务，全部开始，
 * 全部停止等等
 * 
 */
public class MarketDownloadService extends Service implements DownloaderCallback
{	
	@SuppressWarnings("unused")
	private static final String TAG = "MarketDownloadService";
	private IBinder binder = new MyBinder();
	/**
	 * This is set only by the thread started in onCreate, after initDownloaderManager returns.
	 * Until then every operation below does nothing and returns false, 0 or null, so callers must
	 * handle null lists.
	 */
	private volatile boolean initSuccessFlag;
	/**
	 * Files go under DOWNLOAD_FILE_PATH plus "/apps", so "/sdcard/market" becomes
	 * "/sdcard/market/apps". The service passes itself as the callback, and its callback methods
	 * forward to the registered listeners.
	 */
	private DownloaderManager m_DownloaderManager = new DownloaderManager(this,
			MarketConstants.DOWNLOAD_FILE_PATH + "/apps", this);
	private SoftReference<DownloaderCallback> msCallBack = null;
	private DownloaderCallback mCallBack = null;
	
	
	/**
	 * Whether initialization had been finished
	 * 是否初始化结束
	 * 
	 * @return Ture : finished,otherwise,unfinished
	 */
	public boolean isRunning()
	{
		return initSuccessFlag;
	}
	
	/**
	 * Remove all download tasks
	 * 删除所有下载任务
	 * 
	 * @return Result of the operation,true : success,otherwise,fail
	 */
	public boolean removeAllTask()
	{
		return initSuccessFlag?m_DownloaderManager.removeAllTask():false;
	}
	
	/**
	 * Add a new download task
	 * 增加一个新的下载任务
	 * 
	 * @param urlstr meant download web inquiries
	 * @param fileName meant download file which name
	 * @param packageName meant download application package name
	 * @param iconUrl meant download application icon URL
	 * @param fileSize meant download file length
	 * @param verison meant download application versionName
	 * @param verisonCode meant download application versionCode
	 * @param softID meant download soft ID
	 * 
	 * @return always false
	 */
	public boolean addDownloadTask(String urlstr, String fileName,
			String packageName, String iconUrl, long fileSize,
			String verison, int verisonCode, String softID)
	{
		if(initSuccessFlag)
		{
			m_DownloaderManager.addDownloadTask(urlstr, fileName, packageName, iconUrl, fileSize, verison, verisonCode, softID);
		}
		
		// The result is false whether or not the task was added.
		return false;
	}

	/**
	 * Start a download task
	 * 启动一个下载任务
	 * 
	 * @param urlstr A URL for a download task
	 * @param fileName A download file name
	 * @param packageName A package name of download application
	 * @param iconUrl A icon URL of download application
	 * @param fileSize A file size of download application
	 * @param verison A version number of download application
	 * @param verisonCode A version code of download application
	 * @param softId A soft ID of download application
	 */
	public void startTask(String urlstr, String fileName, String packageName,
			String iconUrl, long fileSize, String verison, int verisonCode,
			String softId)
	{
		if( initSuccessFlag )
		{
			m_DownloaderManager.startTask(urlstr, fileName, packageName, iconUrl, fileSize, verison, verisonCode, softId);
		}
	}
	
	/**
	 * Pause the download task according to download URL
	 * 根据下载URL暂停下载任务
	 * 
	 * @param urlStr Download URL
	 */
	public void pauseDownloader(String urlStr)
	{
		if(initSuccessFlag)
		{
			m_DownloaderManager.pauseDownloader(urlStr);
		}
	}
	
	/**
	 * Disconnect download task according to download URL
	 * 根据下载的URL断开下载任务
	 * 
	 * @param urlStr Download URL
	 */
	public void interruptDownloader(String urlStr)
	{
		if(initSuccessFlag)
		{
			m_DownloaderManager.interruptDownloader(urlStr);
		}
	}
	
	/**
	 * Stop the task according to the  download URL
	 * 根据下载URL停止任务
	 *  
	 * @param urlStr
	 */
	public void stopDownloader(String urlStr)
	{
		if(initSuccessFlag)
		{
			m_DownloaderManager.stopDownloader(urlStr);
		}
	}
	
	/**
	 * According to the download a task URL and get the download status progress information
	 * 根据下载任务的URL获取该下载任务的下载进度信息
	 * 
	 * @param urlStr
	 * @return
	 */
	public int getProgressByTask(String urlStr)
	{
		// Before initialization this returns 0, which cannot be told apart from a real progress of
		// 0.
		return initSuccessFlag?m_DownloaderManager.getProgressByTask(urlStr):0;  
	}
	
	/**
	 * Download task to get file information
	 * 获取下载任务的文件信息
	 * 
	 * @return List of download task
	 */
	public List<DownloaderInfo> getDownloadTaskListInfo()
	{
		return initSuccessFlag?m_DownloaderManager.getDownloadTaskListInfo():null;
	}
	
	/**
	 * Get all the download task
	 * 获取所有的下载任务
	 * 
	 * @return Num of  all the download task
	 */
	public int getTaskCount()
	{
		return initSuccessFlag?m_DownloaderManager.getTaskCount():0;
	}
	
	/**
	 * Download of the completed list
	 * 下载完成的列表
	 * 
	 * @return List of download completed
	 */
	public List<DownloaderInfo> getDownloadCompleteList()
	{
		return initSuccessFlag?m_DownloaderManager.getDownloadCompleteList():null;
	}
	
	/**
	 * Get the number of tasks being downloaded
	 * 获取正在下载的任务的个数
	 * 
	 * @return Number of downloading tasks
	 */
	public int getDownloadingCount()
	{
		return initSuccessFlag?m_DownloaderManager.getDownloadingCount():0;
	}
	
	/**
	 * Get the number of downloads waiting tasks count
	 * 获取等待下载任务的个数(waitTaskCount)
	 * 
	 * @return Number of download task
	 */
	public int getWaitingCount()
	{
		return initSuccessFlag?m_DownloaderManager.getWaitingCount():0;
	}
	
	/**
	 * Setting the number of concurrent downloads
	 * 设置同时下载的个数
	 * 
	 * @param count
	 */
	public void setDownloaderCount(int count)
	{
		if(initSuccessFlag)
		{
			// The count goes through a static method, so it applies to the manager class as a
			// whole rather than this instance. Calls made before initialization are dropped.
			DownloaderManager.setDownloaderCount(count);
		}
	}
	
	/**
	 * One key to start all of the download task
	 * 一键启动所有的下载任务
	 */
	public void oneKeyStartAllTask()
	{
		if(initSuccessFlag)
		{
			m_DownloaderManager.oneKeyStartAllTask();
			// The notification is refreshed only when the start request reached the manager, that
			// is after initialization.
			CTools.getInstance().showDownloadingNotification();
		}
	}
	
	/**
	 * Get the download status according to the  download URL
	 * 获取下载状态根据下载URL
	 * 
	 * @param url Download URL
	 * @return The status of the download
	 */
	public int getDownloaderState(String url)
	{
		// This returns 0 before initialization, which callers cannot tell apart from a state of 0.
		return initSuccessFlag?m_DownloaderManager.getDownloaderState(url):0;
	}
	
	/**
	 * 获取未用户暂停的个数
	 * 
	 * @return
	 */
	public int getNotUserPauseTaskCount()
	{
		return initSuccessFlag?m_DownloaderManager.getNotUserPauseTaskCount():0;
	}
	
	/**
	 * 获取正在下载的任务的列表
	 * 
	 * @return
	 */
	public List<DownloaderInfo> getDownloadingTaskListInfo()
	{
		return initSuccessFlag?m_DownloaderManager.getDownloadingTaskListInfo():null;
	}
	
	/**
	 * 获取等待下载的任务的列表
	 * 
	 * @return
	 */
	public List<DownloaderInfo> getWaitTaskListInfo()
	{
		return initSuccessFlag?m_DownloaderManager.getWaitTaskListInfo():null;
	}
	
	/**
	 * 暂停所有任务
	 */
	public void pauseAllTask()
	{
		if(initSuccessFlag)
		{
			m_DownloaderManager.pauseAllTask();
		}
	}
	
	/**
	 * 断开所有任务
	 */
	public void interruptAllTask()
	{
		if(initSuccessFlag)
		{
			m_DownloaderManager.interruptAllTask();
		}
	}
	
	/**
	 * 停止所有任务
	 */
	public void stopAllTask()
	{
		if(initSuccessFlag)
		{
			m_DownloaderManager.stopAllTask();
		}
	}
	
	/**
	 * 设置下载任务的状态
	 * 
	 * @param urlstr
	 * @param state
	 * @return always 0
	 */
	public int setDownloaderState(String urlstr, int state)
	{
		if(initSuccessFlag)
		{
			m_DownloaderManager.setDownloaderState(urlstr, state);
		}
		
		// This is always 0, whether or not the state was set.
		return 0;
	}

	public IBinder onBind(Intent arg0)
	{
		// The same binder is returned to every client.
		return binder;
	}

	public void onCreate()
	{
		super.onCreate();
		
		// Initialization runs off the main thread so that onCreate returns at once. The service
		// does real work only after initSuccessFlag turns true.
		new Thread(new Runnable() 
		{
			public void run()
			{
				m_DownloaderManager.initDownloaderManager();
				initSuccessFlag = true;
			}
		}).start();
	}
	
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
	}

	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * 注册软引用回调
	 * 
	 * @param callBack
	 */
	public void registerCallback(SoftReference<DownloaderCallback> callBack)
	{
		// Only one soft-referenced listener is kept, and registering again replaces it. The
		// garbage collector may clear it under memory pressure, after which it is skipped.
		msCallBack = callBack;
	}
	
	/**
	 * 注册回调
	 * 
	 * @param callBack
	 */
	public void registerCallback(DownloaderCallback callBack)
	{
		// Only one strong listener is kept. Registering again replaces the previous one, and
		// passing null removes it.
		mCallBack = callBack;
	}
	
	public class MyBinder extends Binder
	{
		/**
		 * This hands out the service object itself, so it works only for clients bound within the
		 * same process.
		 */
		public MarketDownloadService getService()
		{
			return MarketDownloadService.this;
		}
	}
	
	/**
	 * 下载完成时通知已注册的回调
	 */
	public void callbackWhenDownloadTaskDone(String url, String packageName, String filePath, String softId, String fileName, String iconUrl) 
	{
		// The strong listener is notified before the soft one, and either may be absent.
		if( mCallBack != null )
		{
			mCallBack.callbackWhenDownloadTaskDone(url, packageName, filePath, softId, fileName, iconUrl);
		}
		
		if( msCallBack != null && msCallBack.get() != null )
		{
			msCallBack.get().callbackWhenDownloadTaskDone(url, packageName, filePath, softId, fileName, iconUrl);
		}
	}
	
	/**
	 * 下载出错时通知已注册的回调
	 */
	public void callbackWhenDownloadTaskError(String url, String packageName, String path, String softId, String fileName, String iconUrl)
	{ 
		// The order is the same as on completion: the strong listener first, then the soft one if
		// it has not been collected.
		if(mCallBack != null )
		{
			mCallBack.callbackWhenDownloadTaskError(url, packageName, path, softId, fileName, iconUrl);
		}
		
		if(msCallBack != null && msCallBack.get()!=null )
		{
			msCallBack.get().callbackWhenDownloadTaskError(url,  packageName, path, softId, fileName, iconUrl);
		}
	}
	
}
