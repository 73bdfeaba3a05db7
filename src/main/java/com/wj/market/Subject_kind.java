/*
 * Fetches a list of subject categories from an XML address and shows it inside a parent activity
 * that hosts embedded activities. onCreate sets up the panels, then starts a background thread
 * running FirstAddList, which fills m_lstKind and posts message 0 or 2 to mHandler so the UI
 * thread can show the list or the error panel. Tapping a row starts Soft_group_list inside the
 * parent's container. The adapter fills each row with a cached or default icon, and its first
 * getView call schedules LoadIco to load icons for the visible rows asynchronously, matching each
 * row by an ImageView tag equal to the icon URL.
 */
package com.wj.market;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wj.factory.AsyncImageLoader;
import com.wj.factory.CTools;
import com.wj.factory.Ckind;

import java.util.List;

public class Subject_kind extends Activity {
	/**
	 * Panels for the loading, web, error and list states; the shown code keeps only one of them
	 * visible at a time, and m_web is always hidden.
	 */
	private LinearLayout m_load, m_web, m_err, m_list;
	private Button m_btnReload;
	private ListView m_lvMain;
	private CTools m_tools;
	private List<Ckind> m_lstKind;
	private Drawable m_defaultImg;
	private View footView;
	/**
	 * Set in onCreate and cleared by the first getView call, so the delayed icon load is scheduled
	 * only once after creation.
	 */
	private boolean m_fst;
	private Thread mThread;
	
	private int m_pagecount = 1;
	private int m_pages = 0;

	private ListAdpterForKind m_adp;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private String m_XmlPath = "";

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 0 means the fetch produced a list and 2 means it returned null; each success builds
			// a new adapter over the freshly fetched list.
			switch (msg.what) {
			case 0:
				if (m_lstKind != null) {
					m_load.setVisibility(View.GONE);
					m_list.setVisibility(View.VISIBLE);
					m_adp = new ListAdpterForKind(m_lstKind);
					m_lvMain.setAdapter(m_adp);
				}
				break;
			case 2:
				m_load.setVisibility(View.GONE);
				m_list.setVisibility(View.GONE);
				m_err.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.soft_main_list);

		m_load = (LinearLayout) findViewById(R.id.info_loading);
		m_web = (LinearLayout) findViewById(R.id.info_web);
		m_list = (LinearLayout) findViewById(R.id.info_list);
		m_err = (LinearLayout) findViewById(R.id.info_err);
		m_web.setVisibility(View.GONE);
		m_list.setVisibility(View.GONE);
		m_fst=true;

		m_tools = new CTools();
		m_defaultImg = getResources().getDrawable(R.drawable.woji);

		m_lvMain = (ListView) findViewById(R.id.info_listview);
		// 跳转
		m_lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				Main_Subject parentActivity = (Main_Subject) getParent();
				LinearLayout contain = (LinearLayout) parentActivity.findViewById(R.id.subject_body);
				contain.removeAllViews();
				Intent in = new Intent(Subject_kind.this.getParent(), Soft_group_list.class);
				Bundle bundle = new Bundle();
				// The position indexes m_lstKind directly, which matches the rows because the
				// adapter was built over that same list.
				bundle.putString("id", m_lstKind.get(position).getID());
				bundle.putString("kind", "0");
				in.putExtras(bundle);
				in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// The key "kind" plus the category id lets the manager reuse the embedded activity
				// it started before for the same category instead of creating a new one.
				LocalActivityManager manager = parentActivity.getLocalActivityManager();
				// 获取新的窗口Window
				Window window = manager.startActivity("kind"+m_lstKind.get(position).getID(), in);
				// 把新的窗口中的内容显示到主页面上
				contain.addView(window.getDecorView());
				parentActivity.setState(true);
			}
		});

		m_btnReload = (Button) findViewById(R.id.info_btn_reload);
		m_btnReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_err.setVisibility(View.GONE);
				m_web.setVisibility(View.GONE);
				m_list.setVisibility(View.GONE);
				m_load.setVisibility(View.VISIBLE);

				// All panels except loading are hidden before the list is fetched again on a new
				// thread.
				mThread = new Thread(FirstAddList);
				mThread.start();
			}
		});
		
		// The path must be set before the thread starts because FirstAddList reads it.
		m_XmlPath =getString(R.string.subjectXML);
		mThread = new Thread(FirstAddList);
		mThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (m_adp != null) {
			m_adp.notifyDataSetChanged();
		}
	}

	Runnable FirstAddList = new Runnable() {
		public void run() {
			try {
				// Runs off the UI thread; m_lstKind is read by the handler only after the message
				// below arrives.
				m_lstKind = m_tools.GetXMLfromUrlForKind(m_XmlPath);
				int msg;
				if (m_lstKind != null)
					msg = 0;
				else
					msg = 2;
				// If the fetch throws, no message is sent and the loading panel stays visible.
				mHandler.obtainMessage(msg).sendToTarget();
			} catch (Exception ex) {

			}
		}
	};

	public class ListAdpterForKind extends BaseAdapter {
		private List<Ckind> listkind;

		public ListAdpterForKind(List<Ckind> lstkind) {
			this.listkind = lstkind;
		}

		public int getCount() {
			return listkind.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.subject_list_item, null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) view.findViewById(R.id.subject_title);
				holder.tvContent = (TextView) view.findViewById(R.id.subject_info);
				holder.imgIco = (ImageView) view.findViewById(R.id.subject_ico);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.tvTitle.setText(listkind.get(position).getName());
			holder.tvContent.setText(listkind.get(position).getInfo());
			// Tagging the icon with its URL lets LoadIco and the image callback find this row by
			// findViewWithTag; a recycled row gets a new tag, so a late callback for the old URL
			// no longer finds it.
			holder.imgIco.setTag(listkind.get(position).getIcoUrl());
			
			if(m_fst){
				m_fst=false;
				// The 500 ms delay gives the ListView time to lay out its rows, so the visible
				// positions LoadIco reads refer to real rows.
				Handler handler = new Handler();  
		        handler.postDelayed(new fistLoadIco(), 500);
			}
			
			// Only the cache is checked here; rows whose icon is not cached keep the default image
			// until LoadIco delivers it.
			Drawable cachedImage = asyncImageLoader.loadDrawableFromCache(holder.imgIco.getTag().toString());
			if (cachedImage != null) {
				holder.imgIco.setImageDrawable(cachedImage);
			} else {
				holder.imgIco.setImageDrawable(m_defaultImg);
			}

			return view;
		}

		class ViewHolder {
			TextView tvTitle;
			TextView tvContent;
			ImageView imgIco;
		}
	}
	
	private void LoadIco(ListView view)
	{
		int intStart = view.getFirstVisiblePosition();
		int intEnd = view.getLastVisiblePosition();
		// The end is clamped to the item count, and the check below also skips that index, so with
		// 10 items only positions 0 to 9 are read.
		if (intEnd >= m_adp.getCount()) {
			intEnd = m_adp.getCount();
		}

		ImageView ivtmp = null;
		for (int i = intStart; i <= intEnd; i++) {
			if (i < m_lstKind.size()) {
				String imgUrl = m_lstKind.get(i).getIcoUrl();
				
				if (view.findViewWithTag(m_lstKind.get(i).getIcoUrl()) != null) {
					View imgV = view.findViewWithTag(m_lstKind.get(i).getIcoUrl());
					ivtmp = (ImageView) imgV;
				}
				// 将显示的ImageView的值，异步加载了给它
				if (ivtmp != null) {
					// A non-null return is applied at once; otherwise the callback re-finds the
					// view by the URL it receives.
					Drawable cachedImage = asyncImageLoader.loadDrawable(imgUrl,
							new AsyncImageLoader.ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable, String imageUrl) {
									View imgV = view.findViewWithTag(imageUrl);
									if (imgV != null) {
										((ImageView) imgV).setImageDrawable(imageDrawable);
									}
								}
							});

					if (cachedImage != null) {
						ivtmp.setImageDrawable(cachedImage);
					}
				}
			}
		}
	}
	/**
	 * Posted from getView by a Handler created on the UI thread, so LoadIco runs there.
	 */
	class fistLoadIco implements Runnable {  
        public void run() {  
        	LoadIco(m_lvMain);
          } 
     }
	
}
