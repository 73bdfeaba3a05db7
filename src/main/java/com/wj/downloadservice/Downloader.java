/*
 * Splits one HTTP file into byte ranges and downloads each range on its own thread into one shared
 * .apk file, named from the save path and soft id. Each range's progress is saved through
 * FileDownloadDAO so that a later run can resume. A caller constructs it and calls initDownloader,
 * which either probes the size and saves a fresh range plan or reloads the saved plan. It then
 * calls download, which starts a HamalThread for each unfinished range. All threads share the
 * state held in DownloaderInfo: pause, interrupt, stop and error set it, and each part thread
 * checks it around every buffer write.
 */
package com.wj.downloadservice;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.wj.downloadservice.db.FileDownloadDAO;
import com.wj.downloadservice.entity.FileDownloadDTO;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Downloader {
	private static final String TAG = "Downloader";
	// 下载中
	public static final int DOWNLOADING = 5553;
	// 下载完毕
	public static final int DONE = 5555;
	// 正在等待
	public static final int WAITING = 5554;
	// 暂停
	public static final int PAUSE = 5552;
	// 停止
	public static final int STOP = -1;
	// 下载中断
	public static final int INTERRUPT = 5551;
	/**
	 * Set when the size probe fails or error() is called; part threads stop at their next buffer
	 * when they see it.
	 */
	public static final int ERROR = 5558;
	/**
	 * Has the same value as STOP, so part threads still running also stop after reset.
	 */
	public static final int INIT = -1;

	private long mFileSize;
	private String mUrlstr;
	private int mThreadcount;
	private String mFileName;
	private String mSaveFilePath;
	private String mPackageName;
	private String mIconUrl;
	private String mVerison;
	private int mVerisonCode;
	private String mSoftId;

	/**
	 * Counts the finished ranges. download seeds it with the ranges already complete, and each
	 * HamalThread adds one under d_lock when its stream ends.
	 */
	private int mDoneThreadCount;

	private FileDownloadDAO mDao;
	private Context mContext;

	/**
	 * Stays -1 until initDownloader sums a resumed plan or ProgressThread estimates it from the
	 * stored percentage.
	 */
	private long mCompeleteSize = -1l;
	private DownloaderInfo mDownloaderInfo;
	private DownloaderCallback mCallBack;

	private boolean isInitDone;
	private List<FileDownloadDTO> mDtos;

	/**
	 * Bytes received so far. It is seeded from the saved total on resume and raised by every part
	 * thread on each read, and getProgress divides it by the size.
	 */
	private long currentLength = 0l;
	/**
	 * Static, so every Downloader shares this lock: initialisation, start, completion and delete
	 * of different downloads run one at a time. DownloaderManager uses it for its maps too, since
	 * each calls into the other while holding it.
	 */
	static final byte[] d_lock = new byte[1];
	/**
	 * Keeps the error callback to at most one call across the three failure exits of
	 * initDownloadFile.
	 */
	private boolean isCalledError = false;

	/**
	 * Becomes true only after download has passed its guards and launched the part threads.
	 */
	private boolean isStartOK;
	

	protected Downloader(String urlstr, String saveFilePath, String fileName,
			String packageName, String iconUrl, int threadcount, long fileSize,
			String verison, int verisonCode, String softId,Context context,
			DownloaderCallback callback) {
		this.mUrlstr = urlstr;
		this.mSaveFilePath = saveFilePath;
		this.mFileName = fileName;
		this.mPackageName = packageName;
		this.mIconUrl = iconUrl;
		this.mThreadcount = threadcount;
		this.mCallBack = callback;
		this.mFileSize = fileSize;
		this.mVerison = verison;
		this.mVerisonCode = verisonCode;
		this.mSoftId = softId;
		this.mDao = FileDownloadDAO.getInstance(context);
		this.mContext = context;
		// The info starts as WAITING with zero progress. Its path is the same file that the part
		// threads write.
		this.mDownloaderInfo = new DownloaderInfo(mUrlstr, mFileName,
				mPackageName, WAITING, mSaveFilePath + mSoftId + ".apk", 0, 0,
				mFileSize, mIconUrl, mVerison, mVerisonCode, mSoftId);

	}

	public DownloaderInfo getmDownloaderInfo() {
		return mDownloaderInfo;
	}

	/**
	 * 是否正在下载
	 * 
	 * @return
	 */
	protected boolean isdownloading() {
		return this.mDownloaderInfo.getState() == DOWNLOADING;
	}
	
	/**
	 * 是否开始下载了
	 * @return
	 */
	public boolean isStartOK() {
		return isStartOK;
	}

	/**
	 * 获取下载状态
	 * 
	 * @return
	 */
	public int getDownloadState() {
		return this.mDownloaderInfo.getState();
	}

	public void setDownLoadState(int state) {
		this.mDownloaderInfo.setState(state);
	}

	public void initDownloader() {
		synchronized (d_lock) {
			// No saved task for this URL means a fresh plan; otherwise the stored ranges are
			// resumed.
			if (isFirst(mUrlstr)) {
				Log.i(TAG, mFileName + " is first download");
				initDownloadFile();
				// Returning here leaves isInitDone false, so a later download call does nothing.
				if(this.mDownloaderInfo.getState() == ERROR) return;
				// Example: size 1000 with 3 threads gives range 333, so the parts are 0-332 and
				// 333-665, and the last part, 666-999, takes the remainder.
				long range = mFileSize / mThreadcount;
				mDtos = new ArrayList<FileDownloadDTO>();
				for (int i = 0; i < mThreadcount - 1; i++) {
					FileDownloadDTO info = new FileDownloadDTO(i, i * range,
							(i + 1) * range - 1, 0, mFileSize, mVerison,
							mVerisonCode, mUrlstr, mFileName, mPackageName,
							mIconUrl, mSoftId);
					mDtos.add(info);
				}
				FileDownloadDTO info = new FileDownloadDTO(mThreadcount - 1,
						(mThreadcount - 1) * range, mFileSize - 1, 0,
						mFileSize, mVerison, mVerisonCode, mUrlstr, mFileName,
						mPackageName, mIconUrl, mSoftId);
				mDtos.add(info);
				mDao.saveTask(mDtos);
			} else {
				mDtos = mDao.getTask(mUrlstr);
				int compeleteSize = 0;
				for (FileDownloadDTO info : mDtos) {
					compeleteSize += info.getCompeleteSize();
				}
				mCompeleteSize = compeleteSize;
				// When no size was passed in, it is taken from the saved plan's total.
				if (mFileSize <= 0 && mDtos.size() > 0) {
					mFileSize = mDtos.get(0).getTotalSize();
				}
				currentLength = mCompeleteSize;
				mDownloaderInfo.setCompeleteSize(mCompeleteSize);
				mDownloaderInfo.setFileSize(mFileSize);
			}
			isInitDone = true;
		}
	}
	
	/**
	 * 初始化本地文件
	 */
	private void initDownloadFile() {
		synchronized (d_lock) {
			HttpURLConnection urlConnection = null;
			try {
				// The probe runs only when no size was passed in. HEAD is set only above SDK 10;
				// older platforms send the connection's default method.
				if (mFileSize <= 0) {
					URL url = new URL(this.mUrlstr);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(5 * 1000);
					urlConnection.setReadTimeout(8 * 1000);
					if (android.os.Build.VERSION.SDK_INT > 10) {
						urlConnection.setRequestMethod("HEAD");
					}
					int resopnseCode = urlConnection.getResponseCode();
					if (resopnseCode == HttpURLConnection.HTTP_OK
							|| resopnseCode == HttpURLConnection.HTTP_PARTIAL) {
						// getContentLength gives -1 when the server sends no length, and the next
						// check turns that into ERROR.
						mFileSize = urlConnection.getContentLength();
						this.mDownloaderInfo.setFileSize(mFileSize);
					} else {
						mDownloaderInfo.setState(ERROR);
						if (!this.isCalledError) {
							this.isCalledError = true;
							mCallBack.callbackWhenDownloadTaskError(mUrlstr, mPackageName,
									mSaveFilePath + mSoftId + ".apk", mSoftId,
									mFileName, mIconUrl);
						}
						return;
					}
				}
				if (mFileSize <= 0) {
					mDownloaderInfo.setState(ERROR);
					if (!this.isCalledError) {
						this.isCalledError = true;
						mCallBack.callbackWhenDownloadTaskError(mUrlstr, mPackageName,
								mSaveFilePath + mSoftId + ".apk", mSoftId,
								mFileName, mIconUrl);
					}
					return;
				}
				File dir = new File(mSaveFilePath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// Only creates the file; the part threads fill it by writing at their own offsets.
				File file = new File(mSaveFilePath + mSoftId + ".apk");
				if (!file.exists()) {
					file.createNewFile();
				}
			} catch (Exception e) {
				mDownloaderInfo.setState(ERROR);
				if (!this.isCalledError) {
					this.isCalledError = true;
					mCallBack.callbackWhenDownloadTaskError(mUrlstr, mPackageName,
							mSaveFilePath + mSoftId + ".apk", mSoftId,
							mFileName, mIconUrl);
				}
				e.printStackTrace();
				Log.e(TAG, "init downloader error:" + e);
			} finally {
				 if (urlConnection != null) {
		                urlConnection.disconnect();
		            }
			}
		}
	}

	private boolean isFirst(String urlstr) {
		return mDao.hasNoTask(urlstr);
	}

	protected void download() {
		synchronized (d_lock) {
			// The pause marker is cleared before the guards, so even a refused start drops it.
			mDao.removePauseFile(mUrlstr);
			if (!isInitDone)
				return; 
			if(this.getDownloadState() == ERROR) return;
			if (mDtos == null)
				return;
			if (mDownloaderInfo.getState() == DOWNLOADING) {
				return;
			}
			this.mDownloaderInfo.setState(DOWNLOADING);
			if(!DownloaderManager.EASY_MODE){
				ProgressThread pt = new ProgressThread();
				pt.start();
			}
			mDoneThreadCount = 0;
			for (FileDownloadDTO info : mDtos) {
				// A part whose stored size has reached endPos - startPos is counted as done
				// instead of being restarted.
				if (info.getCompeleteSize() < (info.getEndPos() - info
						.getStartPos())) {
					// Each thread resumes at startPos plus its saved complete size.
					HamalThread thread = new HamalThread(info.getThreadId(),
							info.getStartPos(), info.getEndPos(),
							info.getCompeleteSize(), info.getUrl());
					thread.start();
				} else {
					mDoneThreadCount++;
				}
			}
			// Keeps the count within the thread count; for example, 4 with 3 threads becomes 1.
			if (mDoneThreadCount > mThreadcount) {
				mDoneThreadCount = mDoneThreadCount % mThreadcount;
			}
			// If every part was already finished, completion is reported here without starting any
			// part thread.
			if (mDoneThreadCount == mThreadcount) {
				downloadDone();
			}
			this.isStartOK = true;
		}
	}

	private void downloadDone() {
		synchronized (d_lock) {
			// A download already in ERROR stays in ERROR and reports nothing.
			if(this.mDownloaderInfo.getState() == ERROR){
				this.mDownloaderInfo.setState(ERROR);
			}else {
				this.mDownloaderInfo.setState(DONE);
				// The done callback is skipped when the DAO's isDownloadDone returns true for this
				// URL.
				if(!mDao.isDownloadDone(mUrlstr))
				mCallBack.callbackWhenDownloadTaskDone(mUrlstr, mPackageName,
						mSaveFilePath + mSoftId + ".apk", mSoftId, mFileName,
						mIconUrl);
				// The range rows are removed, then the info, stamped with the finish time, is
				// stored as a completed task.
				delete(mUrlstr);
				this.mDownloaderInfo.setDoneTime(System.currentTimeMillis());
				this.mDao.addCompleteTask(this.mDownloaderInfo);
			}
		}
	}

	/**
	 * Downloads one byte range with an HTTP Range request and writes it at the matching offset of
	 * the shared file.
	 */
	private class HamalThread extends Thread {
		private int threadId;
		private long startPos;
		private long endPos;
		private long compeleteSize;
		private String urlstr;

		public HamalThread(int threadId, long startPos, long endPos,
				long compeleteSize, String urlstr) {
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.compeleteSize = compeleteSize;
			this.urlstr = urlstr;
		}

		@Override
		public void run() {
			HttpURLConnection urlConnection = null;
			RandomAccessFile randomAccessFile = null;
			InputStream inputStream = null;
			try {
				URL url = new URL(this.urlstr);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(5000);
				urlConnection.setRequestMethod("GET");
				// Example: part 333-665 with 100 bytes saved asks for bytes=433-665.
				urlConnection.setRequestProperty("Range", "bytes="
						+ (startPos + compeleteSize) + "-" + endPos);
				randomAccessFile = new RandomAccessFile(mSaveFilePath + mSoftId
						+ ".apk", "rwd");
				randomAccessFile.seek(startPos + compeleteSize);
				inputStream = urlConnection.getInputStream();
				// A server that ignores the range sends the whole file, which goes from byte 0.
				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					randomAccessFile.seek(0);
				}
				byte[] buffer = new byte[1024 * 512];
				int length = -1;
				while ((length = inputStream.read(buffer)) != -1) {
					currentLength += length;
					// The state is checked before and after each write, so pause, interrupt, stop
					// or error ends the thread within one buffer and leaves its saved size for a
					// resume.
					if (mDownloaderInfo.getState() == PAUSE
							|| mDownloaderInfo.getState() == INTERRUPT
							|| mDownloaderInfo.getState() == STOP 
							|| mDownloaderInfo.getState() == ERROR) {
						return;
					}
					randomAccessFile.write(buffer, 0, length);
					compeleteSize += length;
					// Saving after every buffer lets a resume start right after the last written
					// byte.
					mDao.updataTask(threadId, compeleteSize, urlstr);
					
					if (mDownloaderInfo.getState() == PAUSE
							|| mDownloaderInfo.getState() == INTERRUPT
							|| mDownloaderInfo.getState() == STOP  
							|| mDownloaderInfo.getState() == ERROR) {
						return;
					}
				}
				// Reached only when the stream ends. A thread that returns on a state change runs
				// finally and then leaves, skipping both this count and the completion check
				// below.
				synchronized (d_lock) {
					mDoneThreadCount++;
				}
			} catch (Exception e) {
				Log.e(TAG, "下载途中断掉了连接...");
				// Any failure, whether in connecting, reading or writing, becomes INTERRUPT, which
				// also stops the other parts at their next buffer.
				mDownloaderInfo.setState(INTERRUPT);
				e.printStackTrace();
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (randomAccessFile != null) {
						randomAccessFile.close();
					}
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The part threads count and report under d_lock, so no finished part is lost and
			// only the first thread to see every part done reports it.
			synchronized (d_lock) {
				if (mDoneThreadCount > mThreadcount) {
					mDoneThreadCount = mDoneThreadCount % mThreadcount;
				}
				if (mDoneThreadCount == mThreadcount && mDownloaderInfo.getState() != DONE) {
					downloadDone();
				}
			}
		}
	}

	/**
	 * Mirrors the DAO's stored percentage into the info while the state is DOWNLOADING, both as
	 * progress and as an estimated byte count; for example, size 2000 at 25 percent gives 500.
	 */
	private class ProgressThread extends Thread {

		@Override
		public void run() {
			super.run();
			if (mFileSize != 0 && !DownloaderManager.EASY_MODE) {
				int progress = 0;
				while (isdownloading() && progress < 100) {
					progress = mDao.getProgressByTask(mUrlstr);
					mCompeleteSize = mFileSize * progress / 100;
					mDownloaderInfo.setCompeleteSize(mCompeleteSize);
					mDownloaderInfo.setProgress(progress);
				}
			}
		}
	}
	

	/**
	 * Removes the saved range rows for the URL and this download's pause marker.
	 */
	protected void delete(String urlstr) {
		synchronized (d_lock) {
			mDao.deleteTask(urlstr);
			mDao.removePauseFile(mUrlstr);
		}
	}
	
	/**
	 * 删除完成表中相应记录
	 * @param urlstr
	 */
	private void deleteToDoneDB(String urlstr){
		synchronized (d_lock) {
			mDao.deleteCompleteTask(urlstr);
			mDao.removePauseFile(mUrlstr);
		}
	}

	/**
	 * Only sets the state and records a pause marker; running threads stop at their next buffer
	 * and keep their saved sizes for a later download call.
	 */
	protected void pause() {
		Log.e(TAG, "暂停:" + mFileName);
		this.mDownloaderInfo.setState(PAUSE);
		mDao.addPauseFile(mPackageName, mUrlstr, this.mSoftId);
	}

	protected void interrupt() {
		Log.e(TAG, "中断:" + mFileName);
		this.mDownloaderInfo.setState(INTERRUPT);
	}

	/**
	 * Unlike pause, this drops the saved range rows, so the next initDownloader plans the download
	 * afresh.
	 */
	protected void stop() {
		Log.e(TAG, "停止:" + mFileName);
		this.mDownloaderInfo.setState(STOP);
		delete(mUrlstr);
	}
	
	/**
	 * Clears both the saved range rows and any completed record for this URL.
	 */
	protected void error(){
		Log.e(TAG,"下载发生了错误");
		this.mDownloaderInfo.setState(ERROR);
		if(!isdownloading()){
			this.delete(mUrlstr);
		}
		this.deleteToDoneDB(mUrlstr);
	}
	
	protected void reset(){
		this.mDownloaderInfo.setState(INIT);
		this.mDao.removePauseFile(mUrlstr);
	}
	
	public int getProgress(){
		// The size is 0 until initDownloader has it.
		int progress = mFileSize <= 0 ? 0 : (int) (currentLength*100/ mFileSize);
		// Example: 500 bytes of 2000 gives 25; the result is clamped to 100 because currentLength
		// counts every byte read.
		if(progress > 100) progress =100;
		return progress;
	}

}
