/*
 * Downloads one queued file over HTTP with byte-range resume, writes it into the queue's save path
 * and stores the state and progress through dbSer. run registers the thread in the shared
 * Service_DownLoad.mapThread, keyed by app id, and then calls download. download sends progress,
 * completion, 404 and pause messages to the shared Service_DownLoad.DownLoadHandle when one is
 * set, and posts status-bar notifications. After an error or an unexpected status it sleeps five
 * seconds and calls itself again. Cancelled ends the read loop through the finished flag, and the
 * finally block then releases the client and deregisters the thread.
 */
package com.wj.factory;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.wj.db.DBMana;
import com.wj.db.Queue;
import com.wj.market.Manage_DownLoad_New;
import com.wj.market.R;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class DownLoadThread extends Thread {

	String url = null;
	HttpURLConnection http = null;
	InputStream inputStream = null;
	RandomAccessFile outputStream = null;
	/**
	 * This client is shut down once the download is finished, so the thread cannot start another
	 * transfer after that.
	 */
	private HttpClient httpClient;

	// 是否重连
	private boolean repeate = false;
	/**
	 * Read only after download returns, where it triggers message 122; it does not break the read
	 * loop.
	 */
	private boolean pause = false;

	// 下载是否结束
	private boolean finished = false;
	private CTools m_tool = new CTools();
	private DBMana dbSer;
	private Queue m_que = new Queue();
	private Handler m_handle;
	private Context m_context;
	private NotificationManager m_NotificationManager;
	private int m_id;

	public DownLoadThread(Queue que, HttpClient httpCli, DBMana dbService,
			Handler handle, Context context,
			NotificationManager notificationmanager) {
		m_que = que;
		httpClient = httpCli;
		dbSer = dbService;
		m_handle = handle;
		m_context = context;
		m_NotificationManager = notificationmanager;
	}

	public void setHandle(Handler handle) {
		m_handle = handle;
	}

	/**
	 * Only logs; it stops no transfer and leaves mapThread alone, while Cancelled is what ends the
	 * loop.
	 */
	public void destroy() {
		Log.d("debug", "destroy");

	}

	public void run() {
		// Registering before download means the "tasks downloading" count in the notification
		// already includes this task.
		Service_DownLoad.mapThread.put(m_que.getAppId(), this);
		download();
	}

	private void shutdownHttpClient() {
		httpClient.getConnectionManager().shutdown();
	}

	private void download() {
		try {

			// repeate stays true when download is re-entered for a retry, so the start
			// notification is posted only on the first attempt.
			if (Service_DownLoad.mapThread != null && repeate == false) {
				Intent intentdl = new Intent(m_context,
						Manage_DownLoad_New.class);
				PendingIntent m_PendingIntentstart = PendingIntent
						.getActivity(m_context, 0, intentdl, 0);
				Notification m_Notificationstart = new Notification();
				m_Notificationstart.icon = R.drawable.icon;
				m_Notificationstart.tickerText = Service_DownLoad.mapThread
						.size() + "个任务正在下载";
				m_Notificationstart = new Notification.Builder(m_context).setSmallIcon(m_Notificationstart.icon).setTicker(m_Notificationstart.tickerText).setContentTitle("我机下载任务")
						.setContentText(Service_DownLoad.mapThread.size() + "个任务正在下载")
						.setContentIntent(m_PendingIntentstart).build();
				m_Notificationstart.flags |= Notification.FLAG_AUTO_CANCEL;
				// All tasks share notification id 888, which the finally block refreshes or
				// cancels as tasks end.
				m_NotificationManager.notify(888, m_Notificationstart);
			}
			// A known length that equals the stored downloaded size means the file is complete, so
			// no request is made; for example a length of 5000 with 5000 downloaded sets state 1
			// and finishes at once.
			if (m_que.getFileLength() != 0
					&& m_que.getFileLength() == m_que.getDownSize()) {
				m_que.setState(1);
				dbSer.updateState(m_que);
				Log.d("dl", "Length = dsize" + m_que.getFileLength());
				finished = true;
			}
			if (!finished) {
				url = m_que.getUrl();
				// 获取下载链接
				HttpGet httpGet = new HttpGet(url);
				String path = m_que.getSavePath();
				Log.d("debug", "url:" + url + "path: " + path);
				String name = m_que.getName();
				long startPosition = m_que.getDownSize();
				// 设置断点续传
				httpGet.addHeader("Range", "bytes=" + startPosition + "-");
				// repeate is true only while execute runs, so an exception thrown there leaves it
				// set and leads to a retry.
				repeate = true;
				HttpResponse response = httpClient.execute(httpGet);
				repeate = false;
				int statusCode = response.getStatusLine().getStatusCode();
				// Only a 206 reply resumes; a 200 reply carries the whole file from byte 0.
				if (statusCode != 206) {
					startPosition = 0;
				}
				long length = response.getEntity().getContentLength();
				// The body length plus the offset gives the whole file size; a 206 reply with 3000
				// bytes at offset 2048 gives 5048, and a 200 reply keeps just the body length
				// because the offset was reset to 0.
				length += startPosition;
				m_que.setFileLength(length);
				dbSer.update(m_que);

				Log.d("debug", "statusCode:" + statusCode + " " + "Length:"
						+ m_que.getFileLength());
				// HTTP状态码为206表示断点续传支持
				if (statusCode == 206 || statusCode == 200) {
					// 从HTTP响应中获取输入流
					InputStream inputStream = response.getEntity().getContent();
					String Dir = new File(path).getParent();
					File tmpFile = new File(Dir);
					if (!tmpFile.exists()) {
						// mkdir creates only the last directory level, so the grandparent must
						// already exist.
						tmpFile.mkdir();
					}
					// 以rw参数指定相对随机访问文件
					RandomAccessFile outputStream = new RandomAccessFile(path,
							"rw");
					// The seek makes resumed bytes land after the existing data, and after a 200
					// reply it overwrites from the start.
					outputStream.seek(startPosition);
					byte[] buf = new byte[1024 * 100];
					int count;
					long count_length = startPosition;
					// The loop stops at end of stream or as soon as Cancelled has set finished.
					while ((count = inputStream.read(buf, 0, buf.length)) > 0
							&& finished != true) {
						outputStream.write(buf, 0, count);
						count_length += count;
						// Reaching the total marks state 1, sends message 101 with the total size
						// and notifies under the app id as notification id, so the app id must
						// parse as an int; the notification opens the file as a package install.
						if (count_length >= length) {
							Log.d("debug", "ok");
							m_que.setState(1);
							dbSer.update(m_que);
							if (Service_DownLoad.DownLoadHandle != null) {
								Message msg = new Message();
								msg.what = 101;
								msg.getData().putString("appname", m_que.getName());
								msg.getData().putString("appid", m_que.getAppId());
								msg.getData().putLong("dlsize", length);
								Service_DownLoad.DownLoadHandle.sendMessage(msg);
							}
							File file = new File(m_que.getSavePath());
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setAction(android.content.Intent.ACTION_VIEW);
							String type = "application/vnd.android.package-archive";
							intent.setDataAndType(Uri.fromFile(file), type);
							PendingIntent m_PendingIntent = PendingIntent
									.getActivity(m_context, 0, intent, 0);
							Notification m_Notification = new Notification();
							m_Notification.icon = R.drawable.icon;
							m_Notification.tickerText = m_que.getName()
									+ " 下载完成";
							m_Notification = new Notification.Builder(m_context).setSmallIcon(m_Notification.icon).setTicker(m_Notification.tickerText)
									.setContentTitle(m_que.getName() + " 下载完成").setContentText("下载完成   点击安装")
									.setContentIntent(m_PendingIntent).build();
							m_Notification.flags |= Notification.FLAG_AUTO_CANCEL;
							m_NotificationManager.notify(Integer.parseInt(m_que.getAppId()), m_Notification);

						} else {
							// The percentage is count_length * 100 / length, so 2524 of 5048 gives
							// 50; a zero length reports 0 instead of dividing.
							m_que.setDownSize(count_length);
							if (Service_DownLoad.DownLoadHandle != null) {
								Message msg = new Message();
								msg.what = 100;
								if (length != 0)
									msg.getData().putInt("dlpro",(int) (count_length * 100 / length));
								else
									msg.getData().putInt("dlpro", 0);
								msg.getData().putString("dlsize",m_tool.getStrSize(count_length) + "/"+ m_tool.getStrSize(length));
								msg.getData().putString("appname", m_que.getName());
								msg.getData().putString("appid", m_que.getAppId());
								Service_DownLoad.DownLoadHandle.sendMessage(msg);
							}
						}
						// Saving the size after every chunk keeps the resume offset current if the
						// transfer drops.
						dbSer.updateDsize(m_que);
						// The 50 ms pause per 100 KB chunk limits how fast the loop runs and how
						// many messages it sends.
						Thread.sleep(50);
					}
					// 读取结束或被取消
					outputStream.close();
					// Any exit from the loop, whether end of stream or cancel, counts as finished
					// so that the finally block cleans up.
					finished = true;
					repeate = false;
				} else if (statusCode == 404) {
					Log.d("dl_thread", "err: 404");
					// State 2 and message 102 record the missing file, and no retry follows.
					m_que.setState(2);
					dbSer.update(m_que);
					if (Service_DownLoad.DownLoadHandle != null) {
						Message msg = new Message();
						msg.what = 102;
						msg.getData().putString("appname", m_que.getName());
						msg.getData().putString("appid", m_que.getAppId());
						Service_DownLoad.DownLoadHandle.sendMessage(msg);
					}
					finished = true;
				} else {
					// Any other status is retried after the five-second wait below.
					repeate = true;
				}
				// Aborting the request frees its connection before a retry or shutdown.
				httpGet.abort();
			}

		} catch (Exception e) {
			Log.d("dl_thread", "err: " + e.toString());
			// Every failure, including I/O errors in the read loop, is retried.
			repeate = true;
		} finally {

			// Cleanup runs only once the task is over, so a retry keeps the client, the map entry
			// and the notification.
			if (finished) {
				shutdownHttpClient();
				Log.d("thread", "over");
				if (Service_DownLoad.mapThread.get(m_que.getAppId()) != null) {
					Service_DownLoad.mapThread.remove(m_que.getAppId());
				}
				if (Service_DownLoad.mapThread.size() == 0) {
					m_NotificationManager.cancel(888);
				} else {
					Intent intentdl = new Intent(m_context,
							Manage_DownLoad_New.class);
					PendingIntent m_PendingIntentstart = PendingIntent
							.getActivity(m_context, 0, intentdl, 0);
					Notification m_Notificationstart = new Notification();
					m_Notificationstart.icon = R.drawable.icon;
					m_Notificationstart.tickerText = "还有" + Service_DownLoad.mapThread.size() + "个任务正在下载";
					m_Notificationstart = new Notification.Builder(m_context).setSmallIcon(m_Notificationstart.icon).setTicker(m_Notificationstart.tickerText).setContentTitle("我机下载任务").setContentText("还有"
							+ Service_DownLoad.mapThread.size() + "个任务正在下载")
							.setContentIntent(m_PendingIntentstart).build();

					m_Notificationstart.flags |= Notification.FLAG_AUTO_CANCEL;
					m_NotificationManager.notify(888, m_Notificationstart);
				}

			}
		}
		// The retry runs on the same thread after finally and resumes from the stored downloaded
		// size.
		if (repeate && !finished) {

			try {
				Thread.sleep(5000);
				Log.d("dl_thread", "err: 重连" + m_que.getName());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			download();
		}
		if (pause) {
			if (Service_DownLoad.DownLoadHandle != null) {
				Message msg = new Message();
				msg.what = 122;
				msg.getData().putString("appname", m_que.getName());
				msg.getData().putString("appid", m_que.getAppId());
				Service_DownLoad.DownLoadHandle.sendMessage(msg);
			}
		}

	}

	public boolean isFinish() {
		return finished;
	}

	/**
	 * Runs download on whichever thread executes it, without the mapThread registration that run
	 * performs.
	 */
	class splashhandler implements Runnable {

		public void run() {
			download();
		}
	}

	/**
	 * The read loop sees the flag at its next chunk, and the finally block then shuts down the
	 * client and removes the map entry.
	 */
	public void Cancelled() {
		finished = true;
		Log.d("debug", "onCancelled");
	}

	public void pause() {
		pause = true;
		Log.d("debug", "onCancelled");
	}
}
