/*
 * Runs the management tab hosted inside Main. It shows a badge with the number of apps that can be
 * updated, opens SubManaActivity for six categories, and sends typed feedback with an HTTP GET.
 * The shared field mUpdateableCount is written by delayed runnables, worker threads and
 * showUpdateableNum. Each writer then sends SHOW_UPDATEABLE_COUNT, so the handler redraws the
 * badge on the main thread and passes positive counts to GloubVariables.appMain.
 */
package com.wj.market.manage;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.baidu.mobstat.StatService;
import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.market.Main;
import com.wj.market.R;
import com.wj.market.util.GloubVariables;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class Main_Manage_Activity2 extends FragmentActivity implements View.OnClickListener {
	private AQuery aQuery;
	private static final int SHOW_UPDATEABLE_COUNT = 0x313;
	/**
	 * Count shown in the badge. It is written from worker threads and read in the handler, and a
	 * value of 0 or less hides the badge.
	 */
	private int mUpdateableCount = 0;

	/**
	 * The handler is built with the no-argument constructor while the activity is created on the
	 * main thread, so it binds to that looper and may touch views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case SHOW_UPDATEABLE_COUNT:
				// A count of 3, for example, sets the badge text to "3", makes it visible and
				// forwards 3 to Main. A count of 0 only hides the badge.
				if (mUpdateableCount > 0) {
					aQuery.id(R.id.manage_update_count).text(String.valueOf(mUpdateableCount));
					aQuery.id(R.id.manage_update_count).visibility(View.VISIBLE);
					// appMain may not be set yet, so forwarding is skipped rather than risking a
					// null call.
					if (GloubVariables.appMain != null)
						GloubVariables.appMain.showUpdateableNum(mUpdateableCount);
				} else {
					aQuery.id(R.id.manage_update_count).visibility(View.GONE);
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stores this activity in the shared globals before any view is set up.
		GloubVariables.appManageAct = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.main_manage_2);
		aQuery = new AQuery(this);

		// Every button on this screen routes to onClick below, which dispatches on the view id.
		aQuery.id(R.id.main_manage2_updateAppBtn).clicked(this);
		aQuery.id(R.id.main_manage2_uninstallBtn).clicked(this);

		aQuery.id(R.id.main_manage2_myPhotoBtn).clicked(this);
		aQuery.id(R.id.main_manage2_myMusicBtn).clicked(this);
		aQuery.id(R.id.main_manage2_myVideoBtn).clicked(this);
		aQuery.id(R.id.main_manage2_myFileBtn).clicked(this);

		aQuery.id(R.id.main_manage2_feedback).clicked(this);

		aQuery.id(R.id.manage_qrcode_btn).clicked(this);
		aQuery.id(R.id.manage_search_btn).clicked(this);

		// A missing extra reads as 0, which makes the count be taken from the shared update list
		// 5000 ms later instead.
		mUpdateableCount = getIntent().getIntExtra("updateableCount", 0);
		if (mUpdateableCount < 1) {
			// postDelayed runs this runnable on the handler's main thread, not on a worker.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					HashMap<String, CSoft> temp = GloubVariables.g_updateAppList;
					// A null or empty list gives 0 without asking CTools to count it.
					if (temp != null && temp.size() >= 1) {
						mUpdateableCount = CTools.getInstance().getNoFilterUpdateableAppNumber(temp);
					} else {
						mUpdateableCount = 0;
					}
					mHandler.sendEmptyMessage(SHOW_UPDATEABLE_COUNT);
				}
			}, 5000);
		} else {
			mHandler.sendEmptyMessage(SHOW_UPDATEABLE_COUNT);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Repeats the onCreate logic when the activity is reused with a new intent.
		mUpdateableCount = intent.getIntExtra("updateableCount", 0);
		if (mUpdateableCount < 1) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					HashMap<String, CSoft> temp = GloubVariables.g_updateAppList;
					if (temp != null && temp.size() >= 1) {
						mUpdateableCount = CTools.getInstance().getNoFilterUpdateableAppNumber(temp);
					} else {
						mUpdateableCount = 0;
					}
					mHandler.sendEmptyMessage(SHOW_UPDATEABLE_COUNT);
				}
			}, 5000);
		} else {
			mHandler.sendEmptyMessage(SHOW_UPDATEABLE_COUNT);
		}
	}

	/**
	 * A count below 1 makes the shared update list be recounted on a worker thread. Otherwise the
	 * given count is shown as is, unless it is already shown: Main and this tab pass a new count on
	 * to each other, so an unchanged one would go back and forth without end.
	 */
	public void showUpdateableNum(int count) {
		if (count < 1) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					HashMap<String, CSoft> temp = GloubVariables.g_updateAppList;
					if (temp != null && temp.size() >= 1) {
						mUpdateableCount = CTools.getInstance().getNoFilterUpdateableAppNumber(temp);
					} else {
						mUpdateableCount = 0;
					}
					mHandler.sendEmptyMessage(SHOW_UPDATEABLE_COUNT);
				}
			}).start();
		} else if (count != mUpdateableCount) {
			mUpdateableCount = count;
			mHandler.sendEmptyMessage(SHOW_UPDATEABLE_COUNT);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume recounts on a worker thread and hands the result to the handler, because
		// views may only change on the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				HashMap<String, CSoft> temp = GloubVariables.g_updateAppList;
				if (temp != null && temp.size() >= 1) {
					mUpdateableCount = CTools.getInstance().getNoFilterUpdateableAppNumber(temp);
				} else {
					mUpdateableCount = 0;
				}
				mHandler.sendEmptyMessage(SHOW_UPDATEABLE_COUNT);
			}
		}).start();

		// Paired with StatService.onPause in onPause.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.manage_qrcode_btn:
			((Main) getParent()).QRCode();
			break;
		case R.id.manage_search_btn:
			((Main) getParent()).showView(3);
			break;
		// All six category ids fall through to one launch, and the clicked id itself is passed as
		// "type" for SubManaActivity to tell them apart.
		case R.id.main_manage2_updateAppBtn:
			// 升级
		case R.id.main_manage2_uninstallBtn:
			// 卸载
		case R.id.main_manage2_myPhotoBtn:
			// 图片
		case R.id.main_manage2_myMusicBtn:
			// 音频
		case R.id.main_manage2_myVideoBtn:
			// 视频
		case R.id.main_manage2_myFileBtn:
			// 文件
			Intent subIntent = new Intent(this, SubManaActivity.class);
			subIntent.putExtra("type", v.getId());
			startActivity(subIntent);
			break;
		case R.id.main_manage2_feedback:
			// The dialog is shown first and only then given its layout, so the views below are
			// looked up after setContentView.
			final Dialog dlg = new Dialog(this);
			dlg.setTitle("反馈意见");
			dlg.show();
			dlg.getWindow().setContentView(R.layout.soft_info_include_comment_dialog);
			final EditText edit = (EditText) dlg.getWindow().findViewById(R.id.commont_edit);
			edit.setTextColor(Color.BLACK);
			Button btnok = (Button) dlg.getWindow().findViewById(R.id.commont_ok);
			Button btncancle = (Button) dlg.getWindow().findViewById(R.id.commont_cancle);
			// Sent as the id parameter of the feedback request.
			final String strId = "31921";
			btnok.setTag(strId);
			btnok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Empty text keeps the dialog open and only shows a prompt.
					if (!edit.getText().toString().equals("")) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								String strEidt = edit.getText().toString();
								try {
									// The text is encoded as gb2312 for the query string. If that
									// charset fails, the raw text is sent.
									strEidt = URLEncoder.encode(strEidt, "gb2312");
								} catch (UnsupportedEncodingException e1) {
									e1.printStackTrace();
								}

								// The URL is the comment_subURL string resource with id and
								// Content appended, and the response is not read.
								HttpGet httpRes = new HttpGet(getString(R.string.comment_subURL) + "&id=" + strId + "&Content=" + strEidt);
								final HttpClient httpcliget = CTools.getInstance().createHttpClient();
								try {
									httpcliget.execute(httpRes);
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								// Aborting and shutting down the connection manager releases the
								// connection whether execute succeeded or threw.
								httpRes.abort();
								if (httpcliget != null) {
									httpcliget.getConnectionManager().shutdown();
								}
							}
						}).start();
						// The toast and cancel run at once on the main thread, without waiting for
						// the request thread.
						Toast.makeText(Main_Manage_Activity2.this, "您的建议我们已经收到", Toast.LENGTH_SHORT).show();
						dlg.cancel();
					} else {
						Toast.makeText(Main_Manage_Activity2.this, "请填写反馈意见", Toast.LENGTH_SHORT).show();
					}
				}
			});
			btncancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancel discards the typed text and sends nothing.
					dlg.cancel();
				}
			});
			break;
		}
	}
}
