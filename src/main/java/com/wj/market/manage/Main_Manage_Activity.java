/*
 * Shows three management pages in a ViewPager with a tab indicator, and a popup menu for about,
 * update check, settings and exit. The page to open comes from the "page" extra, both at creation
 * and when a new intent arrives. The menu's touch, key and click listeners all close the shared
 * popup. The update check runs on a worker thread and reports its int result to mHandler as a
 * message code. Selecting a page clears the undo bar, asks the download or update page to show its
 * own, and calls the selected fragment's onResume.
 */
package com.wj.market.manage;

import android.content.Intent;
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.cocosw.undobar.UndoBarController;
import com.viewpagerindicator.TabPageIndicator;
import com.wj.factory.CTools;
import com.wj.factory.MyMenu;
import com.wj.market.Main_About;
import com.wj.market.R;
import com.wj.market.setting.SettingActivity;
import com.wj.market.util.MarketConstants;

public class Main_Manage_Activity extends FragmentActivity {

	/**
	 * Order matches the fragment array built in loadPager; its length is also the page count.
	 */
	private static final String[] PAGER_TITLE = { "下载管理", "已安装", "可更新" };

	private ViewPager m_Pager;
	/**
	 * Built once in loadPager; the adapter returns these same instances.
	 */
	private Fragment[] m_Pager_fragment;

	private TabPageIndicator m_IndicatorA;
	private PopupWindow pop;
	/**
	 * Returns false, so the touch is not consumed.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				pop.dismiss();
			}
			return false;
		}
	};
	/**
	 * A menu-key press closes the popup and is consumed; other keys pass through.
	 */
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& keyCode == KeyEvent.KEYCODE_MENU) {
				pop.dismiss();

				return true;
			}
			return false;
		}
	};
	private android.view.View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_about: {

				Intent in = new Intent(Main_Manage_Activity.this,
						Main_About.class);
				startActivity(in);
			}
				break;

			case R.id.menu_update:

				Toast.makeText(Main_Manage_Activity.this, "已启动后台检测版本",
						Toast.LENGTH_SHORT).show();

				// updateMarket runs off the main thread; its return value is used directly as the
				// message code.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// 更新应用商店
						int updateState = CTools.getInstance().updateMarket();
						mHandler.sendEmptyMessage(updateState);
					}
				}).start();

				break;

			case R.id.menu_setting: {
				Intent settingIntent = new Intent(Main_Manage_Activity.this,
						SettingActivity.class);
				startActivity(settingIntent);
			}
				break;

			case R.id.menu_exit:
				Main_Manage_Activity.this.finish();
				break;
			}

			if (pop.isShowing()) {
				pop.dismiss();
			}
		}
	};

	/**
	 * Codes match updateMarket's results; mHandler has no case for UPDATE_ABLE, so that result
	 * shows nothing.
	 */
	private static final int UPDATE_ERROR = -1;
	private static final int UPDATE_ABLE = 0;
	private static final int UPDATE_NO_NEED = 1;
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_ERROR:
				Toast.makeText(Main_Manage_Activity.this, "请求错误，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_NO_NEED:
				Toast.makeText(Main_Manage_Activity.this, "已经是最新版本",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before loadPager, because window features have to be requested before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadPager();

		// Below SDK 11 the content height is set to the screen height minus convertDipOrPx(80);
		// e.g. 800 px minus 120 leaves 680.
		if (MarketConstants.SDK_VERSION < 11) {
			ViewGroup vg = ((ViewGroup) this
					.findViewById(android.R.id.content));
			int screenHeight = this.getWindowManager().getDefaultDisplay()
					.getHeight();
			ViewGroup.LayoutParams lp = vg.getLayoutParams();
			lp.height = screenHeight - CTools.getInstance().convertDipOrPx(80);
			vg.setLayoutParams(lp);

		}

	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new extras; a missing "page" selects page 0.
		setIntent(intent);
		int tmpIndex = getIntent().getIntExtra("page", 0);

		m_Pager.setCurrentItem(tmpIndex);
		m_IndicatorA.setCurrentItem(tmpIndex);

	}

	private void loadPager() {
		setContentView(R.layout.main_mamage_activity);

		Intent from = getIntent();
		int tmpIndex = from.getIntExtra("page", 0);
		// The listeners above refer to pop, so it has to be built before the menu can be used.
		pop = MyMenu.getMenu(this, listener, touchListener, keyListener);
		m_Pager = (ViewPager) findViewById(R.id.main_manage_pager);
		m_Pager_fragment = new Fragment[] { new Manage_Download_Fragment(),
				new Manage_Install_Fragment(), new Manage_Update_Fragment() };

		m_Pager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

		m_IndicatorA = (TabPageIndicator) findViewById(R.id.main_manage_indicator);
		m_IndicatorA.setViewPager(m_Pager);
		m_Pager.setCurrentItem(tmpIndex);
		m_IndicatorA.setCurrentItem(tmpIndex);

		// The listener is set on the indicator, which is registered with the pager, so page
		// changes are observed through it.
		m_IndicatorA
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int index) {
						// Clears the previous page's undo bar before the new page shows its own.
						UndoBarController.clear(Main_Manage_Activity.this);
						if (index == 0) {
							((Manage_Download_Fragment) m_Pager_fragment[0])
									.showUndoBar();
						} else if (index == 2) {
							((Manage_Update_Fragment) m_Pager_fragment[2])
									.showUndoBar();
						}
						// Calls onResume directly so the selected page refreshes when it comes
						// into view.
						m_Pager_fragment[index].onResume();

					}

					@Override
					public void onPageScrolled(int position,
							float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});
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
		if (pop.isShowing()) {
			pop.dismiss();

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Passes every key to the parent activity; this needs the activity to have one, because
		// getParent returns null otherwise.
		return getParent().onKeyDown(keyCode, event);

	}

	class PagerAdapter extends FragmentStatePagerAdapter {
		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The modulo keeps the index within the three fragments, e.g. position 4 maps to 1.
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
}
