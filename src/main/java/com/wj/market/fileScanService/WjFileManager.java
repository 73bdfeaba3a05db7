/*
 * Finds photos, videos, music and documents by walking external storage and matching file
 * extensions, and keeps the latest result of each kind in a singleton. Each Scan* method walks
 * storage again, replaces the stored result and returns a copy of it. getAll* return a copy too,
 * or null before the first scan of that kind. removeFile deletes a file and drops it from the
 * stored result. openFile builds a view Intent whose MIME type comes from the same extension
 * tables. The public instance methods are synchronized, so a scan blocks readers until it ends.
 */
package com.wj.market.fileScanService;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.text.format.Formatter;

import com.wj.market.MarketApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 扫描SD卡上的照片、视频、音乐和文档，保存最近一次的扫描结果。
 * getAll* 在未扫描过时返回 null；返回的是结果的副本。所有方法同步，可多线程同时调用。
 */
public class WjFileManager {
	/**
	 * Type codes accepted by removeFile.
	 */
	private static final int TYPE_PHOTO = 1, TYPE_MUSIC = 2, TYPE_VIDEO = 3, TYPE_FILE = 4;

	/**
	 * The extensions are lower case; extension() lowercases names before the lookup, so "IMG.JPG"
	 * matches "jpg".
	 */
	private static final String[] PHOTO_EXT = { "jpg", "jpeg", "png", "gif", "bmp" };
	private static final String[] VIDEO_EXT = { "mp4", "3gp", "avi", "mkv", "wmv", "flv", "mov", "rmvb" };
	private static final String[] MUSIC_EXT = { "mp3", "wav", "amr", "ogg", "aac", "m4a", "wma", "flac", "mid" };
	private static final String[] FILE_EXT = { "xml", "txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf" };
	/** 文档的 MIME 类型，与 FILE_EXT 一一对应 */
	private static final String[] FILE_MIME = { "text/xml", "text/plain", "application/msword",
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
			"application/pdf" };

	/**
	 * Created lazily by getInstance.
	 */
	private static WjFileManager instance;

	private ArrayList<PhotoInfo> photos;
	private ArrayList<VideoInfo> videos;
	/**
	 * Music results reuse VideoInfo and are filled by the same scanMedia path as videos.
	 */
	private ArrayList<VideoInfo> musics;
	/**
	 * Keyed by absolute path, so removeFile can drop a document by its path.
	 */
	private HashMap<String, FileInfo> files;

	public static synchronized WjFileManager getInstance() {
		if (instance == null) {
			instance = new WjFileManager();
		}
		return instance;
	}

	public synchronized ArrayList<PhotoInfo> getAllMyPhoto() {
		// The list is copied, so callers can add or remove entries without touching the stored
		// result; the info objects themselves are shared.
		return photos == null ? null : new ArrayList<PhotoInfo>(photos);
	}

	public synchronized ArrayList<VideoInfo> getAllMyVideo() {
		return videos == null ? null : new ArrayList<VideoInfo>(videos);
	}

	public synchronized ArrayList<VideoInfo> getAllMyMusic() {
		return musics == null ? null : new ArrayList<VideoInfo>(musics);
	}

	public synchronized HashMap<String, FileInfo> getAllMyFile() {
		return files == null ? null : new HashMap<String, FileInfo>(files);
	}

	public synchronized ArrayList<PhotoInfo> ScanMyPhoto() {
		ArrayList<PhotoInfo> list = new ArrayList<PhotoInfo>();
		for (File f : scan(PHOTO_EXT)) {
			PhotoInfo info = new PhotoInfo();
			info.fileName = f.getName();
			info.filePath = f.getAbsolutePath();
			info.time = formatTime(f.lastModified());
			info.fileSize = f.length();
			list.add(info);
		}
		// Stored only after the whole walk is done.
		photos = list;
		return getAllMyPhoto();
	}

	public synchronized ArrayList<VideoInfo> ScanMyVideo() {
		videos = scanMedia(VIDEO_EXT, "video/");
		return getAllMyVideo();
	}

	public synchronized ArrayList<VideoInfo> ScanMyMusic() {
		musics = scanMedia(MUSIC_EXT, "audio/");
		return getAllMyMusic();
	}

	public synchronized HashMap<String, FileInfo> ScanMyFile() {
		HashMap<String, FileInfo> map = new HashMap<String, FileInfo>();
		for (File f : scan(FILE_EXT)) {
			FileInfo info = new FileInfo();
			info.fileName = f.getName();
			info.filePath = f.getAbsolutePath();
			info.fileSize = Formatter.formatFileSize(MarketApplication.getMarketApplicationContext(), f.length());
			info.fileTime = formatTime(f.lastModified());
			// doc/docx -> DOC, xls/xlsx -> XLS, ppt/pptx -> PPT
			info.fileType = FileInfo.FileType.valueOf(extension(f.getName()).substring(0, 3).toUpperCase(Locale.US));
			map.put(info.filePath, info);
		}
		files = map;
		return getAllMyFile();
	}

	/**
	 * 删除一个文件并从结果中移除。type: 1 照片, 2 音乐, 3 视频, 4 文档
	 */
	public synchronized void removeFile(int type, String path) {
		// The entry is dropped from the stored results whatever File.delete returns.
		new File(path).delete();
		// Types 1, 2 and 3 pick the photo, music or video list. Any other type leaves list null,
		// and type 4 falls through to the document map.
		List<?> list = type == TYPE_PHOTO ? photos : type == TYPE_MUSIC ? musics : type == TYPE_VIDEO ? videos : null;
		if (list != null) {
			for (Iterator<?> it = list.iterator(); it.hasNext();) {
				Object o = it.next();
				// Every list other than photos holds VideoInfo, which is why a non-PhotoInfo entry
				// is cast to it.
				if (path.equals(o instanceof PhotoInfo ? ((PhotoInfo) o).filePath : ((VideoInfo) o).filePath)) {
					it.remove();
				}
			}
		} else if (type == TYPE_FILE && files != null) {
			files.remove(path);
		}
	}

	/**
	 * 按扩展名选择 MIME 类型，返回打开该文件的 ACTION_VIEW Intent
	 */
	public static Intent openFile(String path) {
		String ext = extension(path);
		String mime = "*/*";
		if (indexOf(PHOTO_EXT, ext) >= 0) {
			mime = "image/*";
		} else if (indexOf(VIDEO_EXT, ext) >= 0) {
			mime = "video/*";
		} else if (indexOf(MUSIC_EXT, ext) >= 0) {
			mime = "audio/*";
		} else if (indexOf(FILE_EXT, ext) >= 0) {
			mime = FILE_MIME[indexOf(FILE_EXT, ext)];
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), mime);
		return intent;
	}

	private ArrayList<VideoInfo> scanMedia(String[] exts, String mimePrefix) {
		ArrayList<VideoInfo> list = new ArrayList<VideoInfo>();
		for (File f : scan(exts)) {
			VideoInfo info = new VideoInfo();
			info.fileName = f.getName();
			info.filePath = f.getAbsolutePath();
			info.fileSize = f.length();
			// Scanning "song.mp3" with prefix "audio/" gives mimeType audio/mp3 and videoName
			// "song".
			info.mimeType = mimePrefix + extension(f.getName());
			// scan returns only names whose extension appears in a table, so each name has a dot
			// and lastIndexOf is never -1.
			info.videoName = f.getName().substring(0, f.getName().lastIndexOf('.'));
			info.timeLong = duration(info.filePath);
			list.add(info);
		}
		return list;
	}

	/** 媒体时长(毫秒)，读不出时为 0 */
	private static long duration(String path) {
		// Any failure, including a non-numeric duration, returns 0. release runs in every case,
		// and its own failure is ignored.
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(path);
			String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return d == null ? 0 : Long.parseLong(d);
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				mmr.release();
			} catch (Exception e) {
			}
		}
	}

	/** 遍历SD卡(跳过隐藏目录；未挂载时 listFiles 为 null，结果为空)，返回扩展名在 exts 中的文件 */
	private static List<File> scan(String[] exts) {
		List<File> out = new ArrayList<File>();
		walk(Environment.getExternalStorageDirectory(), exts, out);
		return out;
	}

	private static void walk(File dir, String[] exts, List<File> out) {
		// listFiles returns null for a non-directory or unreadable path, which ends that branch of
		// the walk.
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File f : children) {
			// Hidden entries are skipped whether they are files or directories, and so is
			// everything beneath a hidden directory.
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				walk(f, exts, out);
			} else if (indexOf(exts, extension(f.getName())) >= 0) {
				out.add(f);
			}
		}
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		// "a.b.Mp3" gives "mp3"; a name without a dot gives "", which matches no table.
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
	}

	private static int indexOf(String[] arr, String s) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].equals(s)) {
				return i;
			}
		}
		return -1;
	}

	private static String formatTime(long time) {
		return DateFormat.format("yyyy-MM-dd kk:mm", time).toString();
	}
}
