/*
 * Shows the category screen, which has two states. In the root state a tab strip over a pager
 * shows the app and game category fragments. In the sub state enterToSubView fills parallel title
 * and id lists and builds one Sub_List_Fragment per title. A second pager and a title indicator
 * then show those fragments while the root layout is hidden; back() returns to the root state. An
 * options popup drives update checks, about, feedback, settings and exit, and an update result
 * returns to the UI thread through mHandler. Search, QR-code and key events are handed to the
 * parent activity, which must be a Main.
 */
package com.wj.market.kind;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.baidu.mobstat.StatService;
import com.viewpagerindicator.TabPageIndicator;
import com.viewpagerindicator.TitlePageIndicator;
import com.wj.factory.CTools;
import com.wj.factory.MyMenu;
import com.wj.market.Main;
import com.wj.market.Main_About;
import com.wj.market.R;
import com.wj.market.setting.SettingActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class Main_Kind_Activity extends FragmentActivity {
	private static final String TAG = "Main_Kind_Activity";

	/**
	 * Tab titles for the root pager; their order matches m_Pager_fragment_Root (app first, then
	 * game).
	 */
	private static final String[] PAGER_TITLE_Root = { "应用", "游戏" };
	private Fragment[] m_Pager_fragment_Root;

	/**
	 * Reported by getState(); enterToSubView sets it false and back() sets it true again.
	 */
	private boolean m_IsRootView = true;
	private TitlePageIndicator m_Indicator_subView;
	private ViewPager m_Pager_subView;
	/**
	 * The sub pager's fragments, indexed in step with subTitleList and subIdList; PagerBAdapter
	 * reads all three lists.
	 */
	private ArrayList<Fragment> m_Pager_fragment_subView = new ArrayList<Fragment>();
	private ArrayList<String> subTitleList = new ArrayList<String>();
	private ArrayList<String> subIdList = new ArrayList<String>();
	private TextView m_Title_subView;

	private LinearLayout m_pager_root_ll;

	private PopupWindow pop;

	/**
	 * Category id of the open sub view; createSubFragment passes it to every sub fragment.
	 */
	private String kindId;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadPager();
	}

	private void loadPager() {
		setContentView(R.layout.main_kind_activity);

		Kind_App_Fragment app_fragment = new Kind_App_Fragment();
		app_fragment.setRootActivity(this);

		Kind_Game_Fragment game_fragment = new Kind_Game_Fragment();
		game_fragment.setRootActivity(this);

		m_Pager_fragment_Root = new Fragment[] {
				app_fragment,
				game_fragment};
		
		// The popup's listeners are the fields declared below; lifecycle methods dismiss the
		// popup, so it must exist before onPause or onDestroy runs.
		pop = MyMenu.getMenu(this, listener, touchListener, keyListener);

		// init root page
		m_pager_root_ll = (LinearLayout) findViewById(R.id.main_kind_root);

		ViewPager m_Pager_Root = (ViewPager) findViewById(R.id.main_kind_pager_root);
		// getCount is 2, so positions are only 0 and 1 and the modulo in the adapter leaves them
		// unchanged.
		m_Pager_Root.setAdapter(new RootPagerAdapter(getSupportFragmentManager()));

		TabPageIndicator m_Indicator_Root = (TabPageIndicator) findViewById(R.id.main_kind_indicator_root);
		m_Indicator_Root.setViewPager(m_Pager_Root);

		
		// init subView
		m_Title_subView = (TextView) findViewById(R.id.main_kind_title_subView);
		
		ImageButton m_BackButtonB = (ImageButton) findViewById(R.id.main_kind_backButton_subView);
		m_BackButtonB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back();
			}
		});

		m_Pager_subView = (ViewPager) findViewById(R.id.main_kind_pager_subView);
		// The sub pager starts with an empty fragment list and gets its real pages when
		// enterToSubView runs.
		m_Pager_subView.setAdapter(new PagerBAdapter(getSupportFragmentManager()));

		m_Indicator_subView = (TitlePageIndicator) findViewById(R.id.main_kind_indicator_subView);
		m_Indicator_subView.setViewPager(m_Pager_subView);

		m_IsRootView = true;

		AQuery aQuery = new AQuery(this);
		// The root and sub headers each have their own search and QR buttons; both sets call the
		// same parent methods.
		aQuery.id(R.id.kind_search_btn).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((Main) getParent()).showView(3);
			}
		});
		aQuery.id(R.id.kind_sub_search_btn).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((Main) getParent()).showView(3);
			}
		});
		aQuery.id(R.id.kind_sub_qrcode_btn).clicked(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				((Main) getParent()).QRCode();
			}
		});
		aQuery.id(R.id.kind_qrcode_btn).clicked(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				((Main) getParent()).QRCode();
			}
		});
		
	}
	
	/**
	 * Closes the popup if it is still showing so it does not outlive the activity window.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (pop.isShowing())
			pop.dismiss();
	}
	
	/**
	 * Pairs with StatService.onResume in onResume, and also closes any open menu popup when the
	 * screen leaves the foreground.
	 */
	protected void onPause() {
		super.onPause();
        StatService.onPause(this);
		if (pop.isShowing())
			pop.dismiss();
	}

	protected void onResume() {
		super.onResume();
        StatService.onResume(this);
	}

	/**
	 * true ==> root page, false ==> sub page
	 * 
	 */
	public boolean getState() {
		return m_IsRootView;
	}

	/**
	 * The two fixed tabs, 最新 with id "2" and 热门 with id "3", come first, then the comma-separated
	 * extras in order. For example, subTitle "A,B" and subId "7,8" give titles [最新, 热门, A, B] and
	 * ids [2, 3, 7, 8].
	 */
	public void enterToSubView(String title, String subTitle, String id, String subId) {

		m_Title_subView.setText(title);
		kindId = id;

		subTitleList.clear();
		subIdList.clear();
		subTitleList.add("最新");
		subTitleList.add("热门");
		
		subIdList.add("2");
		subIdList.add("3");
		
		// With a null subTitle only the two fixed tabs are built, and subId is never split. When
		// subTitle is given, subId is expected to hold at least as many comma-separated ids.
		if (subTitle != null) {
			String[] tmpTitles = subTitle.split("\\,");
			String[] tmpIds = subId.split("\\,");
			
			for (int n = 0; n < tmpTitles.length; n ++) {
				subTitleList.add(tmpTitles[n]);
				subIdList.add(tmpIds[n]);
			}
		}

		// Positions 0 and 1 become kind-list fragments ordered by id 2 or 3. Later positions use
		// the subject list keyed by their own id, because Sub_List_Fragment branches on index < 2.
		createSubFragment(subIdList);

		// A fresh adapter makes the pager rebuild its pages from the new fragment list rather than
		// reuse pages from an earlier category.
		m_Pager_subView.setAdapter(new PagerBAdapter(getSupportFragmentManager()));
		// Opens on position 1, the 热门 tab, and moves the indicator to match before it refreshes.
		m_Pager_subView.setCurrentItem(1);

		m_Indicator_subView.setCurrentItem(1);
		m_Indicator_subView.notifyDataSetChanged();

		// exhibit the subview and change the state
		m_pager_root_ll.setVisibility(View.GONE);
		m_IsRootView = false;
	}

	/**
	 * Clears the sub fragments and notifies the adapter so its count drops to zero, then removes
	 * the pager's child views so no old page stays on screen under the root layout.
	 */
	public void back() {
		m_pager_root_ll.setVisibility(View.VISIBLE);

		m_Pager_fragment_subView.clear();
		m_Pager_subView.getAdapter().notifyDataSetChanged();
		m_Pager_subView.removeAllViews();

		m_IsRootView = true;
	}

	/**
	 * Builds one fragment for each entry in subTitleList. Each gets kindId, the id at the same
	 * position in subIdList, and its position, which Sub_List_Fragment uses to pick its URL.
	 */
	private void createSubFragment(ArrayList<String> kindIds) {
		m_Pager_fragment_subView.clear();
		for (int n = 0; n < subTitleList.size(); n ++) {
			Sub_List_Fragment recommendFragment = new Sub_List_Fragment();
			recommendFragment.setContentType(kindId, subIdList.get(n), n);
			m_Pager_fragment_subView.add(recommendFragment);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key press goes to the parent activity, so back and menu behaviour is decided
		// there.
		return getParent().onKeyDown(keyCode, event);
	}

	/**
	 * Pager adapter for the sub view; it reads the activity's lists directly, so it must be
	 * notified or replaced whenever they change.
	 */
	class PagerBAdapter extends FragmentStatePagerAdapter {
		public PagerBAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int item) {
			return m_Pager_fragment_subView.get(item);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return subTitleList.get(position);
		}

		@Override
		public int getCount() {
			return m_Pager_fragment_subView.size();
		}
	}

	class RootPagerAdapter extends FragmentStatePagerAdapter {

		public RootPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return m_Pager_fragment_Root[position % PAGER_TITLE_Root.length];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return PAGER_TITLE_Root[position % PAGER_TITLE_Root.length];
		}

		@Override
		public int getCount() {
			return PAGER_TITLE_Root.length;
		}
	}
	
	private OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_OUTSIDE is a touch outside the popup window; it closes the menu.
			if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				pop.dismiss();
			}
			// Returning false leaves the touch unconsumed.
			return false;
		}
	};

	private OnKeyListener keyListener = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean isOperated = false;
			// Only a menu key press is consumed; it closes the popup, so a second menu press
			// toggles the menu off.
			if(event.getAction()==KeyEvent.ACTION_DOWN){ 
				if(keyCode==KeyEvent.KEYCODE_MENU){
					pop.dismiss();
					isOperated = true;
				} 
			} 
			return isOperated;
		}
	};
	
	/**
	 * Handles the popup menu items; after any item, the popup is dismissed at the end if still
	 * showing.
	 */
	private OnClickListener listener = new OnClickListener() {

	public void onClick(View v) {

		final Dialog dlg;
		switch (v.getId()) {
		case R.id.menu_update:
			Toast.makeText(Main_Kind_Activity.this, "已启动后台检测版本", Toast.LENGTH_SHORT).show();
			// The update check runs off the UI thread. Its integer result becomes msg.what for
			// mHandler, which maps 0, 1 and -1 to the constants below.
			new Thread(new Runnable() {
				public void run() {
					int updateState = CTools.getInstance().updateMarket();
					
					mHandler.sendEmptyMessage(updateState);
				}
			}).start();
			
			break;
		case R.id.menu_about:
			Intent in = new Intent();
			in.setClass(Main_Kind_Activity.this, Main_About.class); 
			startActivity(in);
			break;
		
		case R.id.menu_feedback:
			
			// The dialog is shown before its window content is set, so the edit text and buttons
			// are looked up on the window after show().
			dlg = new Dialog(Main_Kind_Activity.this);
			dlg.setTitle("反馈意见");
			dlg.show();
			dlg.getWindow().setContentView(R.layout.soft_info_include_comment_dialog);

			final EditText edit = (EditText) dlg.getWindow().findViewById(R.id.commont_edit);
			edit.setTextColor(Color.BLACK);

			Button btnok = (Button) dlg.getWindow().findViewById(R.id.commont_ok);
			Button btncancle = (Button) dlg.getWindow().findViewById(R.id.commont_cancle);
			
			btnok.setTag("31921");
			
			
			btnok.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// Empty text only shows a prompt and leaves the dialog open.
					if (!edit.getText().toString().equals("")) {
						new Thread(new Runnable() {
						
							public void run() {
								String strEidt = edit.getText().toString();
								try {
									// The text is URL-encoded as GB2312 before it goes into the
									// query string; if that charset is unsupported, the raw text
									// is sent.
									strEidt = URLEncoder.encode(strEidt,"gb2312");
								} catch (UnsupportedEncodingException e1) {

									e1.printStackTrace();
								}
								// The request is a GET to the comment URL with a fixed id of 31921
								// and the feedback as the Content parameter; its response is not
								// read.
								HttpGet httpRes = new HttpGet(getString(R.string.comment_subURL) 
										+ "&id=" + "31921" + "&Content=" + strEidt);
								HttpClient httpcliget = CTools.getInstance().createHttpClient();

								try {
									httpcliget.execute(httpRes);
								} catch (ClientProtocolException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								// Aborting the request and shutting down the connection manager
								// releases the connection, whether execute succeeded or threw.
								httpRes.abort();
								
								if (httpcliget != null) {
									httpcliget.getConnectionManager().shutdown();
								}
							}
						}).start();
						// The thanks toast and dialog close happen at once, without waiting for
						// the background request.
						Toast.makeText(Main_Kind_Activity.this, "您的建议我们已经收到", Toast.LENGTH_SHORT).show();
						dlg.cancel();
					
					}
					else {
						Toast.makeText(Main_Kind_Activity.this, "请填写反馈意见", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			btncancle.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					dlg.cancel();
				}
			});
			break;
		case R.id.menu_setting:
			Intent i = new Intent();
			i.setClass(Main_Kind_Activity.this, SettingActivity.class);
			startActivity(i);
			break;
		case R.id.menu_exit:
			Main_Kind_Activity.this.finish();
			break;
		}
		
		if (pop.isShowing())
			pop.dismiss();
	}
	};
	
	private static final int UPDATE_NO_NEED = 1;

	private static final int UPDATE_ABLE = 0;

	private static final int UPDATE_ERROR = -1;
	/**
	 * This handler is created with the activity on the UI thread, so its toasts run there.
	 * UPDATE_ABLE shows nothing here, and codes other than 0, 1 and -1 are ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_ABLE:
				break;
			case UPDATE_NO_NEED:
				Toast.makeText(Main_Kind_Activity.this, "已经是最新版本",
						Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_ERROR:
				Toast.makeText(Main_Kind_Activity.this, "请求错误，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

}
