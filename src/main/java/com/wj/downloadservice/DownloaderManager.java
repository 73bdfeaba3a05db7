/*
 * Keeps a bounded number of file downloads running and queues the rest, keyed by URL, and relays
 * each task's completion or failure to a callback supplied by the caller. Each task lives in one
 * of two maps: a running map, whose size is held to a shared limit when tasks are added or
 * promoted, and a waiting map for queued, paused or interrupted tasks. initDownloaderManager
 * rebuilds saved tasks from the DAO, addDownloadTask registers new ones, and startTask starts a
 * download. When a single task finishes, fails, or is paused, interrupted or stopped, goOnATask
 * refills free slots from the waiting map. Every map change happens under the static dm_lock, and
 * tasks whose soft id starts with MS- are left out of the task lists, getTaskCount and the bulk
 * pause, interrupt, stop and remove operations.
 */
package com.wj.downloadservice;

import android.content.Context;
import android.util.Log;

import com.wj.downloadservice.db.FileDownloadDAO;
import com.wj.downloadservice.entity.FileDownloadDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DownloaderManager implements DownloaderCallback {
    private static final String TAG = "DownloaderManager";
    /**
     * The locks are static, so every manager instance shares them. dm_lock is the downloaders' own
     * lock: they report back while holding it, and the maps call into them.
     */
    private static final byte[] dm_lock = Downloader.d_lock;
    /**
     * Serialises initDownloader calls made from addDownloadTask's background threads with
     * startTask. Where both locks are held in this class, start_lock is taken before dm_lock.
     */
    private static final byte[] start_lock = new byte[1];
    /**
     * Cap on the running map. It is static and writable through setDownloaderCount, so one change
     * applies to every manager. A value of zero or less sends every new task to the waiting map
     * and stops goOnATask from promoting any.
     */
    private static int DEFAULT_DOWNLOADER_COUNT = 3;
    /**
     * Passed as the thread-count argument to each Downloader that this class builds.
     */
    private static final int DEFAULT_THREAD_COUNT = 3;
    /**
     * Tasks holding a download slot, keyed by URL. addDownloadTask, initDownloaderManager,
     * goOnATask and startTask only add to it while it is under the cap, or when the key is already
     * present.
     */
    private HashMap<String, Downloader> mDownloaderMap = new HashMap<String, Downloader>();
    /**
     * Tasks without a slot, keyed by URL: tasks queued because the running map was full, plus
     * paused or interrupted tasks moved out of it.
     */
    private HashMap<String, Downloader> mWaitingMap = new HashMap<String, Downloader>();
    private Context mContext;
    /**
     * Receives the done and error callbacks after this manager has updated its maps. It is called
     * without a null check, so it must be non-null.
     */
    private DownloaderCallback mCallBack;
    public static boolean EASY_MODE=true;


    private String DOWNLOAD_PATH;

    /**
     * The path gets a trailing slash so each Downloader can append a file name; "/sdcard/dl"
     * becomes "/sdcard/dl/".
     */
    public DownloaderManager(Context context, String downloadFilePath, DownloaderCallback mCallBack) {
        this.mContext = context;
        DOWNLOAD_PATH = downloadFilePath + "/";
        this.mCallBack = mCallBack;

    }

    /**
     * Takes effect on the next add, init or goOnATask call. Lowering it does not shrink a running
     * map that is already larger.
     */
    public static void setDownloaderCount(int count) {
        DEFAULT_DOWNLOADER_COUNT = count;
    }



    /**
     * Writes a static flag, so the setting is shared by every instance in the process.
     */
    public static void setEasyMode(boolean easyMode) {
        DownloaderManager.EASY_MODE = easyMode;
    }

    public static boolean isEasyMode() {
        return DownloaderManager.EASY_MODE;
    }

    /**
     * Counts tasks in both maps, skipping those whose soft id starts with MS-. If an exception
     * occurs midway, for example from a null soft id, it is logged and the partial count is
     * returned.
     */
    public int getTaskCount() {
        synchronized (dm_lock) {
            int count = 0;
            try {
                for (Downloader der : mDownloaderMap.values()) {
                    if (!der.getmDownloaderInfo().getSoftId().startsWith("MS-")) {
                        count++;
                    }
                }
                for (Downloader der : mWaitingMap.values()) {
                    if (!der.getmDownloaderInfo().getSoftId().startsWith("MS-")) {
                        count++;
                    }
                }
            } catch (Exception exception) {
                Log.e(TAG, "error 5:" + exception);
            }


            return count;
        }
    }


    /**
     * Unlike getTaskCount, this method does not skip tasks whose soft id starts with MS-.
     */
    public int getNotUserPauseTaskCount() {
        synchronized (dm_lock) {
            int count = 0;
            try {
                for (Downloader der : mDownloaderMap.values()) {
                    // Counts tasks in states INTERRUPT, DOWNLOADING and WAITING in both maps.
                    if (der.getDownloadState() == Downloader.DOWNLOADING
                            || der.getDownloadState() == Downloader.WAITING
                            || der.getDownloadState() == Downloader.INTERRUPT)
                        count++;
                }
                for (Downloader der : mWaitingMap.values()) {
                    if (der.getDownloadState() == Downloader.DOWNLOADING
                            || der.getDownloadState() == Downloader.WAITING
                            || der.getDownloadState() == Downloader.INTERRUPT)
                        count++;
                }
            } catch (Exception e) {
                Log.e(TAG, "error 4:" + e);
            }
            return count;
        }
    }

    /**
     * Reads the map size without taking dm_lock and includes MS- tasks, so it can differ from
     * getDownloadingTaskListInfo().size().
     */
    public int getDownloadingCount() {
        return mDownloaderMap.size();
    }

    public int getWaitingCount() {
        return mWaitingMap.size();
    }

    //重新下载所有任务
    public void oneKeyStartAllTask() {
        // Every running task is re-initialised and started again under the lock. goOnATask then
        // runs after the lock is released and fills any free slots.
        synchronized (dm_lock) {
            for (Downloader dr : mDownloaderMap.values()) {
                dr.initDownloader();
                dr.download();
            }
        }
        goOnATask();
    }

    public void goOnATask() {
        synchronized (dm_lock) {
            Log.e("H3c", "从等待列表中读取" + mWaitingMap.size() + " - " + mDownloaderMap.size());
            // HashMap iteration order is not insertion order, so waiting tasks are not promoted in
            // the order they were added.
            if (mWaitingMap.size() > 0) {
                Iterator<String> keyIter = mWaitingMap.keySet().iterator();
                // Worked example: cap 3, one running task, waiting tasks A (PAUSE), B and C. A is
                // skipped, B and C are promoted, and the loop stops when the running size reaches
                // 3.
                while (DEFAULT_DOWNLOADER_COUNT - mDownloaderMap.size() > 0) {
                    if (keyIter.hasNext()) {
                        String url = keyIter.next();
                        Downloader dr = mWaitingMap.get(url);
                        // Tasks in state PAUSE stay in the waiting map and never take a slot here.
                        // initDownloaderManager gives this state to tasks the DAO reports as
                        // paused.
                        if (dr.getDownloadState() != Downloader.PAUSE) {
                            mDownloaderMap.put(url, dr);
                            dr.initDownloader();
                            dr.download();
                            // Removing through the iterator keeps the iteration valid. Calling
                            // mWaitingMap.remove here would make the next call to next() throw
                            // ConcurrentModificationException.
                            keyIter.remove();
                        }
                    } else {
                        // Without this break the loop would spin forever once every remaining
                        // waiting task is in state PAUSE.
                        break;
                    }

                }
            }
        }

    }

    public boolean initDownloaderManager() {
        synchronized (dm_lock) {
            FileDownloadDAO downloadDAO = FileDownloadDAO.getInstance(mContext);
            HashMap<String, ArrayList<FileDownloadDTO>> tasks = downloadDAO.getAllTasks();
            for (String urlStr : tasks.keySet()) {
                // Only the first DTO stored for each URL is used. An empty list for a URL would
                // throw IndexOutOfBoundsException and abort the rest of the loop.
                FileDownloadDTO downloadDTO = tasks.get(urlStr).get(0);

                final Downloader downloader = new Downloader(urlStr, DOWNLOAD_PATH, downloadDTO.getFileName(), downloadDTO.getPackageName(), downloadDTO.getIconUrl(), DEFAULT_THREAD_COUNT
                        , downloadDTO.getTotalSize(), downloadDTO.getVerison(), downloadDTO.getVerisonCode(), downloadDTO.getSoftId(), mContext, this);
                boolean isPauseFile = downloadDAO.isPauseFile(urlStr);
                if (isPauseFile) {
                    downloader.getmDownloaderInfo().setState(Downloader.PAUSE);
                }
                // Paused tasks always go to the waiting map. Other tasks fill free slots in map
                // iteration order, and the overflow waits.
                if (mDownloaderMap.size() < DEFAULT_DOWNLOADER_COUNT && !isPauseFile) {
                    mDownloaderMap.put(urlStr, downloader);
                } else {
                    mWaitingMap.put(urlStr, downloader);
                }
                // Each task is initialised on its own thread, not under start_lock. Tasks are not
                // started here; that happens through startTask or oneKeyStartAllTask.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloader.initDownloader();
                    }
                }).start();

            }
        }
        // Always returns true. A DAO failure would surface as an exception instead.
        return true;
    }

    /**
     * Running tasks come first in the list, then waiting ones. An exception partway is logged and
     * the partial list is returned.
     */
    public List<DownloaderInfo> getDownloadTaskListInfo() {
        synchronized (dm_lock) {
            List<DownloaderInfo> dwnloaders = new ArrayList<DownloaderInfo>();
            try {
                for (Downloader der : mDownloaderMap.values()) {
                    if (!der.getmDownloaderInfo().getSoftId().startsWith("MS-")) {
                        dwnloaders.add(der.getmDownloaderInfo());
                    }
                }
                for (Downloader der : mWaitingMap.values()) {
                    if (!der.getmDownloaderInfo().getSoftId().startsWith("MS-")) {
                        dwnloaders.add(der.getmDownloaderInfo());
                    }
                }
            } catch (Exception exception) {
                Log.e(TAG, "error :" + exception);
            }

            return dwnloaders;
        }
    }

    public List<DownloaderInfo> getDownloadingTaskListInfo() {
        synchronized (dm_lock) {
            List<DownloaderInfo> dwnloaders = new ArrayList<DownloaderInfo>();
            try {
                for (Downloader der : mDownloaderMap.values()) {
                    if (!der.getmDownloaderInfo().getSoftId().startsWith("MS-")) {
                        dwnloaders.add(der.getmDownloaderInfo());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "error2:" + e);
            }

            return dwnloaders;
        }
    }

    /**
     * Unlike the two list methods above, this one has no try block, so an exception from a task
     * reaches the caller.
     */
    public List<DownloaderInfo> getWaitTaskListInfo() {
        synchronized (dm_lock) {
            List<DownloaderInfo> dwnloaders = new ArrayList<DownloaderInfo>();

            for (Downloader der : mWaitingMap.values()) {
                if (!der.getmDownloaderInfo().getSoftId().startsWith("MS-")) {
                    dwnloaders.add(der.getmDownloaderInfo());
                }
            }
            return dwnloaders;
        }
    }

    /**
     * 功能：根据urlStr 获取进度
     */
    public int getProgressByTask(String urlstr) {
        // The running map is checked first. -1 means neither map holds the URL.
        int result = -1;
        Downloader downloader = mDownloaderMap.get(urlstr);
        if (downloader != null) {
            result = downloader.getProgress();
        } else {
            downloader = mWaitingMap.get(urlstr);
            if (downloader != null) {
                result = downloader.getProgress();
            }
        }
        return result;
    }

    /**
     * 功能：根据url 查询下载状态
     */
    public int getDownloaderState(String urlstr) {
        // Returns -1 when the URL is in neither map, and the downloader's own state code
        // otherwise.
        int result = -1;
        Downloader downloader = mDownloaderMap.get(urlstr);
        if (downloader != null) {
            result = downloader.getDownloadState();
        } else {
            downloader = mWaitingMap.get(urlstr);
            if (downloader != null) {
                result = downloader.getDownloadState();
            }
        }
        return result;
    }

    /**
     * 功能：设置url下载状态
     */
    public int setDownloaderState(String url, int state) {
        // Only tasks in the waiting map are changed. For a running or unknown URL this returns -1
        // and changes nothing.
        int ret = -1;
        Downloader dr = mWaitingMap.get(url);
        if (dr != null) {
            dr.setDownLoadState(state);
            ret = state;
        }

        return ret;
    }

    /**
     * 功能:删除所有下载任务
     */
    public boolean removeAllTask() {
        synchronized (dm_lock) {
            // Tasks whose soft id starts with MS- are not stopped, but the clear calls still drop
            // them from both maps.
            for (Downloader downloader : mDownloaderMap.values()) {
                if (!downloader.getmDownloaderInfo().getSoftId().startsWith("MS-")) {
                    downloader.stop();
                }
            }
            mDownloaderMap.clear();
            for (Downloader downloader : mWaitingMap.values()) {
                if (!downloader.getmDownloaderInfo().getSoftId().startsWith("MS-")) {
                    downloader.stop();
                }
            }
            mWaitingMap.clear();
            return true;
        }
    }

    /**
     * 功能：添加新任务
     */
    public boolean addDownloadTask(String urlstr, final String fileName, final String packageNames, final String iconUrl,
                                   final long fileSize, final String verison, final int versionCode, final String softId) {
        synchronized (dm_lock) {
            // The new Downloader is built before the duplicate check, so a repeated URL always
            // gets a fresh instance.
            final Downloader downloader = new Downloader(urlstr, DOWNLOAD_PATH, fileName, packageNames, iconUrl, DEFAULT_THREAD_COUNT
                    , fileSize, verison, versionCode, softId, this.mContext, this);

            // If the URL is already present, the old downloader is interrupted and dropped from its
            // map, and the new one takes its place, resuming from the stored parts.
            Downloader old = mDownloaderMap.containsKey(urlstr) ? mDownloaderMap.remove(urlstr) : mWaitingMap.remove(urlstr);
            if (old != null) {
                old.interrupt();
            }
            // Worked example: cap 3 and three running tasks, one of them this URL. Removing the
            // old instance frees a slot, so the new one goes to the running map rather than the
            // waiting map.
            if (mDownloaderMap.size() < DEFAULT_DOWNLOADER_COUNT) {
                mDownloaderMap.put(urlstr, downloader);
            } else {
                mWaitingMap.put(urlstr, downloader);
            }
            // Initialisation runs on a background thread under start_lock, so it waits while
            // startTask is in progress. No download is started here.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (start_lock) {
                        downloader.initDownloader();
                    }
                }
            }).start();
        }
        // Always returns true, even when an existing task for the URL was replaced.
        return true;

    }

    /**
     * Only the URL is used. The remaining parameters are not read by this method.
     */
    public void startTask(String urlstr, final String fileName, final String packageNames, final String iconUrl,
                          final long fileSize, final String verison, final int versionCode, final String softId) {
        synchronized (start_lock) {
            // The maps are changed under dm_lock, as everywhere else in this class.
            synchronized (dm_lock) {


                // If every slot is taken and the URL is not already running, the call does
                // nothing. A URL present in neither map also does nothing.
                if (mDownloaderMap.size() < DEFAULT_DOWNLOADER_COUNT || mDownloaderMap.containsKey(urlstr)) {
                    try {

                        if (mDownloaderMap.get(urlstr) != null) {
                            mDownloaderMap.get(urlstr).download();
                            // If the first start does not take, this waits one second and tries again,
                            // then re-initialises and starts a third time. The caller is blocked for
                            // that second while start_lock is held; dm_lock is let go while it waits.
                            if (mDownloaderMap.get(urlstr)!=null&&!mDownloaderMap.get(urlstr).isStartOK()){
                                try {
                                    // wait requires holding dm_lock's monitor, which the enclosing
                                    // synchronized block provides. The timeout keeps this to at
                                    // most about one second unless the lock is notified.
                                    dm_lock.wait(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                mDownloaderMap.get(urlstr).download();
                                if (!mDownloaderMap.get(urlstr).isStartOK()){
                                    mDownloaderMap.get(urlstr).initDownloader();
                                    mDownloaderMap.get(urlstr).download();
                                }
                            }
                        } else {
                            // A waiting task gets a slot only under the size check above. It is
                            // re-initialised before it moves, and is started unless it reports
                            // that it is already downloading.
                            final Downloader downloadTask = mWaitingMap.get(urlstr);
                            if (downloadTask != null) {
                                downloadTask.initDownloader();
                                mDownloaderMap.put(urlstr, downloadTask);
                                mWaitingMap.remove(urlstr);
                                if (downloadTask != null && !downloadTask.isdownloading()) {
                                    downloadTask.download();
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Exceptions from any of the downloader calls above are caught here and
                        // logged, and the call returns normally.
                        Log.e(TAG, "error 3:" + e);
                    }

                }
            }
        }
    }

    /**
     * 功能：暂停所有任务
     */
    public void pauseAllTask() {
        // Running tasks are paused and moved to the waiting map. goOnATask is not called, so no
        // slot is refilled afterwards.
        synchronized (dm_lock) {
            for (Downloader doer : mDownloaderMap.values()) {
                if (!doer.getmDownloaderInfo().getSoftId().startsWith("MS-")) {
                    doer.pause();
                    this.mWaitingMap.put(doer.getmDownloaderInfo().getUrlstr(), doer);
                }

            }
            // Tasks whose soft id starts with MS- were not moved, so this clear drops them from
            // the manager.
            this.mDownloaderMap.clear();
        }
    }

    /**
     * 功能：中断所有任务
     */
    public void interruptAllTask() {
        // Same flow as pauseAllTask, with interrupt in place of pause, and tasks whose soft id
        // starts with MS- are dropped in the same way.
        synchronized (dm_lock) {
            for (Downloader doer : mDownloaderMap.values()) {
                if (!doer.getmDownloaderInfo().getSoftId().startsWith("MS-")) {
                    doer.interrupt();
                    this.mWaitingMap.put(doer.getmDownloaderInfo().getUrlstr(), doer);
                }

            }
            this.mDownloaderMap.clear();
        }
    }

    /**
     * 功能：停止所有任务
     */
    public void stopAllTask() {
        // Waiting tasks are stopped before running ones. Both maps end empty, including tasks
        // whose soft id starts with MS-, which are dropped without being stopped.
        synchronized (dm_lock) {
            for (Downloader doer : mWaitingMap.values()) {
                if (!doer.getmDownloaderInfo().getSoftId().startsWith("MS-")) {
                    doer.stop();
                }
            }
            this.mWaitingMap.clear();
            for (Downloader doer : mDownloaderMap.values()) {
                if (!doer.getmDownloaderInfo().getSoftId().startsWith("MS-")) {
                    doer.stop();
                }
            }
            this.mDownloaderMap.clear();
        }
    }

    public void pauseDownloader(String urlSrt) {
        synchronized (dm_lock) {
            // A task that is already waiting is paused where it stays, and the method returns
            // early, so goOnATask is skipped.
            if (mWaitingMap.get(urlSrt) != null) {
                mWaitingMap.get(urlSrt).pause();
                return;
            }
            Downloader downloadTask = mDownloaderMap.get(urlSrt);
            if (downloadTask != null) {
                downloadTask.pause();
            }
            // A running task is paused and moved to the waiting map. goOnATask then runs outside
            // the lock to hand the freed slot to another waiting task.
            mDownloaderMap.remove(urlSrt);
            if (downloadTask != null) {
                mWaitingMap.put(urlSrt, downloadTask);
            }
        }
        goOnATask();

    }

    /**
     * Same flow as pauseDownloader, with interrupt in place of pause.
     */
    public void interruptDownloader(String urlSrt) {
        synchronized (dm_lock) {
            if (mWaitingMap.get(urlSrt) != null) {
                mWaitingMap.get(urlSrt).interrupt();
                return;
            }
            Downloader downloadTask = mDownloaderMap.get(urlSrt);
            if (downloadTask != null) {
                downloadTask.interrupt();
            }
            mDownloaderMap.remove(urlSrt);
            if (downloadTask != null) {
                mWaitingMap.put(urlSrt, downloadTask);
            }
        }
        goOnATask();
    }


    /**
     * Unlike pause and interrupt, stopping removes the task from either map entirely. A stopped
     * running task frees its slot for goOnATask.
     */
    public void stopDownloader(String urlSrt) {
        synchronized (dm_lock) {
            Downloader tmpDer = mWaitingMap.get(urlSrt);
            if (tmpDer != null) {
                tmpDer.stop();
                mWaitingMap.remove(urlSrt);
                return;
            }
            tmpDer = mDownloaderMap.get(urlSrt);
            if (tmpDer != null) {
                tmpDer.stop();
            }
            mDownloaderMap.remove(urlSrt);
        }
        goOnATask();
    }

    @Override
    public void callbackWhenDownloadTaskDone(String urlstr, String packageNames, String savePath, String softId, String fileName, String iconUrl) {
        // Removing the task frees its slot before the outer callback runs. goOnATask then promotes
        // a waiting task.
        synchronized (dm_lock) {
            mDownloaderMap.remove(urlstr);
        }
        // dm_lock is released before the outer callback runs, so that callback can call back into
        // this manager.
        mCallBack.callbackWhenDownloadTaskDone(urlstr, packageNames, savePath, softId, fileName, iconUrl);
        goOnATask();
        Log.i(TAG, "download success:" + urlstr + " pn:" + packageNames);

    }

    /**
     * Completed tasks are read from the DAO, not from the maps, which hold only unfinished tasks.
     */
    public List<DownloaderInfo> getDownloadCompleteList() {
        FileDownloadDAO downloadDAO = FileDownloadDAO.getInstance(mContext);
        return downloadDAO.getAllComplieteTask();


    }

    @Override
    public void callbackWhenDownloadTaskError(String urlstr, String packageNames, String savePath, String softId, String fileName, String iconUrl) {
        // Handled the same way as a finished task: the slot is freed, the outer callback is told,
        // and a waiting task is promoted.
        synchronized (dm_lock) {
            mDownloaderMap.remove(urlstr);
        }
        mCallBack.callbackWhenDownloadTaskError(urlstr, packageNames, savePath, softId, fileName, iconUrl);
        goOnATask();
        Log.i(TAG, "download error:" + urlstr + " pn:" + packageNames);
    }

}
