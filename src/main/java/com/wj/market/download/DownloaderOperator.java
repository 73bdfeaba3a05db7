package com.wj.market.download;

import android.content.Context;

import com.wj.downloadservice.Downloader;
import com.wj.downloadservice.DownloaderInfo;
import com.wj.downloadservice.db.FileDownloadDAO;
import com.wj.downloadservice.entity.FileDownloadDTO;
import com.wj.factory.CTools;
import com.wj.market.MarketApplication;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Operate market download module,include a single instance, initialization 
 * download database operation packaging
 * 操作市场下载模块,包括一个单例,初始化下载数据库操作的封装
 * 
 */
public class DownloaderOperator 
{
	private static String TAG = "DownloaderOperator";
	private static DownloaderOperator instance = null;
	/**
	 * The single array element is never read; this field is not used by any method here.
	 */
	private byte [] lock_getProgress = new byte[1];

	private Context mContext = null;		//@自定义 存放Application实体类
	private CTools m_tools = null;
	private ArrayList<DownloaderInfo> list = null;
	private FileDownloadDAO mDAO = null;
	private ExecutorService m_pool = null;
	
	/**
	 * Creates the shared instance on first use. Every later call returns the same object, even
	 * after closeDB() has set its fields to null.
	 */
	public static DownloaderOperator getInstance()
	{
		if( instance == null)
		{
			instance = new DownloaderOperator();
		}
		
		return instance;
	}
	
	/**
	 * Constructor,initialization variables and database operator
	 * 构造器,初始化变量以及数据库操作器
	 * 
	 */
	public DownloaderOperator()
	{
		mContext = MarketApplication.getMarketApplicationContext();
		m_tools = CTools.getInstance();
		list = new ArrayList<DownloaderInfo>();
		mDAO = FileDownloadDAO.getInstance(mContext);
		// At most three pooled jobs (continue, stop, delete) run at once, and any more wait in the
		// queue. startDownload uses its own thread and does not count against this limit.
		m_pool = Executors.newFixedThreadPool(3);
	}
	
	/**
	 * Gets the download task waiting for download or is being downloaded from the database
	 * 从数据库中获取正在等待下载或者正在下载中的下载任务
	 * 
	 * @return A list of tasks to be downloaded
	 */
	public ArrayList<DownloaderInfo> getDownloaderList()
	{
		ArrayList<FileDownloadDTO> dtoList = null;
		// The map is keyed by download URL. Only the first record of each URL's list is read, so
		// every list must hold at least one entry.
		HashMap<String, ArrayList<FileDownloadDTO>> map = mDAO.getAllTasks();
		FileDownloadDTO dto = null;
		Iterator<String> it = map.keySet().iterator();
		String urlStr = null;
		// The same list object is cleared and refilled on each call, so a list returned earlier
		// changes when this runs again.
		list.clear();
		
		while(it.hasNext())
		{
			urlStr = it.next();
			dtoList = map.get(urlStr);
			dto = dtoList.get(0);
			
			DownloaderInfo di = new DownloaderInfo();
			di.setFileName(dto.getFileName());
			di.setCompeleteSize(dto.getCompeleteSize());		//@自定义已下载完成的文件大小
			di.setFileSize(dto.getTotalSize());
			di.setIconUrl(dto.getIconUrl());
			di.setPackageName(dto.getPackageName());
			di.setUrlstr(dto.getUrl());
			// Progress comes from the service, which returns 0 until its initialization has
			// finished.
			di.setProgress(getProgressByUrl(dto.getUrl()));
			// The save path is always the shared download constant, never a path stored with the
			// record.
			di.setSaveFilePath(MarketConstants.DOWNLOAD_FILE_PATH);
			list.add(di);			
		}

		return list;
	}
	
	/**
	 * Get the download is complete from the database list
	 * 从数据库中获取下载已完成的列表
	 * 
	 * @return list of download complete 
	 */
	public List<DownloaderInfo> getDownloaderCompList()
	{
		return mDAO.getAllComplieteTask();
	}
	
	/**
	 * Determine if the task had been download and save into the database
	 * 判断该链接的任务是否下载完成并已被保存到数据库
	 * 
	 * @param urlStr
	 * @return the result of judgment
	 */
	public boolean isDownloadDone(String urlStr)
	{
		return mDAO.isDownloadDone(urlStr);
	}
	
	/**
	 * Gets the number of download tasks
	 * 获取下载任务的个数
	 * 
	 * @return Num of download tasks
	 */
	public int getTaskCount()
	{
		return GloubVariables.g_DownloadService.getTaskCount();
	}
	
	/**
	 * According to the download a task URL and obtain  download progress information
	 * 根据下载任务的URL 获取该下载任务的进度信息
	 * 
	 * @param urlStr A URL for a download task 
	 * @return Schedule information
	 */
	public int getProgressByUrl(String urlStr)
	{
		return GloubVariables.g_DownloadService.getProgressByTask(urlStr);
	}
	
	/**
	 * Start a new thread to task 
	 * 
	 * 启动一个线程来启动一个任务
	 * @param urlStr Download Link
	 * @param fileName Download file name
	 * @param packageName Download application package name
	 * @param iconUrl Download the application icon URL
	 * @param fileSize Download the file size
	 * @param verison Download the version number of the application
	 * @param verisonCode Download the version code of the application
	 * @param softId Download the application soft ID
	 */
	public void startDownload(final String urlStr, final String fileName, final String packageName, 
			final String iconUrl, final long fileSize, final String verison, final String verisonCode, final String softId)
	{
		//@自定义 判断下载的文件是否是微信文件
		if(packageName.equals("com.tencent.mm"))
		{
			// packageName must not be null because equals is called on it. The flag is set on the
			// caller's thread before the task is queued, and stopTaskByUrl clears it for the same
			// package name.
			GloubVariables.isDownloadingWechat = true;
		}
		
		//@自定义开启一个线程继续执行下载
		Thread starTaskThread = new Thread(new Runnable() 
		{
			public void run() 
			{
				// verisonCode must be a decimal string, such as "12" giving 12. Otherwise
				// Integer.valueOf throws on this thread and nothing is added or started.
				GloubVariables.g_DownloadService
				.addDownloadTask(urlStr, fileName, packageName, iconUrl,
						fileSize, verison, Integer.valueOf(verisonCode), softId);
				
				//@自定义当网络为WIFI连接状态以及下载WIFI设置状态
				if (!GloubVariables.SETTING_ONLYWIFI_DOWNLOAD
						|| CTools.isWifiActive(mContext)) 
				{
					//@自定义 soft ID 不以 "MS-" 开头时显示通知
					if( !softId.startsWith("MS-") )
					{
						m_tools.showDownloadingNotification();
					}
					
					GloubVariables.g_DownloadService.startTask(urlStr, fileName,
							packageName, iconUrl, fileSize, verison,
							Integer.valueOf(verisonCode), softId);
				}
			}
		});
		starTaskThread.start();
		
		// This runs right after the thread starts, so the state code may be set before the task is
		// added or started. continueTask sets the same code.
		m_tools.setAppState(packageName, softId, Downloader.WAITING);// waiting for download
	}
	
	/**
	 * Continue downloading the task through the thread pool 
	 * 通过线程池来继续下载任务
	 * @param urlstr Continue to download the URL of the task
	 * @param fileName Continue to download the file name of the task
	 * @param packageName Continue to download the task of application package name
	 * @param iconUrl Continue to download the task of application icon URL
	 * @param fileSize Continue to download the task of file size
	 * @param verison Continue to download the task of the version number of the application
	 * @param verisonCode Continue to download the task of the version code of the application
	 * @param softId Continue to download the task of application soft ID
	 */
	public void continueTask(final String urlstr,final String fileName,final String packageName,
			final String iconUrl, final long fileSize,final String verison, final String verisonCode, final String softId)
	{
		Thread continueThread = new Thread(new Runnable() 
		{
			public void run() 
			{
				// The state is set before the Wi-Fi check, so it applies whether the task is then
				// started or interrupted.
				GloubVariables.g_DownloadService.setDownloaderState(urlstr, Downloader.WAITING);
				
				if (GloubVariables.SETTING_ONLYWIFI_DOWNLOAD&& !CTools.isWifiActive(mContext)) 
				{
					GloubVariables.g_DownloadService.interruptDownloader(urlstr);
				} 
				else
				{
					GloubVariables.g_DownloadService.startTask(urlstr, fileName,
							packageName, iconUrl, fileSize, verison,
							Integer.valueOf(verisonCode), softId);
				}
			}
		});
		// This Thread is never started itself. The pool calls its run() as a plain Runnable on one
		// of its three workers.
		m_pool.submit(continueThread);//加入线程池
		
		m_tools.setAppState(packageName, softId, Downloader.WAITING);
	}
	
	/**
	 * Pause task according to the  download URL
	 * 根据下载URL暂停任务
	 * 
	 * @param urlStr Download URL
	 * @param packageName Download package name
	 * @param softId Download soft ID
	 */
	public void pauseTaskByUrl(String urlStr, String packageName, String softId)
	{
		// Pause and interrupt run on the caller's thread, so each state code is set only after the
		// service call returns.
		GloubVariables.g_DownloadService.pauseDownloader(urlStr);
		
		m_tools.setAppState(packageName, softId, Downloader.PAUSE);
	}
	
	/**
	 * Disconnect task according to the  download URL
	 * 根据下载URL断开任务
	 * 
	 * @param urlStr Download URL
	 * @param packageName Download package name
	 * @param softId Download soft ID
	 */
	public void interruptTaskByUrl(String urlStr, String packageName, String softId)
	{
		GloubVariables.g_DownloadService.interruptDownloader(urlStr);
		
		m_tools.setAppState(packageName, softId, Downloader.INTERRUPT);
	}
	
	/**
	 * Stop Task according to the  download URL
	 * 根据下载URL停止任务
	 * 
	 * @param urlStr Download URL
	 * @param packageName Download package name
	 * @param softId Download soft ID
	 */
	public void stopTaskByUrl(final String urlStr, final String packageName, final String softId)
	{
		if(packageName.equals("com.tencent.mm"))
		{
			// Clears the flag that startDownload set for this package name.
			GloubVariables.isDownloadingWechat = false;
		}
		
		Thread stopTask = new Thread(new Runnable() 
		{
			public void run() 
			{
				GloubVariables.g_DownloadService.stopDownloader(urlStr);
				// The notification is refreshed only after stopDownloader returns on the pool
				// thread.
				m_tools.showDownloadingNotification();
			}
		});
		m_pool.submit(stopTask);
		// This runs on the caller's thread, so the state may be reset to -1 before the pool has
		// stopped the download.
		m_tools.setAppState(packageName, softId, -1);
	}
	
	/**
	 * Download the complete task by download complete URL removed from the database,
	 * downloaded Task Details page
	 * 根据下载完成任务URL 将下载完成的Task从数据库中移除，同时移除任务详情
	 * 页面在下载列表中对应的下载完成的Task
	 * 
	 * @param urlStr Download URL
	 * @param packageName Download complete task of package name(当能根据urlStr删除下载任务的时候，packageName可以为空)
	 * @param softId Download complete task of soft ID
	 */
	public void deleteCompleteTask(final String urlStr, final String packageName, final String softId)
	{
		Thread deleteThread = new Thread(new Runnable() 
		{
			public void run() 
			{
				// The package-name branch is taken only when urlStr and softId are both null, and
				// it leaves the app state unchanged. Every other combination deletes by URL and
				// resets the state to -1.
				if(urlStr == null && softId == null && packageName != null)
				{
					mDAO.deleteCompleteTaskByPackageName(packageName);
				}
				else
				{
					mDAO.deleteCompleteTask(urlStr);
					m_tools.setAppState(packageName, softId, -1); 
				}
			}
		});
		m_pool.submit(deleteThread);
	}
	
    /**
     * Delete the download is complete task non-threaded
     * 直接删除下载完成的任务（非线程方式）
     * 
     * @param urlStr
     * @param packageName
     * @param softId
     */
	public void deleteCompleteTaskNoThread(final String urlStr, final String packageName, final String softId)
	{
		// This does the same work as the URL branch of deleteCompleteTask, but on the caller's
		// thread, so the record is gone when this returns.
		mDAO.deleteCompleteTask(urlStr);
		m_tools.setAppState(packageName, softId, -1);
	}
	
	/**
	 * Get the save path and the download package name of the task
	 * 获取下载完成以及下载时的保存路径通过下载package name
	 * 
	 * @param packageName
	 * @return
	 */
	public String getFilePathByPackagename(String packageName)
	{
		return mDAO.getSavePathByPackageName(packageName).getSaveFilePath();
	}
	
	/**
	 * Get download task versioncode through the package name
	 * 获取下载任务通过package name的versioncode
	 * 
	 * @param packageName
	 * @return
	 */
	public int getVerisonCodeByPackageName(String packageName)
	{
		return mDAO.getVerisonByPackageName(packageName).getVersionCode();
	}
	
	/**
	 * Close the database
	 * 关闭数据库
	 */
	public void closeDB()
	{
		// After this the DAO, pool and list are null, so any further call on this instance fails
		// while getInstance keeps returning it. shutdown lets jobs already submitted finish but
		// accepts no new ones.
		mDAO.closeDb();
		mDAO = null;
		m_pool.shutdown();
		m_pool = null;
		list.clear();
		list = null;
	}
	
}
