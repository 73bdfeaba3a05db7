/*
 * Hosts one file-management fragment, chosen by the "type" intent extra, which holds a button view
 * id, and adds a popup options menu for settings, about, exit, update check and feedback. onCreate
 * creates the fragment on a first start, or takes back the one stored under "mContent" after
 * recreation. Back presses go through back(), which uses mContentType to let the current fragment
 * stop or clean up before the activity finishes. The update check runs on a worker thread and
 * reports a status code through mHandler. The popup closes on an outside touch, the menu key, a
 * menu choice, pause and destroy.
 */
package com.wj.market.manage;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.baidu.mobstat.StatService;
import com.wj.factory.CTools;
import com.wj.factory.MyMenu;
import com.wj.market.BaseFragmentActivity;
import com.wj.market.Main;
import com.wj.market.Main_About;
import com.wj.market.R;
import com.wj.market.setting.SettingActivity;
import com.wj.market.util.GloubVariables;
import com.wj.zxing.android.CaptureActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class SubManaActivity extends BaseFragmentActivity {
	private PopupWindow pop;
	private Fragment mContent;
	private AQuery aQuery;
	/**
	 * Drives both the fragment choice and the cast in back(); it is read from the intent again
	 * after recreation, so back() still matches the restored fragment.
	 */
	private int mContentType;
	/**
	 * Status codes from updateMarket, sent as the message what and handled in mHandler.
	 */
	private static final int UPDATE_ABLE = 0;
	private static final int UPDATE_ERROR = -1;
	private static final int UPDATE_NO_NEED = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_manage_sub);
		aQuery = new AQuery(this);
		mContentType = getIntent().getIntExtra("type", 0);
		// After a recreation the fragment manager has restored the saved fragment; it is taken
		// back, and a new one is added only on a first start.
		if (savedInstanceState != null) {
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
		// After recreation the switch runs on 0, which matches no resource id, so no second
		// fragment is added.
		switch (savedInstanceState == null ? mContentType : 0) {
		// 软件更新
		case R.id.main_manage2_updateAppBtn:
			mContent = new Manage_Update_Fragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.sub_content_frame, mContent).commit();
			break;
		case R.id.main_manage2_uninstallBtn:
			mContent = new Manage_Install_Fragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.sub_content_frame, mContent).commit();
			break;
		case R.id.main_manage2_myPhotoBtn:
			mContent = new MyPhoto_Fragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.sub_content_frame, mContent).commit();
			break;
		case R.id.main_manage2_myMusicBtn:
			mContent = new MyMusic_Fragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.sub_content_frame, mContent).commit();
			break;
		case R.id.main_manage2_myVideoBtn:
			mContent = new MyVideo_Fragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.sub_content_frame, mContent).commit();
			break;
		case R.id.main_manage2_myFileBtn:
			mContent = new MyFile_Fragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.sub_content_frame, mContent).commit();
			break;
		default:
			break;

		}
		// Built here because onKeyDown, onPause and onDestroy all read pop.
		pop = MyMenu.getMenu(this, listener, touchListener, keyListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the touch continue after the popup closes.
			if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				pop.dismiss();
			}
			return false;
		}
	};
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Handles the menu key when the popup's view receives it, closing the popup and
			// consuming the key.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_MENU:
					pop.dismiss();
					return true;
				default:
					break;
				}
			}
			return false;
		}
	};

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_setting:
				Intent settingIntent = new Intent(SubManaActivity.this,
						SettingActivity.class);
				startActivity(settingIntent);
				break;
			case R.id.menu_about:
				Intent in = new Intent(SubManaActivity.this, Main_About.class);
				startActivity(in);
				break;
			case R.id.menu_exit:
				Exit();
				break;
			case R.id.menu_update:
				Toast.makeText(SubManaActivity.this, "已启动后台检测版本",
						Toast.LENGTH_SHORT).show();
				// The check runs off the main thread; its return value becomes the message code,
				// so only -1, 0 and 1 reach a case, and 0 shows nothing.
				new Thread(new Runnable() {
					@Override
					public void run() {
						int updateState = CTools.getInstance().updateMarket();
						mHandler.sendEmptyMessage(updateState);
					}
				}).start();
				break;
			case R.id.menu_feedback:
				final Dialog dlg = new Dialog(SubManaActivity.this);
				dlg.setTitle("反馈意见");
				dlg.show();
				dlg.getWindow().setContentView(
						R.layout.soft_info_include_comment_dialog);
				final EditText edit = (EditText) dlg.getWindow().findViewById(
						R.id.commont_edit);
				edit.setTextColor(Color.BLACK);
				Button btnok = (Button) dlg.getWindow().findViewById(
						R.id.commont_ok);
				Button btncancle = (Button) dlg.getWindow().findViewById(
						R.id.commont_cancle);
				// The same fixed id is sent with every feedback message.
				final String info_id = "31921";
				btnok.setTag(info_id);
				btnok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Empty text shows a prompt and keeps the dialog open.
						if (!edit.getText().toString().equals("")) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									String strEidt = edit.getText().toString();
									try {
										// If gb2312 is unsupported, the unencoded text is appended
										// instead.
										strEidt = URLEncoder
												.encode(strEidt, "gb2312");
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}
									HttpGet httpRes = new HttpGet(
											getString(R.string.comment_subURL)
													+ "&id=" + info_id + "&Content="
													+ strEidt);
									HttpClient httpcliget = CTools.getInstance()
											.createHttpClient();
									try {
										httpcliget.execute(httpRes);
									} catch (ClientProtocolException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
									// Aborts the request and shuts down the connection manager
									// whether the request succeeded or threw.
									httpRes.abort();
									if (httpcliget != null) {
										httpcliget.getConnectionManager()
												.shutdown();
									}
								}
							}).start();
							// Shown as soon as the thread starts, before the request completes or
							// fails.
							Toast.makeText(SubManaActivity.this, "您的建议我们已经收到",
									Toast.LENGTH_SHORT).show();
							dlg.cancel();
						} else {
							Toast.makeText(SubManaActivity.this, "请填写反馈意见",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

				btncancle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.cancel();
					}
				});
				break;
			default:
				break;
			}
			if (pop.isShowing()) {
				pop.dismiss();
			}
		}
	};
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_ABLE:
				break;
			case UPDATE_NO_NEED:
				Toast.makeText(SubManaActivity.this, "已经是最新版本", Toast.LENGTH_SHORT)
						.show();
				break;
			case UPDATE_ERROR:
				Toast.makeText(SubManaActivity.this, "请求错误，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * The menu key toggles the popup, back goes through back() and is consumed, and other keys go
	 * to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (pop.isShowing()) {
				pop.dismiss();
			} else {
				// Anchors the popup at the bottom of the root layout.
				pop.showAtLocation((View) findViewById(R.id.sub_manage_ll), Gravity.BOTTOM, 0, 0);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * A photo fragment that handles the back itself, or an install fragment whose confirm dialog
	 * flag is set, keeps the activity open. Video, file, music and photo fragments are told to
	 * exit first, and photo and video also free their bitmaps. Otherwise the activity finishes
	 * with no transition.
	 */
	public void back() {
		if (mContentType == R.id.main_manage2_myPhotoBtn) {
			if (((MyPhoto_Fragment) mContent).back()) {
				return;
			}
			((MyPhoto_Fragment) mContent).exit();
			((MyPhoto_Fragment) mContent).recycleBitmap();
		} else if (mContentType == R.id.main_manage2_myVideoBtn) {
			((MyVideo_Fragment) mContent).exit();
			((MyVideo_Fragment) mContent).recycleBitmaps();
		} else if (mContentType == R.id.main_manage2_myFileBtn) {
			((MyFile_Fragment) mContent).exit();
		} else if (mContentType == R.id.main_manage2_myMusicBtn) {
			((MyMusic_Fragment) mContent).exit();
		} else if (mContentType == R.id.main_manage2_uninstallBtn) {
			if (((Manage_Install_Fragment) mContent).showConfirmDialog) {
				return;
			}
		}
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pop.isShowing()) {
			pop.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		if (pop.isShowing()) {
			pop.dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the fragment reference so onCreate can take it back after recreation.
		super.onSaveInstanceState(outState);
		if (mContent != null)
			getSupportFragmentManager().putFragment(outState, "mContent",
					mContent);
	}

	public void showView(int type) {
		// The type argument is ignored; this always reopens Main in search mode and finishes.
		Intent intent = new Intent(this, Main.class);
		intent.putExtra("search", true);
		overridePendingTransition(0, 0);
		startActivity(intent);
		finish();
	}

	public void QRCode() {
		Intent intent = new Intent(this, CaptureActivity.class);
		// Request code 0; the result is forwarded in onActivityResult.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes every result, whatever its request code, to GloubVariables.appMain, which must
		// already be set.
		GloubVariables.appMain.onActivityResult(requestCode, resultCode, data);
	}

	public void Exit() {
		// Hands the exit to Main through the "exit" extra, then closes this activity.
		Intent intent = new Intent(this, Main.class);
		intent.putExtra("exit", true);
		overridePendingTransition(0, 0);
		startActivity(intent);
		finish();
	}

}
