/*
 * Builds a recommended-apps screen with an endless banner gallery above a grid of apps, both
 * filled from two XML feeds. A background Runnable downloads the feeds at most once every 24 hours
 * into private files, parses the files (or the URLs when no file exists yet) into m_list and
 * m_Banner, and then posts a message to mHandler. On the main thread mHandler switches between the
 * loading, body, web and error panels and attaches the adapters. Grid icons start as the cached
 * image or a default, and real images load for the visible rows only when scrolling stops.
 * Clicking a banner or grid item opens Soft_info_main with that app's fields in a Bundle.
 */
package com.wj.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wj.factory.AsyncImageLoader;
import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.factory.SizingGallery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Shows one of four panels (loading, web, body, error) at a time, driven by messages from a
 * background download thread.
 */
public class Home_recommd extends Activity {
	
	//加载信息布局
	private LinearLayout m_load;
	private LinearLayout m_web;
	private LinearLayout m_body;
	private LinearLayout m_err;
	
	//功能
	private CTools m_tools;
	/**
	 * Set true per activity instance; the first getView call clears it so the delayed first-screen
	 * icon load is scheduled only once.
	 */
	private boolean m_fst =true;
	
	private Button m_reload;
	/**
	 * Written by the worker thread and read on the main thread only after mHandler receives
	 * message 4.
	 */
	private List<CSoft> m_list;
	private List<CSoft> m_Banner;
	private GridView m_gridV;
	private ListView m_listV;
	private WebView m_webV;
	private SizingGallery m_gallery;
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private GridAdpterForRecommd m_gadp;
	private String m_XML_Banner;
	private Drawable m_defaultImg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.soft_main_list);
		m_defaultImg =getResources().getDrawable(R.drawable.woji);
		m_load = (LinearLayout)findViewById(R.id.info_loading);
		m_web = (LinearLayout)findViewById(R.id.info_web);
		m_body = (LinearLayout)findViewById(R.id.info_list);
		m_err = (LinearLayout)findViewById(R.id.info_err);
		
		m_reload = (Button)findViewById(R.id.info_btn_reload);
		
		m_gallery = (SizingGallery)findViewById(R.id.info_gallery);
		m_gallery.setVisibility(View.VISIBLE);
		m_listV = (ListView)findViewById(R.id.info_listview);
		m_gridV = (GridView)findViewById(R.id.info_gridview);
		
		// Starts with only the loading panel visible until the worker thread reports success or
		// failure.
		m_load.setVisibility(View.VISIBLE);
		m_body.setVisibility(View.GONE);
		m_web.setVisibility(View.GONE);
		m_err.setVisibility(View.GONE);
		m_listV.setVisibility(View.GONE);
		
		m_webV = (WebView)findViewById(R.id.info_webview);
		
		m_tools =new CTools();
    	
		m_XML_Banner =getString(R.string.BannerXML);
    	
    	//设置web的属性
    	WebSettings webset =m_webV.getSettings();
    	webset.setJavaScriptEnabled(true);
    	webset.setLightTouchEnabled(true);
    	webset.setSavePassword(false);
    	webset.setSaveFormData(false);
    	webset.setUseWideViewPort(true);
    	m_webV.clearCache(true);
    	m_webV.setVerticalScrollBarEnabled(false);
    	m_webV.setHorizontalScrollBarEnabled(false);
    	
    	// Network and file work runs off the main thread; results reach the UI only through
    	// mHandler.
    	Thread thread = new Thread(run);
    	thread.start();
		
      //绑定gallery项的单击事件
        m_gallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

                 if (m_Banner == null || m_Banner.isEmpty()) {
                     return;
                 }
                 Intent intent = new Intent();
			     Bundle bundle = new Bundle();
			     bundle.putString("xml", "");
			     // The gallery adapter reports Integer.MAX_VALUE items, so the position is wrapped
			     // by the list size: position 1073741823 with 5 banners gives index 3.
			     bundle.putString("title", m_Banner.get(arg2%m_Banner.size()).getTitle());
			     bundle.putString("ico", m_Banner.get(arg2%m_Banner.size()).getIcoUrl());
			     bundle.putString("size", m_Banner.get(arg2%m_Banner.size()).getSize());
			     bundle.putString("softid",m_Banner.get(arg2%m_Banner.size()).getSoftID());
			     bundle.putString("ver", m_Banner.get(arg2%m_Banner.size()).getVer());
			     bundle.putString("vercode",m_Banner.get(arg2%m_Banner.size()).getVerCode());
			     bundle.putString("pname",m_Banner.get(arg2%m_Banner.size()).getPackageName());
			     intent.putExtras(bundle);
			     intent.setClass(Home_recommd.this,Soft_info_main.class);
			     startActivity(intent);
			}
    	
        });
		
		//绑定按钮(重新加载的)的单击事件
		m_reload.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Resets to the loading panel and reruns the same Runnable, which reparses the
				// files and posts message 4 or 2 again.
				m_load.setVisibility(View.VISIBLE);
				m_body.setVisibility(View.GONE);
				m_web.setVisibility(View.GONE);
				m_err.setVisibility(View.GONE);
				Thread t = new Thread(run);
				t.start();	
				
			}
			
		});
		
		//绑定gridview的滚动事件
		m_gridV.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			//滚动状态改变时调用
			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				// Icons load only when scrolling stops, so a fling does not start a download for
				// every row it passes.
				if (scrollState == SCROLL_STATE_IDLE) {
					LoadIco((GridView) view);//应用在前台显示的图片
				}
			}
		
		});
		
		
		m_gridV.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

                  
                 Intent intent = new Intent();
			     Bundle bundle = new Bundle();
			     bundle.putString("xml", "");
			     // The position is used directly as a list index; getCount trims to a multiple of
			     // 3, so it stays below m_list.size().
			     bundle.putString("title", m_list.get(arg2).getTitle());
			     bundle.putString("ico", m_list.get(arg2).getIcoUrl());
			     bundle.putString("size", m_list.get(arg2).getSize());
			     bundle.putString("softid",m_list.get(arg2).getSoftID());
			     bundle.putString("ver", m_list.get(arg2).getVer());
			     bundle.putString("vercode", m_list.get(arg2).getVerCode());
			     bundle.putString("pname", m_list.get(arg2).getPackageName());
			     intent.putExtras(bundle);
			     intent.setClass(Home_recommd.this,Soft_info_main.class);
			     startActivity(intent); 
			}
			
		});
	}
	
	/**
	 * 延时加载首屏要显示的gridv的图标
	 * 
	 * */
	class  fistLoadIco implements Runnable{

		@Override
		public void run() {
		      // Needed because no scroll-idle event arrives before the first screen is drawn, so
		      // the initial visible icons would otherwise stay at the default image.
		      LoadIco(m_gridV); 
		}
		
	}
  /**
   * 根据第一项，最后一项索引值加载要显示的应用图片
   * 
   * @param grid
   */
  public void LoadIco(AbsListView grid ){
          
		View view;
		int intStart =grid.getFirstVisiblePosition();
		int intEnd = grid.getLastVisiblePosition();
		
		// The last position is capped at the adapter count, but the loop is inclusive, so the
		// index-range check below still guards m_list.
		if(intEnd >=m_gadp.getCount()){
			intEnd=m_gadp.getCount();
		}
		for(;intStart<=intEnd;intStart++){
			
			if(intStart <m_list.size()){
				String imgUrl = m_list.get(intStart).getIcoUrl();
				// getView tags each icon ImageView with its icon URL, so this finds the view
				// currently showing that app; rows recycled off screen are skipped.
				if(grid.findViewWithTag(m_list.get(intStart).getIcoUrl())!=null){
				    view =grid.findViewWithTag(m_list.get(intStart).getIcoUrl());
					ImageView imgV1 =(ImageView) view;
					asyLoadImg(grid, imgUrl, imgV1);
				}
			}
		}
		
  }
  
	/**
	 * 公共部分，图片加载
	 * 
	 * */
	private void asyLoadImg(View view ,String imgUrl, ImageView imgV){

    	  // Returns a cached drawable at once, or null while the loader fetches the image and
    	  // later calls imageLoaded.
    	  Drawable cachedImage = asyncImageLoader.loadDrawable(imgUrl, new AsyncImageLoader.ImageCallback() {
            public void imageLoaded(Drawable imageDrawable,String imageUrl) {
              // The view is looked up again by URL tag, so a late image goes to whichever view now
              // carries that URL, or is dropped if none does.
              View imgV =view.findViewWithTag(imageUrl);
              if(imgV!=null){
                  ((ImageView)imgV).setImageDrawable(imageDrawable);
              }
            }
          });    	  
    	  if (cachedImage != null) {
    		  imgV.setImageDrawable(cachedImage);
            }
      }   
  /**
   * 
   * 创建适配器
   * 
   * */
  
	private class GridAdpterForRecommd extends BaseAdapter{
		private List<CSoft> listappInfo;

		public GridAdpterForRecommd(List<CSoft> lstinfo) {
			listappInfo = lstinfo;
			// Rounds the count down to a multiple of 3: 10 items give 9 and 2 items give 0.
			count=listappInfo.size()-(listappInfo.size()%3);
		}
		
		public void setlst(List<CSoft> appInfo){
			// Only the list is replaced; getCount keeps the value computed in the constructor.
			listappInfo=appInfo;
		}

		private int count=0;
	    /**
	     * Holds three columns, but getView fills only the first column's fields.
	     */
	    class ViewHolder{
	    	//第一列
	    	TextView m_txtTitle1;
	    	TextView m_txtSize1;
	    	ImageView m_ico1;
	    	LinearLayout m_table1;
	    	//第二列
	    	TextView m_txtTitle2;
	    	TextView m_txtSize2;
	    	ImageView m_ico2;
	    	LinearLayout m_table2;
	    	//第三列
	    	TextView m_txtTitle3;
	    	TextView m_txtSize3;
	    	ImageView m_ico3;
	    	LinearLayout m_table3;
	    }

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.recommd_grid_item, null);
				viewHolder = new ViewHolder();
				//列1
				viewHolder.m_txtSize1 =(TextView)convertView.findViewById(R.id.recommd_grid_size); 
				viewHolder.m_txtTitle1 =(TextView)convertView.findViewById(R.id.recommd_grid_title); 
				viewHolder.m_ico1 =(ImageView)convertView.findViewById(R.id.recommd_grid_im); 
				        
				convertView.setTag(viewHolder);
			} else {
				viewHolder =(ViewHolder) convertView.getTag();
			}
			viewHolder.m_txtSize1.setTag(listappInfo.get(position));
			// The URL tag ties this ImageView to LoadIco and to the async callback, which both
			// locate it by this tag.
			viewHolder.m_ico1.setTag(listappInfo.get(position).getIcoUrl());
            viewHolder.m_txtTitle1.setText(listappInfo.get(position).getTitle());
            viewHolder.m_txtSize1.setText(listappInfo.get(position).getSize());
            
			// Shows a cached image only; any download is left to LoadIco so that building rows
			// never starts a network request.
			Drawable cachedImage = asyncImageLoader.loadDrawableFromCache(viewHolder.m_ico1.getTag().toString());
			if (cachedImage != null) {
				viewHolder.m_ico1.setImageDrawable(cachedImage);
			}else{
				viewHolder.m_ico1.setImageDrawable(m_defaultImg);
			}
			
	          if(m_fst){
	        	  m_fst=false;
	      		// The Handler is created on the thread calling getView, so fistLoadIco runs there
	      		// about 500 ms later, after the grid has laid out its first rows.
	      		Handler handler = new Handler();
	      		handler.postDelayed(new fistLoadIco(), 500);
	          }
            return convertView;
		}
	}

	/**
	 * 新线程
	 * */
    private Runnable run = new Runnable(){

		@Override
		public void run() {
			//更新xml文件，1天更新一次
			SharedPreferences sp= getSharedPreferences(getString(R.string.useriniXML), Context.MODE_PRIVATE);
			long llastUpdateTime= sp.getLong("lastUpdateTime", 0);
			// 3600*1000*24 is 86,400,000 ms, one day; a missing key reads as 0, so the first run
			// always refreshes.
			if(llastUpdateTime+3600*1000*24<=System.currentTimeMillis()){
			    // The new time is saved before downloading, so a failed download is not retried
			    // until the next day.
			    llastUpdateTime =System.currentTimeMillis();
				sp = getSharedPreferences(getString(R.string.useriniXML), Context.MODE_PRIVATE);
			    SharedPreferences.Editor sharedata = sp.edit();
				sharedata.putLong("lastUpdateTime", llastUpdateTime);
				sharedata.commit();
				
				loadxml(getString(R.string.recommdXML),"recommd.xml");
				loadxml(m_XML_Banner,"banner.xml");
			}
	    	
		    	// A saved file takes priority over the network; a parse exception leaves m_list as
		    	// it was, null on a first run.
		    	File tmpf = new File(getFilesDir()+"/recommd.xml"); 
		    	if(tmpf.exists()){
			        try {
						m_list =m_tools.GetXMLfromFile(tmpf);
					} catch (Exception e) {
						e.printStackTrace();
					}
		    	}
		    	else{
		        // When no file exists yet, the list is parsed straight from the URL and the feed
		        // is then saved for later runs.
		        m_list =m_tools.GetXMLfromUrl(getString(R.string.recommdXML));
		        loadxml(getString(R.string.recommdXML),"recommd.xml");
		    	}
		   
		    	
		    	tmpf = new File(getFilesDir()+"/banner.xml"); 
		    	if(tmpf.exists()){
			        try {
						m_Banner =m_tools.GetXMLfromFile(tmpf);
					} catch (Exception e) {
						e.printStackTrace();
					}
		    	}
		    	else{
		    	   // m_Banner may stay null; ImageAdapter then shows the loading image instead of
		    	   // banners.
		    	   m_Banner=m_tools.GetXMLfromUrl(m_XML_Banner) ;
		    	   loadxml(m_XML_Banner,"banner.xml");
		    	}

				// Success depends only on the app list; a missing banner list still shows the
				// body.
				if(m_list!=null){		
					mHandler.obtainMessage(4).sendToTarget();	
				}else{
					mHandler.obtainMessage(2).sendToTarget();
				}
		    	
		}
    };
    

	
	
	/**
	 * Created as a field initializer on the activity's thread, so handleMessage runs on the main
	 * thread even when messages come from the worker thread or a Timer.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				//加载h5
				m_load.setVisibility(View.GONE);
				m_body.setVisibility(View.GONE);
				m_web.setVisibility(View.VISIBLE);
				m_err.setVisibility(View.GONE);
				break;
			case 2:
				//加载列表失败时
				m_load.setVisibility(View.GONE);
                m_body.setVisibility(View.GONE);
                m_web.setVisibility(View.GONE);
				m_err.setVisibility(View.VISIBLE);
				break;
			case 3:
		        if(m_Banner!=null){
					m_load.setVisibility(View.GONE);
					m_body.setVisibility(View.VISIBLE);	
					m_web.setVisibility(View.GONE);
					m_err.setVisibility(View.GONE);
			        setupViews();		
		        }
		       break; 
			case 4:
		        if(m_list!=null){
					m_load.setVisibility(View.GONE);
					m_body.setVisibility(View.VISIBLE);	
					m_web.setVisibility(View.GONE);
					m_err.setVisibility(View.GONE);

					// A new adapter is built on each success, including after a reload, so
					// getCount is recomputed from the current m_list.
					m_gadp = new GridAdpterForRecommd(m_list);
					m_gridV.setAdapter(m_gadp);
			        setupViews();	
		        }
		       break; 
			case 10:
				// Advances the banner by one; with the endless adapter there is no end to run
				// into.
				m_gallery.setSelection(m_gallery.getSelectedItemPosition()+1);
				break;
			}
		}

	};
	
	
    /** 
     * gallery 适配器
     * 
     * */
    private class ImageAdapter extends BaseAdapter {

        private List<CSoft> mlstSoft;

        private Context mContext;

        public ImageAdapter(Context c,List<CSoft> lstSoft) {
            mContext = c;
            mlstSoft =lstSoft;
        }

        public int getCount() {
            // Reports Integer.MAX_VALUE items so the gallery scrolls as if endless; getView wraps
            // each position onto the real list.
            return Integer.MAX_VALUE;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {

            if(position<0){
        	position+=mlstSoft.size();
            }
      
            ViewHolder viewHolder=null;

            if (convertView == null) {
	            convertView = getLayoutInflater().inflate(R.layout.banner_item, null);
	            viewHolder = new ViewHolder();
	              
	            viewHolder.imgIco = (ImageView)convertView.findViewById(R.id.banner_img);  
	            convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();              
            }
            // A null or empty list shows the loading drawable in every slot, so the gallery still
            // renders before banners arrive.
            if (mlstSoft == null || mlstSoft.size()<1){

	              m_tools.LoadBackGroundRes(R.drawable.banner_loading, viewHolder.imgIco, mContext); 	              
            }
            else{
            	
            	// Wraps the position by the list size, so banners repeat in order as the gallery
            	// moves.
            	m_tools.LoadImage(mlstSoft.get(position%mlstSoft.size()).getIcoUrl(),viewHolder.imgIco,R.drawable.banner_loading,Home_recommd.this);

             }
            return convertView;
        }
        
        class ViewHolder {
            
            ImageView imgIco;
            
        }        
    }  


	
	
	
	/**
	 * 计时器
	 * 
	 * */
	private void init() {

		// Timer tasks run on the Timer's own thread, so the tick is sent to mHandler instead of
		// touching the gallery directly.
		Timer timer = new Timer();
		// 参数：
		// 5000，延时5秒后执行。
		// 5000，每隔5秒执行1次task。
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(10);
			}
		}, 5000, 5000);
	}
    
	
	private void setupViews() {

		ImageAdapter adapter=new ImageAdapter(this,m_Banner);
		m_gallery.setAdapter(adapter);
		// Starts at 1073741823, the middle of the endless range, so the user can also scroll left
		// for a long way.
		m_gallery.setSelection(Integer.MAX_VALUE/2);//设置gallery可以一直向左滚动

		m_gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});

	}
	
	public String convertToString(InputStream inputStream) {

		StringBuffer string = new StringBuffer();
		 
		BufferedReader reader = new BufferedReader(new InputStreamReader(	inputStream));

		String line;

		try {

			// Each line gets a trailing newline, the last one included; a read error ends the loop
			// and returns whatever was read so far.
			while ((line = reader.readLine()) != null) {
				string.append(line + "\n");
			}
		} catch (Exception e) {
		}

		return string.toString();
	}
	
	
	/**
	 * 处理web本地跳转
	 * 
	 * */
	public boolean shouldOverrideUrlLoading(WebView view, String urlConection) {

		// Returns true only when the URL answers 200 and was loaded into the view; a non-200
		// status or any exception returns false.
		boolean bstate = true;

		HttpGet httpGet = new HttpGet(urlConection);

		HttpClient httpClient = m_tools.createHttpClient();

		try {

			// The GET runs on the calling thread and blocks until the server answers or fails.
			HttpResponse response = httpClient.execute(httpGet);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				view.loadUrl(urlConection);
			} else {

				bstate = false;

			}
		} catch (Exception e) {

			bstate = false;
		}
		// Runs after every path through the try, so the request is aborted and the connection
		// manager shut down whether or not loading succeeded.
		httpGet.abort();
		httpClient.getConnectionManager().shutdown();
		return bstate;
	}
	/**
	 * 下载xml文件 
	 * 
	 * */
    private void loadxml(String uri,String fileName){
    	 String strResult;
	    	HttpClient hc =null;
	    	//下载xml文件
	    	HttpGet httpGet = new HttpGet(uri);
	    	try {
	    		hc =m_tools.createHttpClient();
	    		HttpResponse httpResponse = hc.execute(httpGet);
						
				// Only a 200 response replaces the private file; any other status or exception
				// leaves the existing file untouched.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					strResult = EntityUtils.toString(httpResponse.getEntity());
					FileOutputStream outStream = openFileOutput(fileName,Context.MODE_PRIVATE);
					try {
						// getBytes uses the platform default charset, so the saved file's encoding
						// follows the device default.
						outStream .write(strResult.getBytes());
					} finally {
						outStream .close();
					}
				} 
				httpGet.abort();
				} catch (Exception e) {
		
				}
	    	 if(hc!=null)
	    	 hc.getConnectionManager().shutdown();
    }
 
  
}
