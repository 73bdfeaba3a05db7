/*
 * Search tab hosted inside an ActivityGroup whose parent, cast to Main, receives key presses and
 * the QR-code request. onCreate wires the input box, the search and voice buttons and a popup
 * menu, then starts a background thread that loads hot keywords, refreshed at most once a day into
 * a private file. The thread splits them on "||" and hands them to the KeywordsFlow cloud through
 * mHandler on the UI thread. A search from the button, the Enter key, a voice result or a tapped
 * keyword hides the cloud, empties m_body and embeds a Search_list activity carrying the term
 * under "key", then sets mState to false; Backup switches back. Search history is one comma-joined
 * preference string that feeds the autocomplete dropdown.
 */
package com.wj.market;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.baidu.mobstat.StatService;
import com.wj.factory.CTools;
import com.wj.factory.MyMenu;
import com.wj.market.setting.SettingActivity;
import com.wj.market.util.KeywordsFlow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Implements OnClickListener so that one onClick serves both the search button and the keyword
 * views inside KeywordsFlow.
 */
public class Main_Search extends ActivityGroup implements OnClickListener {
	private final static String TAG = "Main_Search";

	/**
	 * Result codes returned by CTools.updateMarket and posted unchanged as the what of an
	 * upDateHandler message.
	 */
	private static final int UPDATE_ABLE = 0;
	private static final int UPDATE_ERROR = -1;
	private static final int UPDATE_NO_NEED = 1;

	// 语音识别要求的请求码
	private final static int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	// 当前菜单
	private PopupWindow pop = null;
	/**
	 * Resolved once, when the class is loaded, from the application context, so MarketApplication
	 * must already be set up by then; this is the same files directory that openFileOutput writes
	 * to in loadxml.
	 */
	private static final String CACHE_FILE_PATH = MarketApplication
			.getMarketApplicationContext().getFilesDir().getAbsolutePath();
	private AQuery aQuery;
	// 主体布局
	private LinearLayout m_body;
	// 工具类
	private CTools m_tool;
	/**
	 * Key of the default SharedPreferences entry that holds the comma-joined search history.
	 */
	private static final String SEARCH_PREFERENCE = "search_history";
	// 搜索输入框
	private AutoCompleteTextView m_edit;
	
	// 热词布局
	private KeywordsFlow m_keyBody;
	// 热词
	private List<String> m_listKeys;
	// 搜索按钮
	private ImageButton m_search;
	// 语音按钮
	private ImageButton m_voice;
	// 搜索框里的x按钮
	private ImageButton m_searchTxt_clearBtn;

	// 当前状态，true：热词搜索页面，false:搜索列表页面
	private boolean mState = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_search);
		// Screen height less 125dip becomes the height of the keyword cloud.
		int screenHeight = this.getWindowManager().getDefaultDisplay()
				.getHeight();

		// 初始化查询类
		aQuery = new AQuery(this);
		// 初始化菜单
		pop = MyMenu.getMenu(Main_Search.this, listener, touchListener,
				keyListener);

		// 工具类初始化
		m_tool = CTools.getInstance();

		// 搜索按钮
		m_search = (ImageButton) this.findViewById(R.id.search_btn);
		// 语音按钮
		m_voice = (ImageButton) this.findViewById(R.id.voice_btn);
		// 主体布局
		m_body = (LinearLayout) this.findViewById(R.id.search_body);

		// 搜索栏里x按钮
		m_searchTxt_clearBtn = (ImageButton) this
				.findViewById(R.id.search_text_clear_btn);

		// 搜索关键词展示布局，设置热词布局
		m_keyBody = (KeywordsFlow) this.findViewById(R.id.keywordsFlowv);
		// 设置布局大小
		m_keyBody.setHeight(screenHeight - m_tool.convertDipOrPx(125));
		// 设置动画效果
		m_keyBody.setDuration(400L);
		// 设置item监听
		m_keyBody.setOnItemClickListener(this);

		// 搜索输入框
		m_edit = (AutoCompleteTextView) this.findViewById(R.id.search_auto_tv);
		// setOnFocusChangeListener keeps only one listener, so the call further down replaces the
		// dropdown listener installed here, and later calls to initAutoComplete replace the hint
		// listener again.
		initAutoComplete(m_edit);
		// Saves the current text to history and rebuilds the dropdown when Enter is pressed;
		// returning false leaves the key unconsumed so normal handling continues.
		m_edit.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int KeyCode, KeyEvent event) {
				if (KeyCode == KeyEvent.KEYCODE_ENTER) {
					// Checking ACTION_UP alone means one history write per press rather than one
					// for the down event and another for the up event.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						saveHistory(m_edit);
						initAutoComplete(m_edit);
					}
				}
				return false;
			}
		});

		// 判断是否有语音识别软件
		if (!hasVoiceSearch()) {
			// Hidden when no installed activity handles the speech recognition intent.
			m_voice.setVisibility(View.GONE);
		}

		// 显示热词布局
		m_keyBody.setVisibility(View.VISIBLE);
		// 隐藏列表搜索布局
		m_body.setVisibility(View.GONE);

		m_search.setOnClickListener(this);
		m_voice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// 弹出系统语音识别
				startVoiceRecognitionActivity();
			}
		});

		// 点击搜索框的X图标,清空输入框内容
		m_searchTxt_clearBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_edit.setText("");
			}
		});

		m_edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// The clear button is shown only while the box holds text.
				if (arg0.length() > 0) {
					m_searchTxt_clearBtn.setVisibility(View.VISIBLE);
				} else {
					m_searchTxt_clearBtn.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		// 监听回车键
		m_edit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// 判断是否为回车键
				if (event != null) {
					// A null event, as from a soft-keyboard action without a KeyEvent, is ignored.
					// Unlike toSearch, this path does not save history; the key listener above
					// does that.
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

						// 隐藏系统键盘
						InputMethodManager in = (InputMethodManager) Main_Search.this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						in.hideSoftInputFromWindow(
								v.getApplicationWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);

						// Empty input starts no search.
						if (!m_edit.getText().toString().equals("")) {
							// 隐藏热词展示布局
							m_keyBody.setVisibility(View.GONE);
							// 显示列表展示布局
							m_body.setVisibility(View.VISIBLE);
							// 删除列表展示布局里面所有view
							m_body.removeAllViews();
							// 跳转到Searchlist进行搜索
							Intent intent = new Intent(Main_Search.this,
									Search_list.class);
							Bundle bundle = new Bundle();
							bundle.putString("key", m_edit.getText().toString());
							intent.putExtras(bundle);
							// The search text is also the id given to LocalActivityManager, so
							// each distinct term maps to its own embedded activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							// 在_body里面现实搜索的结果
							m_body.addView(getLocalActivityManager()
									.startActivity(
											m_edit.getText().toString(), intent)
									.getDecorView());

							// Marks the list page so that GetState and Backup can tell which page
							// is showing.
							mState = false;
						}
					}
				}
				return false;
			}
		});

		// 监听InputFocus，为了实现当获取焦点时，清空默认值
		m_edit.setOnFocusChangeListener(new OnFocusChangeListener() {
			// The hint is cleared while the box has focus and restored when focus leaves.
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					m_edit.setHint("");
				} else {
					m_edit.setHint("请输入需搜索的软件名");
				}
			}
		});

		// The QR-code button delegates to the parent activity, which must be a Main or the cast
		// throws.
		aQuery.id(R.id.qrcode_btn)
				.clicked(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						((Main) getParent()).QRCode();
					}

				});

		// 多线程加载热词
		Thread t = new Thread(run);
		// Keywords come back to the UI thread through mHandler.
		t.start();
	}

	// 设置热词内容
	private static void feedKeywordsFlow(KeywordsFlow keywordsFlow,
			List<String> arr) {
		// Keywords are fed in list order.
		for (int i = 0; i < arr.size(); i++) {
			String tmp = arr.get(i);
			keywordsFlow.feedKeyword(tmp);
		}
	}

	// 判断手机里是否有语音搜索的应用程序
	public boolean hasVoiceSearch() {
		// 检查系统是否含有语音识别功能的应用
		PackageManager pm = getPackageManager();
		// An empty list of matching activities means no speech recognizer is installed.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			return true;
		} else {
			return false;
		}
	}

	// 弹出系统语音识别
	private void startVoiceRecognitionActivity() {
		// The free-form result arrives in onActivityResult under VOICE_RECOGNITION_REQUEST_CODE.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "请说出您要搜索的应用名称");
		startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 判断是否是系统语音识别
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE
				&& resultCode == Activity.RESULT_OK) {
			// Only the first, top-ranked match is used; toSearch then saves it to history and runs
			// the search.
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			Log.i(TAG, "语音:" + matches);
			if (matches != null && matches.size() > 0) {
				// 展示语音识别的结果
				m_edit.setText(matches.get(0));
				// 跳转到Searchlist进行搜索
				toSearch();
			}
		}
		// super is called for every result, voice or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 菜单item的监听
	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dispatches menu items by view id; the popup is closed after any item.
			switch (v.getId()) {
			case R.id.menu_feedback:
				final Dialog dlg = new Dialog(Main_Search.this);
				dlg.setTitle("反馈意见");
				dlg.show();
				dlg.getWindow().setContentView(
						R.layout.soft_info_include_comment_dialog);

				final EditText edit = (EditText) dlg.getWindow().findViewById(
						R.id.commont_edit);

				edit.setTextColor(Color.BLACK);

				final Button btnok = (Button) dlg.getWindow().findViewById(
						R.id.commont_ok);

				Button btncancle = (Button) dlg.getWindow().findViewById(
						R.id.commont_cancle);
				// The same literal is sent as the id parameter of the request below.
				btnok.setTag("31921");
				btnok.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!edit.getText().toString().equals("")) {

							// Sending runs off the UI thread; the success toast and dialog close
							// follow at once, without waiting for the request.
							new Thread(new Runnable() {
								public void run() {
									// The text is read again inside the thread, so it is whatever
									// the box holds when the thread runs.
									String strEidt = edit.getText().toString();
									try {
										// The text is URL-encoded as GB2312 before being appended
										// to the comment URL; if that encoding throws, the raw
										// text is sent.
										strEidt = URLEncoder.encode(strEidt,
												"gb2312");
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}
									HttpGet httpRes = new HttpGet(
											getString(R.string.comment_subURL)
													+ "&id=" + "31921"
													+ "&Content=" + strEidt);
									HttpClient httpcliget = CTools
											.getInstance().createHttpClient();
									try {
										httpcliget.execute(httpRes);
									} catch (ClientProtocolException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
									// The request is aborted and the client shut down whether or
									// not execute threw.
									httpRes.abort();
									if (null != httpcliget) {
										httpcliget.getConnectionManager()
												.shutdown();
									}
								}
							}).start();

							Toast.makeText(Main_Search.this, "您的建议我们已经收到",
									Toast.LENGTH_SHORT).show();
							dlg.cancel();
						} else {
							Toast.makeText(Main_Search.this, "请填写反馈意见",
									Toast.LENGTH_SHORT).show();
						}

					}
				});
				btncancle.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dlg.cancel();
					}
				});
				break;
			case R.id.menu_about:
				// 关于
				Intent in = new Intent(Main_Search.this, Main_About.class);
				startActivity(in);
				break;
			case R.id.menu_update:
				Toast.makeText(Main_Search.this, "已启动后台检测版本",
						Toast.LENGTH_SHORT).show();

				// 开辟子线程检查应用商店版本
				new Thread(new Runnable() {

					@Override
					public void run() {
						int updateState = CTools.getInstance().updateMarket();
						upDateHandler.sendEmptyMessage(updateState);
					}
				}).start();
				break;

			case R.id.menu_setting:
				Intent settingIntent = new Intent(Main_Search.this,
						SettingActivity.class);
				startActivity(settingIntent);
				break;
			case R.id.menu_exit:
				finish();
				break;
			default:
				break;

			}
			// Runs after every menu item, including exit.
			if (pop.isShowing()) {
				pop.dismiss();
			}
		}

	};

	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A touch outside the popup closes it; returning false leaves the event unconsumed.
			if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				pop.dismiss();
			}
			return false;
		}
	};

	private OnKeyListener keyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean returnval = false;
			// Pressing Menu while the popup has focus closes it and consumes the key.
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_MENU) {
				pop.dismiss();

				returnval = true;
			}
			return returnval;
		}
	};

	// 检查更新返回的结果
	private Handler upDateHandler = new Handler() {
		// UPDATE_ABLE shows nothing here.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Any code other than these two shows nothing.
			switch (msg.what) {

			case UPDATE_NO_NEED:

				Toast.makeText(Main_Search.this, "已经是最新版本",
						Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_ERROR:
				Toast.makeText(Main_Search.this, "请求错误，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with StatService.onResume so the statistics library can measure the visible time
		// of each page.
		StatService.onPause(this);
		// The popup is closed so that it does not stay on screen after the activity leaves the
		// foreground.
		if (pop.isShowing()) {
			pop.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pop.isShowing()) {
			pop.dismiss();
		}
		// Dropping m_listKeys here makes mHandler skip a keyword message still in the queue.
		m_tool = null;
		m_listKeys = null;
	}

	// 多线程加载热词
	private Runnable run = new Runnable() {
		public void run() {

			// 热词更新时间(一天更新一次)
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(Main_Search.this);
			// 86400000 ms is 24 hours. With no stored time the value is 0, so 0 + 86400000 is
			// already past and the first run refreshes. The new time is stored before the
			// download, so the next refresh waits a day whatever the download does.
			long lastUpdateTime = sp.getLong("SEARCH_HOT_KEY", 0);
			if (lastUpdateTime + 86400000L <= System
					.currentTimeMillis()) {
				lastUpdateTime = System.currentTimeMillis();
				Editor editor = sp.edit();
				editor.putLong("SEARCH_HOT_KEY", lastUpdateTime);
				editor.commit();
				loadxml(getString(R.string.searchKeyWord), "search_hot_key.xml");
			}

			// Reads the cache file that loadxml writes.
			File tmpf = new File(CACHE_FILE_PATH
					+ "/search_hot_key.xml");
			if (tmpf.exists()) {
				try {
					FileReader reader = new FileReader(tmpf);
					// The buffer is sized from the byte length and filled by one read; any
					// characters after the last "||" are dropped by DoKeysStr anyway.
					int fileLen = (int) tmpf.length();
					char[] chars = new char[fileLen];
					reader.read(chars);
					String txt = String.valueOf(chars);
					reader.close();
					m_listKeys = DoKeysStr(txt);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// request
				HttpClient httpclipost = null;
				HttpGet httpGet = new HttpGet(
						getString(R.string.searchKeyWord));
				try {
					httpclipost = m_tool.createHttpClient();
					HttpResponse httpResponse = httpclipost.execute(httpGet);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String strResult = EntityUtils
								.toString(httpResponse.getEntity());
						m_listKeys = DoKeysStr(strResult);
					}
					httpGet.abort();
				} catch (Exception e) {

				}

				if (null != httpclipost) {
					httpclipost.getConnectionManager().shutdown();
				}

				loadxml(getString(R.string.searchKeyWord), "search_hot_key.xml");
			}

			// Message
			if (m_listKeys != null) {
				mHandler.obtainMessage(1).sendToTarget();
			} else {
				mHandler.obtainMessage(2).sendToTarget();
			}
		}
	};

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 更新成功
			case 1:
				// onDestroy drops the list; a message still queued then shows nothing.
				if (m_listKeys == null) {
					break;
				}
				// **********************加载热词start***********************
				m_keyBody.setMaxValue(m_listKeys.size());
				feedKeywordsFlow(m_keyBody, m_listKeys);
				m_keyBody.go2Show(1);
				// **********************加载热词end***********************
				break;
			default:
				break;
			}
		}
	};

	// 点击搜索按钮搜索方法
	private void toSearch() {
		// Empty text is ignored. History is saved and the dropdown rebuilt before the Search_list
		// intent is built from the same text.
		if (!m_edit.getText().toString().equals("")) {
			// 隐藏热词展示布局
			m_keyBody.setVisibility(View.GONE);
			// 显示列表展示布局
			m_body.setVisibility(View.VISIBLE);
			// 删除列表展示布局里面所有view
			m_body.removeAllViews();

			// 保存搜索内容，以便下次可以自动提示
			saveHistory(m_edit);
			// 更新提示数据
			initAutoComplete(m_edit);
			// 跳转到Searchlist进行搜索
			Intent in = new Intent(Main_Search.this, Search_list.class);
			Bundle bundle = new Bundle();
			bundle.putString("key", m_edit.getText().toString());
			in.putExtras(bundle);
			in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// 在_body里面现实搜索的结果
			m_body.addView(getLocalActivityManager().startActivity(
					m_edit.getText().toString(), in).getDecorView());
			mState = false;
		}
	}

	/**
	 * The search button is an ImageButton, not a TextView, so the second block runs only for
	 * TextView keyword items.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_btn:
			// 点击搜索按钮
			if (!m_edit.getText().toString().equals("")) {
				toSearch();
			} else {
				Toast.makeText(Main_Search.this, "关键字不能为空",
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
		if (v instanceof TextView) {
			// 点击热词
			String txt = ((TextView) v).getText().toString();
			if (txt != null && !txt.equals("")) {
				// 隐藏热词展示布局
				m_keyBody.setVisibility(View.GONE);
				// 显示列表展示布局
				m_body.setVisibility(View.VISIBLE);
				// 删除列表展示布局里面所有view
				m_body.removeAllViews();

				m_edit.setText(txt);
				// Moves the cursor to the end of the inserted keyword.
				m_edit.setSelection(m_edit.length());

				// 跳转到Searchlist进行搜索
				Intent in = new Intent(Main_Search.this, Search_list.class);
				Bundle bundle = new Bundle();
				bundle.putString("key", txt);
				in.putExtras(bundle);
				in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// 在_body里面现实搜索的结果
				m_body.addView(getLocalActivityManager().startActivity(txt,
						in).getDecorView());
				mState = false;
			}
		}
	}

	// 实现返回操作
	public void Backup() {
		// Only visibility changes; the embedded results view stays in m_body until the next search
		// removes it.
		if (!mState) {
			// 切换成热词搜索页面
			mState = true;
			m_keyBody.setVisibility(View.VISIBLE);
			m_body.setVisibility(View.GONE);

		}
	}

	// 获取当前状态
	public boolean GetState() {
		// true while the keyword page is showing and false while results are showing.
		return mState;
	}

	// 处理关键字
	private List<String> DoKeysStr(String keysText) {
		// Keeps each non-empty piece that ends in "||". For "a||b||||c", matches at 1, 4 and 6
		// give "a", "b" and an empty piece that is skipped, while "c" has no trailing "||" and is
		// dropped, so the result is [a, b]. Empty input gives an empty list, not null.
		List<String> arrayList = new ArrayList<String>();
		// Starting at -2 makes the first search begin at index 0; adding 2 each time keeps matches
		// from overlapping.
		int index = -2;
		int offset = 0;
		while ((index = keysText.indexOf("||", index + 2)) != -1) {
			String tmp = keysText.substring(offset, index);
			if (!"".equals(tmp)) {
				arrayList.add(keysText.substring(offset, index));
			}
			offset = index + 2;
		}

		return arrayList;
	}

	// 加载热词
	private void loadxml(String uri, String fileName) {

		// Downloads the uri and, on HTTP 200, overwrites the private file with the UTF-8 decoded
		// body written in the platform default charset. Any exception is ignored and leaves an
		// existing file untouched.
		HttpClient httpclipost = null;
		HttpGet httpGet = new HttpGet(uri);
		try {
			httpclipost = m_tool.createHttpClient();
			HttpResponse httpResponse = httpclipost.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), "UTF-8");
				FileOutputStream outStream = this.openFileOutput(fileName,
						Context.MODE_PRIVATE);
				outStream.write(strResult.getBytes());
				outStream.close();
			}
			httpGet.abort();
		} catch (Exception e) {

		}

		if (null != httpclipost) {
			httpclipost.getConnectionManager().shutdown();
		}
	}

	/**
	 * Every key-down event is forwarded to the parent activity and its result returned, so Back
	 * and Menu are handled there.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return this.getParent().onKeyDown(keyCode, event);
	}

	/**
	 * With no stored history the default "nothing" yields a single "nothing" entry. The newest
	 * entries come first; past 50, only the first 50 are kept, so 60 entries become the 50 newest.
	 */
	private void initAutoComplete(AutoCompleteTextView autoCompleteTextView) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(Main_Search.this);
		String history = sp.getString(SEARCH_PREFERENCE, "nothing");
		String[] hisArrays = history.split(",");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, hisArrays);
		if (hisArrays.length > 50) {
			String[] newArrays = new String[50];
			System.arraycopy(hisArrays, 0, newArrays, 0, 50);
			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, newArrays);
		}
		autoCompleteTextView.setAdapter(adapter);
		// Each call replaces the focus listener, which then opens the dropdown whenever the box
		// gains focus.
		autoCompleteTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AutoCompleteTextView view = (AutoCompleteTextView) v;
				if (hasFocus) {
					view.showDropDown();
				}
			}
		});
	}

	private void saveHistory(AutoCompleteTextView autoCompleteTextView) {
		String text = autoCompleteTextView.getText().toString();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(Main_Search.this);
		String longhistory = sp.getString(SEARCH_PREFERENCE, "nothing");
		// History is one comma-joined string, newest first. Example: saving "qq" on empty history
		// gives "qq,nothing". A term is added only when it is not already one of the entries. Empty
		// text is not filtered here.
		if (!("," + longhistory).contains("," + text + ",")) {
			StringBuilder sb = new StringBuilder(longhistory);
			sb.insert(0, text + ",");
			sp.edit().putString(SEARCH_PREFERENCE, sb.toString()).commit();
		}
	}
}
