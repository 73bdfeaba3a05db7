/*
 * Runs the home screen inside a parent Main activity: two tabs in a ViewPager, plus a sub-view
 * that lists the apps of one subject. enterToSubView hides the tabs, builds the subject list URL
 * and starts FirstAddList on a worker thread. That thread posts result codes to mHandler on the UI
 * thread, which installs a new ListAdpter, appends further pages, shows the error panel or resets
 * an install button. back() returns to the tabs; m_currentType and isLive track which view is
 * active. A MyMenu popup sends its clicks to listener, and update-check results reach
 * upDateHandler.
 */
package com.wj.market.home;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.baidu.mobstat.StatService;
import com.viewpagerindicator.TabPageIndicator;
import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.factory.ListAdpter;
import com.wj.factory.MyMenu;
import com.wj.market.Main;
import com.wj.market.Main_About;
import com.wj.market.R;
import com.wj.market.setting.SettingActivity;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class Main_Home_Activity extends FragmentActivity {

    /**
     * Message codes for the two handlers; upDateHandler compares the int from updateMarket()
     * against the UPDATE_* values and shows nothing for any other value.
     */
    private static final int LOAD_DATA_DONE = 5511;
    private static final int REFRESH_LIST = 10;
    private static final int UPDATE_ABLE = 0;
    private static final int UPDATE_ERROR = -1;
    private static final int UPDATE_NO_NEED = 1;

	/**
	 * TYPE_MAIN while the tabs show, TYPE_SUBJECT after enterToSubView; getState() reports which.
	 */
	private int m_currentType = TYPE_MAIN;
	private AQuery mAquery;
	private ViewPager m_Pager;
	/**
	 * Pager pages, indexed in the same order as PAGER_TITLE.
	 */
	private Fragment[] m_Pager_fragment;

	private ImageButton m_backBtn;
	private LinearLayout m_rootView;
	private LinearLayout m_subView;
	private LinearLayout m_load;
	private LinearLayout m_err;
	private LinearLayout m_list;
	private Button m_errorBtn;

	private ListView m_lvMain;
	private ListAdpter m_adp;
	private List<CSoft> m_lstSoft;
	private View footView, headView;
	private ImageView m_subTitle_iv;
	private TextView m_subTitle_tx;
	/**
	 * Full URL of a subject's first page; m_XmlPath_page is the same URL ending in "&p=", handed
	 * to ListAdpter as the base for later pages.
	 */
	private String m_XmlPath_fst = "";
	private String m_XmlPath_page = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadPager();
	}

	private void loadPager() {
		setContentView(R.layout.main_home_activity);
		// pop must be assigned here, since onPause and onDestroy call pop.isShowing() without a
		// null check.
		pop = MyMenu.getMenu(this, listener, touchListener, keyListener);
		m_backBtn = (ImageButton) findViewById(R.id.main_kind_backButton_subView);
		m_rootView = (LinearLayout) findViewById(R.id.main_kind_root);
		m_subView = (LinearLayout) findViewById(R.id.main_kind_subView);
		m_load = (LinearLayout) findViewById(R.id.main_home_activity_loading);
		m_err = (LinearLayout) findViewById(R.id.info_err);
		m_lvMain = (ListView) findViewById(R.id.subject_subview_listview);
		m_list = (LinearLayout) findViewById(R.id.info_list);
		m_errorBtn = (Button) findViewById(R.id.main_home_ac_btn_reload);
		// The loading panel stays hidden until a subject is opened or reload is pressed.
		m_load.setVisibility(View.GONE);

        LinearLayout.LayoutParams subViewLP = (LinearLayout.LayoutParams) m_subView.getLayoutParams();
        // Sub-view height is the screen height minus 80 dip converted by CTools; for example, 800
        // px minus a converted 120 px gives 680 px.
        subViewLP.height = getWindowManager().getDefaultDisplay().getHeight() - CTools.getInstance().convertDipOrPx(80);
        m_subView.setLayoutParams(subViewLP);

        // The footer is passed to each new ListAdpter and removed when a further page arrives
        // (message 1).
        footView = LayoutInflater.from(this).inflate(R.layout.list_foot_loading, null);
		headView = LayoutInflater.from(this).inflate(R.layout.subject_head, null);
		m_subTitle_iv = (ImageView) headView.findViewById(R.id.subject_title_photo);
		m_subTitle_tx = (TextView) headView.findViewById(R.id.subject_title_text);
        mAquery = new AQuery(this);
        // The search and QR buttons on both the tab view and the sub-view delegate to the parent;
        // the cast requires this activity to be hosted by Main.
        mAquery.id(R.id.home_search_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main) getParent()).showView(3);
            }
        });
        mAquery.id(R.id.home_sub_search_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main) getParent()).showView(3);
            }
        });
        mAquery.id(R.id.home_qrcode_btn).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ((Main) getParent()).QRCode();
            }
        });
        mAquery.id(R.id.home_sub_qrcode_btn).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ((Main) getParent()).QRCode();
            }
        });
		// The header is added before any setAdapter call, as older ListView versions require.
		m_lvMain.addHeaderView(headView);
		headView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		// Reload retries the last subject's m_XmlPath_fst on a fresh thread.
		m_errorBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_load.setVisibility(View.VISIBLE);
				m_err.setVisibility(View.GONE);
				mSubviewThread = new Thread(FirstAddList);
				mSubviewThread.start();
			}
		});
		m_backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				back();
			}
		});
		m_Pager = (ViewPager) findViewById(R.id.main_home_pager);
		Home_Recommend_Fragment hr_fragment = new Home_Recommend_Fragment();
		hr_fragment.setViewPager(m_Pager);
		subject_fragment = new Home_Subject_Fragment();
		// Index 0 is the recommend page and index 1 the subject page, matching PAGER_TITLE.
		m_Pager_fragment = new Fragment[] {hr_fragment, subject_fragment };
		m_Pager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
		TabPageIndicator m_IndicatorA = (TabPageIndicator) findViewById(R.id.main_home_indicator);
		m_IndicatorA.setViewPager(m_Pager);
		m_Pager.setCurrentItem(0);
		m_IndicatorA.setCurrentItem(0);
	}

	/**
	 * Shows the tab view again and clears isLive, so a late showProgressDialog does nothing; the
	 * subject list and adapter are kept.
	 */
	public void back() {
		m_load.setVisibility(View.GONE);
		m_rootView.setVisibility(View.VISIBLE);
		isLive = false;
		m_currentType = TYPE_MAIN;
	}

	/**
	 * Returns the two fragment instances built in loadPager rather than creating new ones; the
	 * modulo keeps the index within the array.
	 */
	class PagerAdapter extends FragmentStatePagerAdapter {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return m_Pager_fragment[position % PAGER_TITLE.length];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return PAGER_TITLE[position % PAGER_TITLE.length];
		}

		@Override
		public int getCount() {
			return PAGER_TITLE.length;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with StatService.onResume for usage statistics; the popup is also dismissed so it
		// does not outlive the visible activity.
		StatService.onPause(this);
        if (pop.isShowing()) {
            pop.dismiss();
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (pop.isShowing()) {
            pop.dismiss();
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Redraws the subject list, if one has been built, when the activity returns to the
		// foreground.
		if (m_adp != null) {
			m_adp.notifyDataSetChanged();
		}
	}

	private Thread mSubviewThread;
	private String mSubviewIconUrl;
	private String mSubviewInfo;

	/**
	 * isLive is set first because showProgressDialog checks it. With pagesize "10" and kind_id
	 * "7", the URL is the subjectXMLList string plus "&pagesize=10&s=7". parseInt throws if the
	 * pagesize resource is not numeric.
	 */
	public void enterToSubView(String kind_id, String info, String iconUrl) {
		isLive = true;
		showProgressDialog();
		m_currentType = TYPE_SUBJECT;
		m_rootView.setVisibility(View.GONE);
		m_XmlPath_fst = getString(R.string.subjectXMLList) + "&pagesize="
				+ Integer.parseInt(getString(R.string.pagesize)) + "&s="
				+ kind_id;
		m_XmlPath_page = m_XmlPath_fst + "&p=";
		mSubviewInfo = info;
		mSubviewIconUrl = iconUrl;
		// When photos are enabled, the banner loads with memory and file caching; otherwise only
		// the placeholder drawable is shown.
		if (GloubVariables.isShowPhoto()) {
			mAquery.id(m_subTitle_iv).image(mSubviewIconUrl, true, true, 0,
					R.drawable.banner_loading, MarketConstants.DEFAULT_BANNER_BITMAP, 0);
		} else {
			mAquery.id(m_subTitle_iv).image(R.drawable.banner_loading);
		}
		m_subTitle_tx.setText(mSubviewInfo);
		mSubviewThread = new Thread(FirstAddList);
		mSubviewThread.start();
	}

	/**
	 * Runs off the UI thread and only stores m_lstSoft and signals mHandler. A null list posts
	 * code 5 (error panel); an exception ends the thread without posting anything.
	 */
	Runnable FirstAddList = new Runnable() {
		@Override
		public void run() {
			try {
				m_lstSoft = CTools.getInstance().GetXMLfromUrl(m_XmlPath_fst);
				if (m_lstSoft != null) {
					mHandler.sendEmptyMessage(LOAD_DATA_DONE);
                    int page = (int) Math.ceil(Integer.parseInt(m_lstSoft.get(0).getCount()) / 10.0);
				} else {
					mHandler.sendEmptyMessage(5);
				}
			} catch (Exception e) {
			}
		}
	};

	private boolean isLive = false;

	/**
	 * Shows the loading panel only while a subject view is active.
	 */
	private void showProgressDialog() {
		if (isLive) {
			m_load.setVisibility(View.VISIBLE);
			m_list.setVisibility(View.INVISIBLE);
			m_err.setVisibility(View.GONE);
		}
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on the UI
	 * thread and may touch views.
	 */
	private Handler mHandler = new Handler() {
        @SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_DATA_DONE:
				if (m_lstSoft != null) {
					m_load.setVisibility(View.GONE);
					m_list.setVisibility(View.VISIBLE);
					// Any previous adapter is recycled before being replaced with one built on the
					// new list.
					if (m_adp != null) {
						m_adp.recycleAdapter();
						m_adp = null;
					}
					m_lvMain.setTag("subject");
					m_adp = new ListAdpter(m_lstSoft, Main_Home_Activity.this,
							m_lvMain, footView, m_XmlPath_page, mHandler);
					m_lvMain.setAdapter(m_adp);
				}
				m_load.setVisibility(View.GONE);
				break;

			case REFRESH_LIST:
				if (m_adp != null) {
					m_adp.notifyDataSetChanged();
				}
				break;

			// Code 1 carries another page of CSoft in msg.obj; it is appended to m_lstSoft and
			// pushed to the adapter.
			case 1:
				if (msg.obj != null) {
					m_lvMain.removeFooterView(footView);
					m_lstSoft.addAll((List<CSoft>) msg.obj);
					m_adp.setListCSoft(m_lstSoft);
					m_adp.notifyDataSetChanged();
				}
				break;
			case 5:
				m_load.setVisibility(View.GONE);
				m_list.setVisibility(View.GONE);
				m_err.setVisibility(View.VISIBLE);
				break;

			// Finds the row's button by the tag appname+appid (for example "Foo" and "12" give
			// "Foo12") and puts it back into its enabled install state. Nothing happens if that
			// row is not currently in the list.
			case 101:
				if (msg.getData().getString("appname") != null && msg.getData().getString("appid") != null) {
					String tmpAppName = msg.getData().getString("appname");
					String tmpAppID = msg.getData().getString("appid");
					if (m_lvMain.findViewWithTag(tmpAppName + tmpAppID) != null) {
						TextView tmpTxtV = (TextView) m_lvMain
								.findViewWithTag(tmpAppName + tmpAppID);
						tmpTxtV.setText("安装");
						tmpTxtV.setBackgroundResource(R.drawable.btn_ins);
						tmpTxtV.setTextColor(Color.WHITE);
						tmpTxtV.setEnabled(true);
					}
				}
				break;
			}
			// Runs after every message code, including unrecognised ones.
			if (m_adp != null) {
				m_adp.setState(true);
			}
		}
	};

	private PopupWindow pop;
	/**
	 * Closes the popup on a touch outside it; returning false lets the event continue.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				pop.dismiss();
			}
			return false;
		}
	};
	/**
	 * Pressing the menu key while the popup has focus closes it and consumes the key.
	 */
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& keyCode == KeyEvent.KEYCODE_MENU) {
				pop.dismiss();
				return true;
			}
			return false;
		}
	};
	/**
	 * One handler for every popup entry; the popup is dismissed after any choice.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_exit:
                Main_Home_Activity.this.finish();
                break;
			case R.id.menu_update:
				Toast.makeText(Main_Home_Activity.this, "已启动后台检测版本", Toast.LENGTH_SHORT)
						.show();
				// The update check runs on a worker thread, and its int result becomes msg.what
				// for upDateHandler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						int updateState = CTools.getInstance().updateMarket();
						upDateHandler.sendEmptyMessage(updateState);
					}
				}).start();
				break;
			case R.id.menu_about:
				Intent in = new Intent(Main_Home_Activity.this,
						Main_About.class);
				startActivity(in);
				break;
			case R.id.menu_feedback:
				final Dialog dlg = new Dialog(Main_Home_Activity.this);
				dlg.setTitle("反馈意见");
				dlg.show();
				// The field lookups below depend on this content view, so they must follow
				// setContentView.
				dlg.getWindow().setContentView(
						R.layout.soft_info_include_comment_dialog);
				final EditText edit = (EditText) dlg.getWindow().findViewById(
						R.id.commont_edit);
				edit.setTextColor(Color.BLACK);
				Button btnok = (Button) dlg.getWindow().findViewById(
						R.id.commont_ok);
				Button btncancle = (Button) dlg.getWindow().findViewById(
						R.id.commont_cancle);
				btnok.setTag("31921");
				btnok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Empty feedback is rejected with a toast and the dialog stays open.
						if (!edit.getText().toString().equals("")) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									// The text is encoded as GB2312 for the query string; if
									// encoding fails, the raw text is sent. The response is
									// ignored, and the request and connection manager are released
									// afterwards.
									String strEidt = edit.getText().toString();
									try {
										strEidt = URLEncoder.encode(strEidt,
												"gb2312");
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}
                                    HttpGet httpRes = new HttpGet(Main_Home_Activity.this.getString(R.string.comment_subURL) + "&id="
											+ "31921" + "&Content=" + strEidt);
                                    HttpClient httpcliget = CTools.getInstance()
											.createHttpClient();
									try {
										httpcliget.execute(httpRes);
									} catch (ClientProtocolException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
									httpRes.abort();
									if (httpcliget != null)
										httpcliget.getConnectionManager()
												.shutdown();
								}
							}).start();
							// The toast and dialog close happen immediately, before the upload
							// thread finishes.
							Toast.makeText(Main_Home_Activity.this,
									"您的建议我们已经收到", Toast.LENGTH_SHORT).show();
							dlg.cancel();
						} else {
							Toast.makeText(Main_Home_Activity.this,
									"请填写反馈意见", Toast.LENGTH_SHORT).show();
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
			case R.id.menu_setting:
                Intent settingIntent = new Intent(Main_Home_Activity.this, SettingActivity.class);
                startActivity(settingIntent);
                break;
			}
			if (pop.isShowing()) {
				pop.dismiss();
			}
		}
	};

	/**
	 * UPDATE_ABLE shows nothing here.
	 */
	private Handler upDateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_ERROR:
				Toast.makeText(Main_Home_Activity.this, "请求错误，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_ABLE:
				break;
			case UPDATE_NO_NEED:
				Toast.makeText(Main_Home_Activity.this, "已经是最新版本",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	public boolean getState() {
		return m_currentType == TYPE_MAIN;
	}

	/**
	 * Every key press is forwarded to the parent activity, which decides how it is handled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return getParent().onKeyDown(keyCode, event);
	}

    /**
     * Two tab titles, so getCount() returns 2 and m_Pager_fragment needs two entries.
     */
    private static final String[] PAGER_TITLE = { "精选推荐", "热门专题" };
    private static final int TYPE_MAIN = 0;
    private static final int TYPE_SUBJECT = 1;

    private Home_Subject_Fragment subject_fragment;
}
