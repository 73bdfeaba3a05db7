/*
 * A home-screen fragment that shows a looping banner gallery as the header of a list, where the
 * list mixes title rows with rows of three recommended apps. A worker thread refreshes the
 * recommendation and banner XML into private files at most once every six hours, parses them from
 * that cache (or straight from the URL when no cache exists), and posts the result to a
 * main-thread Handler. The handler switches between the loading, body and error panels, builds
 * both adapters and starts a timer that advances the banner. The worker and the handler share
 * titleMap, recommendDTO and m_Banner, and isLive stops new worker runs after onDestroy.
 */
package com.wj.market.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.wj.factory.CTools;
import com.wj.factory.Ckind;
import com.wj.factory.SizingGallery;
import com.wj.market.BaseFragment;
import com.wj.market.MarketApplication;
import com.wj.market.R;
import com.wj.market.Soft_info_main;
import com.wj.market.entity.CRecommendDTO;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.MarketConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class Home_Recommend_Fragment extends BaseFragment {

	/**
	 * openFileOutput in loadxml writes into this same directory, so the worker reads the cached
	 * recommd.xml and banner.xml from here.
	 */
	private static final String CACHE_FILE_PATH = MarketApplication
			.getMarketApplicationContext().getFilesDir().getAbsolutePath();

	/**
	 * Set in onActivityCreated and cleared in onDestroy; the worker checks it only once, at its
	 * start, so a run already past that check finishes anyway.
	 */
	private boolean isLive;

	private View headView;
	private SizingGallery m_gallery;
	private ListView m_recommend_lv;
	private LinearLayout m_load, m_body, m_err;
	private Button m_reload;
	private GridAdpterForRecommd m_gadp;
	private ViewPager m_ViewPager;

	/**
	 * Must be called before onActivityCreated, because that is where the pager is handed to the
	 * gallery.
	 */
	public void setViewPager(ViewPager vpForGallery) {
		m_ViewPager = vpForGallery;
	}

	private List<Ckind> m_Banner;
	private ArrayList<CRecommendDTO> recommendDTO;
	private CTools m_tools = CTools.getInstance();
	private HashMap<Integer, String> titleMap;
	private AQuery m_AQuery;
	private Timer mTimer;

	private int screenWidth;

	/**
	 * Built in onActivityCreated before the first worker thread starts, so the worker never sees
	 * it null.
	 */
	private String m_XML_Banner;

	// 获取数据有误
	private static final int FAIL = 2;
	// 更新列表
	private static final int UPDATE_LIST = 4;

	/**
	 * Blocking network and file work; started on a new thread from onActivityCreated and from the
	 * reload button.
	 */
	private Runnable run = new Runnable() {

		@Override
		public void run() {
			if (isLive) {

				SharedPreferences sharedPreferences = MarketApplication.getMarketApplicationContext()
						.getSharedPreferences(getString(R.string.useriniXML), Context.MODE_PRIVATE);
				// 21600000 ms is six hours; with the default of 0 the first run always refreshes.
				// Example: last update at T, a refresh happens once now >= T + 21,600,000.
				long updateTime = sharedPreferences.getLong("lastUpdateTime", 0);
				// 判断是否到六小时更新的间隔
				if (21600000L + updateTime <= System.currentTimeMillis()) {
					// The timestamp is saved before the downloads, so a failed download is not
					// retried until the next six-hour window and the older cache stays in use.
					updateTime = System.currentTimeMillis();
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putLong("lastUpdateTime", updateTime);
					editor.commit();
					// 推荐程序信息
					loadxml(getString(R.string.recommdXML), "recommd.xml");
					// Banner文件
					loadxml(m_XML_Banner, "banner.xml");
				}
				// When parsing succeeds, the list holds the title map at index 0 and the DTO list
				// at index 1.
				List<Object> tmpLst = null;
				File tmpf = new File(CACHE_FILE_PATH + "/recommd.xml");
				if (tmpf.exists()) {
					try {
						tmpLst = m_tools.GetRecommendXMLfromFile(tmpf);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// No cache yet: the list is parsed straight from the URL, and on success
					// loadxml saves a copy so later runs read the file instead. On failure the
					// error panel is shown and the banner is never fetched.
					try {
						tmpLst = m_tools
								.GetRecommendXMLfromUrl(getString(R.string.recommdXML));
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (tmpLst == null) {
						mHandler.sendEmptyMessage(FAIL);
						return;
					} else {
						loadxml(getString(R.string.recommdXML), "recommd.xml");
					}
				}

				// 取Banner信息
				File tmpf2 = new File(CACHE_FILE_PATH + "/banner.xml");
				if (tmpf2.exists()) {
					try {
						m_Banner = m_tools.GetCKindfromFile(tmpf2);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				} else {
					// Same pattern for banners: read from the URL when no cache file exists, then
					// cache it.
					m_Banner = m_tools.GetXMLfromUrlForKind(m_XML_Banner);
					loadxml(m_XML_Banner, "banner.xml");
				}
				if (m_Banner == null || m_Banner.size() < 1) {
					m_gallery.setVisibility(View.GONE);
				}
				// The casts rely on the [titles, DTOs] layout noted above.
				if (tmpLst != null) {
					titleMap = (HashMap<Integer, String>) tmpLst.get(0);
					recommendDTO = (ArrayList<CRecommendDTO>) tmpLst.get(1);
					mHandler.obtainMessage(UPDATE_LIST).sendToTarget();
				} else {
					mHandler.obtainMessage(FAIL).sendToTarget();
				}
			}
		}
	};

	/**
	 * Created as a field, so it runs on the main thread; the worker and the timer only post
	 * messages here. FAIL and UPDATE_LIST come from the worker and 10 comes from the timer.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case FAIL:
				m_load.setVisibility(View.GONE);
				m_body.setVisibility(View.GONE);
				m_err.setVisibility(View.VISIBLE);
				break;
			case UPDATE_LIST:
				if (recommendDTO == null) {
					break;
				}
				// getActivity is null once the fragment is detached; the message is then dropped.
				if (getActivity() != null) {
					m_load.setVisibility(View.GONE);
					m_body.setVisibility(View.VISIBLE);
					m_err.setVisibility(View.GONE);
					m_gadp = new GridAdpterForRecommd(titleMap, recommendDTO);
					m_recommend_lv.setAdapter(m_gadp);
					// Each UPDATE_LIST calls init again, which schedules one more task on the same
					// Timer.
					setupViews();
					init();
				}
				break;
			case 1:
				m_load.setVisibility(View.GONE);
				m_body.setVisibility(View.GONE);
				m_err.setVisibility(View.GONE);
				break;
			case 10:
				// With one banner or none there is nothing to rotate to.
				if (m_Banner != null && m_Banner.size() > 1) {
					m_gallery.setSelection(m_gallery.getSelectedItemPosition() + 1);
				}
				break;
			// 获得Banner信息
			case 3:
				if (m_Banner != null) {
					m_load.setVisibility(View.GONE);
					m_body.setVisibility(View.VISIBLE);
					m_err.setVisibility(View.GONE);
					setupViews();
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_recommend, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isLive = false;
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		isLive = true;

		// Stored for ImageAdapter, which sizes the banner height from it.
		screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();

		m_AQuery = new AQuery(getView());
		m_load = (LinearLayout) getView().findViewById(R.id.info_loading);
		m_body = (LinearLayout) getView().findViewById(R.id.info_list);
		m_err = (LinearLayout) getView().findViewById(R.id.info_err);
		m_reload = (Button) getView().findViewById(R.id.info_btn_reload);
		// The header is added before any adapter is set, as older ListView versions require.
		headView = LayoutInflater.from(getActivity()).inflate(R.layout.banner_head, null);
		m_gallery = (SizingGallery) headView.findViewById(R.id.info_gallery);
		m_gallery.setVisibility(View.VISIBLE);
		m_gallery.setmPager(m_ViewPager);
		m_recommend_lv = (ListView) getView().findViewById(R.id.recommend_lv);
		m_recommend_lv.addHeaderView(headView);

		m_load.setVisibility(View.VISIBLE);
		m_body.setVisibility(View.GONE);
		m_err.setVisibility(View.GONE);

		// Banner list URL with the Recommend=4 parameter appended.
		m_XML_Banner = getString(R.string.subjectXML) + "&Recommend=4";

		Thread thread = new Thread(run);
		thread.start();

		m_gallery.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The gallery reports positions in the huge virtual range from ImageAdapter, so a
				// modulo maps them back to a real banner.
				Ckind bannerSoft = m_Banner.get(arg2 % m_Banner.size());
				((Main_Home_Activity) getActivity()).enterToSubView(bannerSoft.getID(),
						bannerSoft.getInfo(), bannerSoft.getIcoUrl());
			}
		});

		// Reload reruns the same worker, so the six-hour rule still decides whether to download
		// again.
		m_reload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				m_load.setVisibility(View.VISIBLE);
				m_body.setVisibility(View.GONE);
				m_err.setVisibility(View.GONE);
				Thread t = new Thread(run);
				t.start();
			}
		});
	}

	/**
	 * The selection starts at 0x3fffffff (1,073,741,823), near the middle of the Integer.MAX_VALUE
	 * count, so the user can scroll both ways. Example with 4 banners: 1073741823 % 4 = 3, so the
	 * fourth banner shows first.
	 */
	private void setupViews() {
		ImageAdapter adapter = new ImageAdapter(m_Banner);
		m_gallery.setAdapter(adapter);
		m_gallery.setSelection(0x3fffffff);
	}

	/**
	 * The first tick comes after 5 s and then every 25 s; the TimerTask runs on the timer's
	 * thread, so it only posts message 10 to the handler.
	 */
	private void init() {
		if (mTimer == null)
			mTimer = new Timer();
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(10);
			}
		}, 5000, 25000);
	}

	/**
	 * 下载uri的内容并保存到私有文件fileName中
	 */
	private void loadxml(String uri, String fileName) {
		// Runs on the worker thread. Only a 200 response is written, and MODE_PRIVATE replaces the
		// old file. Any exception is swallowed and leaves the previous cache in place. The
		// client's connection manager is shut down whether or not the request succeeded.
		HttpClient httpclipost = null;
		HttpGet getReq = new HttpGet(uri);
		try {
			httpclipost = m_tools.createHttpClient();
			HttpResponse reponse = httpclipost.execute(getReq);
			if (reponse.getStatusLine().getStatusCode() == 200) {
				String strResult = EntityUtils.toString(reponse.getEntity(), "UTF-8");
				// If the fragment is detached, getActivity returns null and the resulting
				// exception ends up in the catch below.
				FileOutputStream outStream = getActivity().openFileOutput(fileName,
						Context.MODE_PRIVATE);// 创建文件并写入文件信息
				outStream.write(strResult.getBytes());
				outStream.close();
			}
			getReq.abort();
		} catch (Exception e) {
		}
		if (httpclipost != null) {
			httpclipost.getConnectionManager().shutdown();
		}
	}

	/**
	 * Builds the list rows: positions that are keys in titles are title rows, and every other
	 * position shows three consecutive DTOs.
	 */
	private class GridAdpterForRecommd extends BaseAdapter {

		private List<CRecommendDTO> listappInfo;
		HashMap<Integer, String> titles;
		private int count = 0;
		private ArrayList<Integer> rowHasSord = new ArrayList<Integer>();
		private LayoutInflater li = getActivity().getLayoutInflater();

		public GridAdpterForRecommd(HashMap<Integer, String> title, ArrayList<CRecommendDTO> lstinfo) {
			listappInfo = lstinfo;
			titles = title;
			// Leftover DTOs are dropped. Example: 2 titles and 10 DTOs give 2 + 3 = 5 rows, and
			// the tenth DTO is never shown.
			count = titles.size() + (listappInfo.size() / 3);
			rowHasSord.clear();
			for (Integer i : titles.keySet()) {
				rowHasSord.add(i);
			}
			// The keys are sorted so the scan in getView can stop at the first title below the
			// position.
			Collections.sort(rowHasSord);
		}

		@Override
		public int getCount() {
			return count;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			ViewTitle tHolder = null;
			// The row type decides which layout is inflated and which holder is stored on the tag,
			// so a recycled view always matches its type.
			int type = getItemViewType(position);
			if (convertView == null) {
				switch (type) {
				case 0:
					convertView = li.inflate(R.layout.recommend_title, null);
					tHolder = new ViewTitle();
					tHolder.m_title = (TextView) convertView.findViewById(R.id.remmd_title_tv);
					convertView.setTag(tHolder);
					break;
				case 1:
					convertView = li.inflate(R.layout.recommd_grid_item, null);
					holder = new ViewHolder();
					holder.ll1 = (LinearLayout) convertView.findViewById(R.id.remmd_ll1);
					holder.ll2 = (LinearLayout) convertView.findViewById(R.id.remmd_ll2);
					holder.ll3 = (LinearLayout) convertView.findViewById(R.id.remmd_ll3);
					holder.title1 = (TextView) convertView.findViewById(R.id.remmd_ll1_title);
					holder.title2 = (TextView) convertView.findViewById(R.id.remmd_ll2_title);
					holder.title3 = (TextView) convertView.findViewById(R.id.remmd_ll3_title);
					holder.size1 = (TextView) convertView.findViewById(R.id.remmd_ll1_tv);
					holder.size2 = (TextView) convertView.findViewById(R.id.remmd_ll2_tv);
					holder.size3 = (TextView) convertView.findViewById(R.id.remmd_ll3_tv);
					holder.icon1 = (ImageView) convertView.findViewById(R.id.remmd_ll1_iv);
					holder.icon2 = (ImageView) convertView.findViewById(R.id.remmd_ll2_iv);
					holder.icon3 = (ImageView) convertView.findViewById(R.id.remmd_ll3_iv);
					convertView.setTag(holder);
					break;
				}
			} else {
				switch (type) {
				case 0:
					tHolder = (ViewTitle) convertView.getTag();
					break;
				case 1:
					holder = (ViewHolder) convertView.getTag();
					break;
				}
			}
			switch (type) {
			case 0:
				// Reads the fragment's titleMap, which is the same map this adapter was built
				// with.
				tHolder.m_title.setText(titleMap.get(position));
				break;
			case 1:
				// rowNum ends as the number of title positions before this row. Example: titles at
				// 0 and 4 and position 5 give rowNum 2, so the data row is 3 and it shows DTOs 9,
				// 10 and 11; position 1 gives rowNum 1 and DTOs 0 to 2.
				int rowNum = rowHasSord.size();
				for (int i = 0; i < rowHasSord.size(); i++) {
					if (position < rowHasSord.get(i)) {
						rowNum = i;
						break;
					}
				}
				// rowNum为该行之前的标题行数
				int rowInFirstTitle = position - rowNum;
				// 该行的第一个CRecommendDTO对象
				final CRecommendDTO dto1 = listappInfo.get(rowInFirstTitle * 3);
				holder.title1.setText(dto1.getTitle());
				holder.size1.setText(dto1.getSize());
				// When photos are turned off, the bundled placeholder is shown instead of loading
				// the icon URL.
				if (GloubVariables.isShowPhoto()) {
					m_AQuery.id(holder.icon1)
							.image(dto1.getImgurl(), true, true, 45, R.drawable.woji,
									MarketConstants.DEFAULT_BITMAP, 0);
				} else {
					m_AQuery.id(holder.icon1).image(R.drawable.woji);
				}
				// The listener is set again on every bind because recycled views would otherwise
				// open the previous row's app.
				holder.ll1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						// Details screen extras; "xml" is always passed as an empty string here.
						bundle.putString("xml", "");
						bundle.putString("title", dto1.getTitle());
						bundle.putString("ico", dto1.getImgurl());
						bundle.putString("size", dto1.getSize());
						bundle.putString("softid", dto1.getSoftid());
						bundle.putString("ver", dto1.getSoftVersion());
						bundle.putString("vercode", dto1.getVercode());
						bundle.putString("pname", dto1.getPname());
						bundle.putString("grade", dto1.getXingdeng());
						bundle.putString("url", dto1.getUrl());
						intent.putExtras(bundle);
						intent.setClass(getActivity(), Soft_info_main.class);
						startActivity(intent);
					}
				});

				final CRecommendDTO dto2 = listappInfo.get(rowInFirstTitle * 3 + 1);
				holder.title2.setText(dto2.getTitle());
				holder.size2.setText(dto2.getSize());
				if (GloubVariables.isShowPhoto()) {
					m_AQuery.id(holder.icon2)
							.image(dto2.getImgurl(), true, true, 45, R.drawable.woji,
									MarketConstants.DEFAULT_BITMAP, 0);
				} else {
					m_AQuery.id(holder.icon2).image(R.drawable.woji);
				}
				holder.ll2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("xml", "");
						bundle.putString("title", dto2.getTitle());
						bundle.putString("ico", dto2.getImgurl());
						bundle.putString("size", dto2.getSize());
						bundle.putString("softid", dto2.getSoftid());
						bundle.putString("ver", dto2.getSoftVersion());
						bundle.putString("vercode", dto2.getVercode());
						bundle.putString("pname", dto2.getPname());
						bundle.putString("grade", dto2.getXingdeng());
						bundle.putString("url", dto2.getUrl());
						intent.putExtras(bundle);
						intent.setClass(getActivity(), Soft_info_main.class);
						startActivity(intent);
					}
				});

				final CRecommendDTO dto3 = listappInfo.get(rowInFirstTitle * 3 + 2);
				holder.title3.setText(dto3.getTitle());
				holder.size3.setText(dto3.getSize());
				if (GloubVariables.isShowPhoto()) {
					m_AQuery.id(holder.icon3)
							.image(dto3.getImgurl(), true, true, 45, R.drawable.woji,
									MarketConstants.DEFAULT_BITMAP, 0);
				} else {
					m_AQuery.id(holder.icon3).image(R.drawable.woji);
				}
				holder.ll3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("xml", "");
						bundle.putString("title", dto3.getTitle());
						bundle.putString("ico", dto3.getImgurl());
						bundle.putString("size", dto3.getSize());
						bundle.putString("softid", dto3.getSoftid());
						bundle.putString("ver", dto3.getSoftVersion());
						bundle.putString("vercode", dto3.getVercode());
						bundle.putString("pname", dto3.getPname());
						bundle.putString("grade", dto3.getXingdeng());
						bundle.putString("url", dto3.getUrl());
						intent.putExtras(bundle);
						intent.setClass(getActivity(), Soft_info_main.class);
						startActivity(intent);
					}
				});
				break;
			}
			return convertView;
		}

		class ViewHolder {
			LinearLayout ll1, ll2, ll3;
			ImageView icon1, icon2, icon3;
			TextView title1, title2, title3;
			TextView size1, size2, size3;
		}

		class ViewTitle {
			TextView m_title;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (titles.containsKey(position)) {
				return 0;
			}
			return 1;
		}
	}

	private class ImageAdapter extends BaseAdapter {

		private List<Ckind> mlstSoft;

		public ImageAdapter(List<Ckind> lstSoft) {
			mlstSoft = lstSoft;
		}

		@Override
		public int getCount() {
			// Reporting Integer.MAX_VALUE makes the gallery look endless; getView maps each
			// position back with a modulo.
			return (mlstSoft != null && mlstSoft.size() >= 1) ? Integer.MAX_VALUE : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// For negative positions one list length is added; the modulo below then indexes the
			// list.
			if (position < 0) {
				position = position + mlstSoft.size();
			}
			ViewHolder holder;
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.banner_item, null);
				holder = new ViewHolder();
				holder.imgHeightLL = (LinearLayout) view.findViewById(R.id.banner_height_ll);
				LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) holder.imgHeightLL
						.getLayoutParams();
				// The banner height is 7/18 of the screen width, e.g. 720 px wide gives 280 px.
				linearParams.height = screenWidth * 7 / 18;
				holder.imgHeightLL.setLayoutParams(linearParams);
				holder.imgIco = (ImageView) view.findViewById(R.id.banner_img);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// getCount is below 1 only when the banner list is null or empty, so the loading image
			// stands in.
			if (getCount() < 1) {
				holder.imgIco.setBackgroundResource(R.drawable.banner_loading);
			} else {
				if (GloubVariables.isShowPhoto()) {
					m_AQuery.id(holder.imgIco)
							.image(mlstSoft.get(position % mlstSoft.size()).getIcoUrl(), true, true, 0,
									R.drawable.banner_loading, MarketConstants.DEFAULT_BANNER_BITMAP, -1);
				} else {
					m_AQuery.id(holder.imgIco).image(R.drawable.banner_loading);
				}
			}
			return view;
		}

		class ViewHolder {
			ImageView imgIco;
			LinearLayout imgHeightLL;
		}
	}

}
