/*
 * Reads and writes the three download tables through one DBHelper, turning cursor rows into
 * FileDownloadDTO or DownloaderInfo objects. In download_info, a download is a set of rows that
 * share a url, with one row per thread_id, so lookups, progress and deletes all work per url.
 * Finished downloads go into end_download_info and paused ones into pause_download_info, again
 * keyed by url. Each data method runs inside synchronized(this), so calls on one instance are
 * serialized. Where a query can match several rows but one object is returned, the fields from the
 * last row read are the ones kept.
 */
package com.wj.downloadservice.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.wj.downloadservice.DownloaderInfo;
import com.wj.downloadservice.entity.FileDownloadDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileDownloadDAO {

	private DBHelper dbHelper;
	private static final String TAG = "FileDownloadDAO";
	/**
	 * This is filled on the first getInstance call, so the Context passed then is the one the
	 * helper keeps. A plain constructor call still yields a separate instance with its own helper
	 * and lock.
	 */
	private static FileDownloadDAO instance = null;
	
	public static FileDownloadDAO getInstance(Context context){
		if(instance == null){
			instance = new FileDownloadDAO(context);
		}
		return instance;
	}
	
	public FileDownloadDAO(Context context) {
		dbHelper = new DBHelper(context);
	}

	/** 获取所有任务 **/
	public HashMap<String, ArrayList<FileDownloadDTO>> getAllTasks() {
		synchronized (this) {
			HashMap<String, ArrayList<FileDownloadDTO>> tasks = new HashMap<String, ArrayList<FileDownloadDTO>>();
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select thread_id,start_pos,end_pos,compelete_size,total_size,"
					+ "file_version,file_version_code,url,file_name,package_name,icon_url,soft_id from download_info";
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				FileDownloadDTO dto = new FileDownloadDTO(cursor.getInt(0),
						cursor.getLong(1), cursor.getLong(2),
						cursor.getLong(3), cursor.getLong(4), cursor.getString(5), cursor.getInt(6),
						cursor.getString(7),cursor.getString(8),cursor.getString(9), cursor.getString(10), cursor.getString(11));

				// Rows are grouped by url (column 7), so each map value holds one DTO per thread
				// row of that download. An empty table returns an empty map.
				if(tasks.containsKey(cursor.getString(7))){
					tasks.get(cursor.getString(7)).add(dto);
				}else{
					ArrayList<FileDownloadDTO> list = new ArrayList<FileDownloadDTO>();
					list.add(dto);
					tasks.put(cursor.getString(7), list);
				}
			}
			cursor.close();
			return tasks;
		}
	}

	/** 是否有任务了 ***/

	public boolean hasNoTask(String urlstr) {
		synchronized (this) {
		// If the query throws, count stays 0 and the method reports that no task exists.
		int count = 0;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select count(*) from download_info where url=?";
			Cursor cursor = db.rawQuery(sql, new String[] { urlstr });
			cursor.moveToFirst();
			count = cursor.getInt(0);
			cursor.close();
		} catch (Exception e) {
			Log.e("FileDownloadDAO", "hasNoTaskError");
		}
		return count == 0;
		}
	}

	/** save task **/

	public void saveTask(List<FileDownloadDTO> dtos) {
		synchronized (this) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Each DTO is run as its own insert. If a later insert throws, the rows already
			// inserted stay in the table.
			for (FileDownloadDTO dto : dtos) {
				String sql = "insert into download_info(thread_id,start_pos, end_pos,"
						+ "compelete_size," + "total_size,file_version,file_version_code,url,file_name,package_name,icon_url,soft_id) values (?,?,?,?,?,?,?,?,?,?,?,?)";
				Object[] bindArgs = { dto.getThreadId(), dto.getStartPos(),
						dto.getEndPos(), dto.getCompeleteSize(),
						dto.getTotalSize(), dto.getVerison(),
						dto.getVerisonCode(), dto.getUrl(),
						dto.getFileName(), dto.getPackageName(), dto.getIconUrl(), dto.getSoftId() };
				db.execSQL(sql, bindArgs);
			}
		}
	}

	public List<FileDownloadDTO> getTask(String path) {
		synchronized (this) {
			List<FileDownloadDTO> list = new ArrayList<FileDownloadDTO>();
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select thread_id,start_pos,end_pos,compelete_size,total_size,file_version,file_version_code,url,file_name,package_name,icon_url,soft_id from download_info where url=?";
			Cursor cursor = db.rawQuery(sql, new String[] { path });
			while (cursor.moveToNext()) {
				FileDownloadDTO dto = new FileDownloadDTO(cursor.getInt(0),
						cursor.getLong(1), cursor.getLong(2),
						cursor.getLong(3), cursor.getLong(4), cursor.getString(5),
						cursor.getInt(6), cursor.getString(7)
						, cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11));
				list.add(dto);
			}
			cursor.close();
			return list;
		}
	}

	/** 获得任务进度 ***/

	public int getProgressByTask(String urlstr) {
		synchronized (this) {
		// The progress percent is the sum of all threads' completed sizes divided by total_size,
		// and total_size is taken from whichever row is read last. Example: rows with 300 and 200
		// completed and a total of 1000 give 500*100/1000 = 50.
		long progress = 0;
		long allsize = 0;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select compelete_size,total_size from download_info where url=?";
		Cursor cursor = db.rawQuery(sql, new String[] { urlstr });

		while (cursor.moveToNext()) {
			progress += cursor.getLong(0);
			allsize = cursor.getLong(1);
		}
		cursor.close();
		// No rows, or a total of 0, yields 0 rather than dividing by zero. The long division
		// truncates, so 999 of 1000 gives 99.
		if (allsize != 0) {
			progress = (progress * 100 / allsize);
		} else {
			progress = 0;
		}
		return (int) progress;

		}
	}

	/** updata task **/

	public void updataTask(int threaid, long pos, String path) {
		synchronized (this) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "update download_info set compelete_size=? where thread_id=? and url=?";
			// pos replaces the stored compelete_size rather than adding to it, so callers must
			// pass the thread's running total. If no row matches the thread and url, nothing
			// changes.
			Object[] bindArgs = { pos, threaid, path };
			db.execSQL(sql, bindArgs);
		}
	}

	/** delete task **/

	public void deleteTask(String path) {
		synchronized (this) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// This removes every thread row for the url, which ends the in-progress record for
			// that download.
			db.delete("download_info", "url=?", new String[] { path });
		}
	}
 
	/** 添加一个完成任务 **/
	public void addCompleteTask(DownloaderInfo info) {
		 
		synchronized (this) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "insert into end_download_info(icon_url,file_name, file_path,"
					+ "file_size,file_version,file_version_code,package_name,url,done_time,soft_id) values (?,?,?,?,?,?,?,?,?,?)";
			// The order of the bound values must match the column list above: the file path goes
			// to file_path and the urlstr goes to url.
			Object[] bindArgs = { info.getIconUrl(), info.getFileName(),
					info.getSaveFilePath(), info.getFileSize(),
					info.getVersion(), info.getVersionCode(),
					info.getPackageName(), info.getUrlstr(), info.getDoneTime(), info.getSoftId() };
			db.execSQL(sql, bindArgs);
		}
	}

	/** delete task **/

	public void deleteCompleteTask(String path) {
		synchronized (this) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("end_download_info", "url=?", new String[] { path });
		}
	}

	/** delete task **/

	public void deleteCompleteTaskByPackageName(String packageName) {
		synchronized (this) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("end_download_info", "package_name=?",
					new String[] { packageName });
		}
	}

	/** 根据packgename获取版本信息 **/

	public DownloaderInfo getVerisonByPackageName(String packgename) {
		synchronized (this) {

			// A new DownloaderInfo is returned even when nothing matches, and then its version
			// code keeps its default. If several completed rows share the package, the last one
			// read wins.
			DownloaderInfo di = new DownloaderInfo();
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select file_version_code from end_download_info where package_name=?";
			Cursor cursor = db.rawQuery(sql, new String[] { packgename });

			while (cursor.moveToNext()) {
				di.setVersionCode(cursor.getInt(0));
			}
			cursor.close();
			return di;
		}
	}

	/** 根据packgename获取指定文件包名的本地绝对路径 **/

	public DownloaderInfo getSavePathByPackageName(String packgename) {
		synchronized (this) {
			// As above, the last matching row's file_path is kept, and no match leaves the path
			// unset.
			DownloaderInfo di = new DownloaderInfo();
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select file_path from end_download_info where package_name=?";
			Cursor cursor = db.rawQuery(sql, new String[] { packgename });

			while (cursor.moveToNext()) {
				di.setSaveFilePath(cursor.getString(0));
			}
			cursor.close();
			return di;
		}
	}

	/** DownloaderInfo是否下载完成 **/

	public boolean isDownloadDone(String urlstr) {

		synchronized (this) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select file_path from end_download_info where url=?";
			Cursor cursor = db.rawQuery(sql, new String[] { urlstr });
			// moveToNext is true exactly when at least one completed row has this url.
			boolean flag = cursor.moveToNext();
			cursor.close();
			return flag;
		}
	}

	/** 根据url获取完成任务信息 **/
	public DownloaderInfo getCompleteTaskInfo(String urlstr) {
		synchronized (this) {
			DownloaderInfo info = new DownloaderInfo();
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select icon_url,file_name, file_path,file_size,file_version,file_version_code,package_name,url,done_time,soft_id"
					+ " from end_download_info where url=?";
			Cursor cursor = db.rawQuery(sql, new String[] { urlstr });

			// Every column is copied into the same object, so with duplicate url rows the last row
			// overwrites the earlier ones. No match returns an empty DownloaderInfo rather than
			// null.
			while (cursor.moveToNext()) {
				info.setIconUrl(cursor.getString(0));
				info.setFileName(cursor.getString(1));
				info.setSaveFilePath(cursor.getString(2));
				info.setFileSize(cursor.getLong(3));
				info.setVersion(cursor.getString(4));
				info.setVersionCode(cursor.getInt(5));
				info.setPackageName(cursor.getString(6));
				info.setUrlstr(cursor.getString(7));
				info.setDoneTime(cursor.getLong(8));
				info.setSoftId(cursor.getString(9));
			}

			cursor.close();
			return info;
		}
	}

	/** 获取完成任务列表 **/

	public List<DownloaderInfo> getAllComplieteTask() {
		synchronized (this) {
			List<DownloaderInfo> list = new ArrayList<DownloaderInfo>();
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select icon_url,file_name, file_path,file_size,file_version,file_version_code,package_name,url,done_time,soft_id"
					+ " from end_download_info order by done_time asc";
			Cursor cursor = db.rawQuery(sql, null);

			while (cursor.moveToNext()) {
				DownloaderInfo info = new DownloaderInfo();
				info.setIconUrl(cursor.getString(0));
				info.setFileName(cursor.getString(1));
				info.setSaveFilePath(cursor.getString(2));
				info.setFileSize(cursor.getLong(3));
				info.setVersion(cursor.getString(4));
				info.setVersionCode(cursor.getInt(5));
				info.setPackageName(cursor.getString(6));
				info.setUrlstr(cursor.getString(7));
				info.setDoneTime(cursor.getLong(8));
				info.setSoftId(cursor.getString(9));
				list.add(info);
			}

			cursor.close();
			return list;
		}
	}

	/** 添加暂停 ***/
	
	public void addPauseFile(String packageName, String urlstr, String unid) {
		synchronized (this) { 
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Nothing checks for an existing entry, so pausing the same url twice adds two rows.
			// removePauseFile deletes all of them by url.
			String sql = "insert into pause_download_info(package_name,url,soft_id) values (?,?,?)";
			Object[] bindArgs = { packageName, urlstr, unid };
			db.execSQL(sql, bindArgs);
		}
	}
	
	/** 是否是暂停文件 **/
	
	
	public boolean isPauseFile(String urlstr) {  
		synchronized (this) {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select soft_id from pause_download_info where url=?";
			Cursor cursor = db.rawQuery(sql, new String[] { urlstr });
			// This returns true if any pause row exists for the url, whatever its soft_id.
			boolean flag = cursor.moveToNext();
			cursor.close();
			return flag;
		}
	}
	/** 删除暂停文件 ***/
	
	public void removePauseFile(String urlstr) {
		synchronized (this) { 
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("pause_download_info", "url=?", new String[] { urlstr });
		}
	}
	
	public void closeDb() {
		// This closes the helper shared by every method of this instance, and it runs without the
		// instance lock.
		dbHelper.close();
	}
}
