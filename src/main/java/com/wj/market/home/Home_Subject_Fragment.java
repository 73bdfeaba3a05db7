/*
 * Shows a list of subject entries that come from a remote XML feed and are cached in the app's
 * private files as subject.xml. onActivityCreated wires up the views and starts a background
 * thread running FirstRootAddList. That thread refreshes the cache at most once per 24 hours,
 * parses the entries into m_lstKind and posts LOAD_DONE or LOAD_ERROR to mHandler. The handler
 * switches between the loading, list and error panels and attaches ListAdpterForKind. A tapped
 * entry passes its ID, info and icon URL to the root activity, and the reload button runs the same
 * load again.
 */
package com.wj.market.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.wj.factory.CTools;
import com.wj.factory.Ckind;
import com.wj.market.BaseFragment;
import com.wj.market.MarketApplication;
import com.wj.market.R;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class Home_Subject_Fragment extends BaseFragment {

	private CTools m_tools = CTools.getInstance();
	private String m_XmlPath = "";
	private AQuery m_aquery;
	private List<Ckind> m_lstKind;
	private ListAdpterForKind m_kind_adp;
	private Main_Home_Activity m_RootActivity;
	private Button m_btnReload;

	private LinearLayout m_load, m_list, m_err;
	private ListView m_lvMain;

	private int screenWidth;

	private Thread mRootThread;
	/**
	 * This is the app's files directory, which is also where openFileOutput in loadxml writes, so
	 * the File check in FirstRootAddList finds the saved subject.xml.
	 */
	private static final String CACHE_FILE_PATH = MarketApplication
			.getMarketApplicationContext().getFilesDir().getAbsolutePath();
	/**
	 * These are the message codes mHandler acts on; other values are ignored.
	 */
	private static final int LOAD_DONE = 0, LOAD_ERROR = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.soft_main_list, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 初始化根部件
		m_aquery = new AQuery(getView());
		// 获取屏幕宽度
		screenWidth = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();

		m_load = (LinearLayout) getView().findViewById(R.id.info_loading);
		m_list = (LinearLayout) getView().findViewById(R.id.info_list);
		m_err = (LinearLayout) getView().findViewById(R.id.info_err);
		// The list panel stays hidden until mHandler receives LOAD_DONE.
		m_list.setVisibility(View.GONE);
		m_lvMain = (ListView) getView().findViewById(R.id.info_listview);
		m_lvMain.setDividerHeight(0);
		m_lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes m_lstKind directly, because that is the same list the
				// adapter displays, so each row maps to its entry.
				Ckind ckind = m_lstKind.get(position);
				String kind_id = ckind.getID();
				String info = ckind.getInfo();
				String iconUrl = ckind.getIcoUrl();
				// If setRootActivity was never called, the hosting activity is cast to
				// Main_Home_Activity instead.
				if (m_RootActivity != null) {
					m_RootActivity.enterToSubView(kind_id, info, iconUrl);
				} else {
					((Main_Home_Activity) getActivity()).enterToSubView(
							kind_id, info, iconUrl);
				}
			}
		});
		// 设置重新加载按钮
		m_btnReload = (Button) getView().findViewById(R.id.info_btn_reload);
		m_btnReload.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				m_err.setVisibility(View.GONE);
				m_list.setVisibility(View.GONE);
				m_load.setVisibility(View.VISIBLE);
				// Each click starts a new thread, and the field is overwritten without stopping
				// any earlier one.
				mRootThread = new Thread(FirstRootAddList);
				mRootThread.start();
			}
		});

		// 获取XML地址
		m_XmlPath = getString(R.string.subjectXML);
		// The query parameter is appended to the feed URL from resources, so the same URL is used
		// both to fetch and to cache the list.
		m_XmlPath += "&Recommend=2";
		// 线程
		mRootThread = new Thread(FirstRootAddList);
		mRootThread.start();

	}

	/**
	 * 设置所属的ActivityRoot
	 * 
	 * @param rootActivity
	 */
	public void setRootActivity(Main_Home_Activity rootActivity) {
		m_RootActivity = rootActivity;
	}

	public class ListAdpterForKind extends BaseAdapter {

		private List<Ckind> listkind;

		public ListAdpterForKind(List<Ckind> lstkind) {
			listkind = lstkind;
		}

		@Override
		public int getCount() {
			return listkind.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows keep their child views in a ViewHolder tag, so findViewById runs only
			// when a row is first inflated.
			final ViewHolder holder;
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(
						R.layout.subject_list_item, null);
				holder = new ViewHolder();
				LinearLayout ll = (LinearLayout) view
						.findViewById(R.id.subject_ll);
				holder.tvTitle = (TextView) view.findViewById(R.id.subject_title);
				holder.imgIco = (ImageView) view.findViewById(R.id.subject_ico);

				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) ll
						.getLayoutParams();
				// The banner height keeps a fixed 50:110 ratio to screen width; with a width of
				// 1080 px, integer division gives 1080*50/110 = 490.
				linearParams.height = screenWidth * 50 / 110;
				ll.setLayoutParams(linearParams);

				view.setTag(holder);
			} else
				holder = (ViewHolder) view.getTag();

			Ckind ckind = listkind.get(position);

			holder.tvTitle.setText(ckind.getName());
			// When photos are turned off, only the loading drawable is shown and no image URL is
			// requested.
			if(GloubVariables.isShowPhoto()){
				m_aquery.id(holder.imgIco).image(ckind.getIcoUrl(), true, true, 0,
						R.drawable.banner_loading, MarketConstants.DEFAULT_BANNER_BITMAP, 0);
			} else {
				m_aquery.id(holder.imgIco).image(R.drawable.banner_loading);
			}

			return view;
		}

		class ViewHolder {
			TextView tvTitle;
			ImageView imgIco;
		}
	}

	/**
	 * Fetches uri and writes the response body to the named private file, but only on HTTP 200;
	 * any exception is swallowed, so a failed fetch writes nothing.
	 */
	private void loadxml(String uri, String fileName) {
		HttpClient httpclipost = null;
		HttpGet httpGet = new HttpGet(uri);
		HttpResponse httpResponse;

		try {
			httpclipost = m_tools.createHttpClient();
			httpResponse = httpclipost.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(httpResponse
						.getEntity());
				FileOutputStream outStream;
				outStream = getActivity()
						.openFileOutput(fileName, Context.MODE_PRIVATE);
				outStream.write(strResult.getBytes());
				outStream.close();
			}
			httpGet.abort();
		} catch (Exception e) {
		}

		// The client's connection manager is shut down whether or not the request succeeded.
		if (httpclipost != null) {
			httpclipost.getConnectionManager().shutdown();
		}
	}

	Runnable FirstRootAddList = new Runnable() {
		@Override
		public void run() {
			try {
				SharedPreferences settings = MarketApplication
						.getMarketApplicationContext().getSharedPreferences(
								getString(R.string.useriniXML), Context.MODE_PRIVATE);
				long time = settings.getLong("lastUpdateTime_subject", 0L);

				// A stored time of 0 (first run) always passes this check. The new timestamp is
				// saved before the download, so a failed download still delays the next attempt by
				// a full day.
				if ((time + 24 * 60 * 60 * 1000) <= System.currentTimeMillis()) {
					time = System.currentTimeMillis();
					SharedPreferences.Editor editor = settings.edit();
					editor.putLong("lastUpdateTime_subject", time);
					editor.commit();
					loadxml(m_XmlPath, "subject.xml");
				}

				File tmpf = new File(CACHE_FILE_PATH + "/subject.xml");

				// A cached file is parsed locally. A parse failure only prints the trace and
				// leaves m_lstKind unchanged, which can trigger the error panel below if it is
				// still null.
				if (tmpf.exists()) {
					try {
						m_lstKind = m_tools.GetCKindfromFile(tmpf);
					} catch (Exception e) {
						e.printStackTrace();

					}
				} else {
					// With no cache, the list is parsed straight from the URL, then fetched a
					// second time to create the cache file.
					m_lstKind = m_tools.GetXMLfromUrlForKind(m_XmlPath);
					loadxml(m_XmlPath, "subject.xml");
				}

				if (m_lstKind != null) {
					mHandler.sendEmptyMessage(LOAD_DONE);
				} else {
					mHandler.sendEmptyMessage(LOAD_ERROR);
				}
			} catch (Exception e) {
				mHandler.sendEmptyMessage(LOAD_ERROR);
			}
		}
	};
	
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_DONE:
				// Guards against m_lstKind being replaced by null between sending the message and
				// handling it.
				if (m_lstKind != null) {
					m_load.setVisibility(View.GONE);
					m_list.setVisibility(View.VISIBLE);
					m_kind_adp = new ListAdpterForKind(m_lstKind);
					m_lvMain.setAdapter(m_kind_adp);
				}
				break;
			case LOAD_ERROR:
				m_load.setVisibility(View.GONE);
				m_list.setVisibility(View.GONE);
				m_err.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
	};

}
