/*
 * Shows the app category menu as a list that is fetched and parsed off the main thread.
 * onActivityCreated binds the views, reads the menu URL from a string resource and starts
 * FirstAddList. FirstAddList downloads the raw XML when a two-day timestamp has lapsed, then
 * parses a cached file if one exists or else fetches from the URL. Either worker stores the parsed
 * list in m_lstSoft and signals mHandler, which then shows the list or the error panel. The reload
 * button runs toulanAddList, which always fetches from the URL.
 */
package com.wj.market.kind;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.wj.factory.CTools;
import com.wj.market.BaseFragment;
import com.wj.market.MarketApplication;
import com.wj.market.R;
import com.wj.market.entity.CKindDTO;
import com.wj.market.util.MarketConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Kind_App_Fragment extends BaseFragment implements AdapterView.OnItemClickListener{
	
	private LinearLayout m_load;
	private LinearLayout m_err;
	private Button m_btnReload;
	private ListView m_listview;
	/**
	 * Written by the worker threads and read by mHandler and onItemClick; row positions index
	 * straight into it, so it must be the same list the current adapter was built from.
	 */
	private List<CKindDTO> m_lstSoft;
	private String m_XmlPath;
	/**
	 * Optional; when it is null, onItemClick casts the host activity instead, so the host must
	 * then be a Main_Kind_Activity.
	 */
	private Main_Kind_Activity m_RootActivity;
	public void setRootActivity(Main_Kind_Activity rootActivity)
	{
		m_RootActivity=rootActivity;
	}
	
	public Kind_App_Fragment() {
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_kind_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		m_load = (LinearLayout)getView().findViewById(R.id.main_kind_fragment_loading);
		m_err = (LinearLayout)getView().findViewById(R.id.main_kind_fragment_err);
		m_btnReload= (Button)getView().findViewById(R.id.main_kind_fragment_btn_reload);
		m_listview = (ListView)getView().findViewById(R.id.main_kind_fragment_list);
		
		m_err.setVisibility(View.GONE);
		
		m_listview.setOnItemClickListener(this);
		//获得当前进入游戏软件版块的联网地址
		m_XmlPath=getString(R.string.appKindListMenuXML);
		
		m_btnReload= (Button)getView().findViewById(R.id.main_kind_fragment_btn_reload);
		m_btnReload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				m_load.setVisibility(View.VISIBLE);
				m_err.setVisibility(View.GONE);
				// Starts a new thread on each tap, after putting the loading panel back so it
				// shows while the fetch runs.
				new Thread(toulanAddList).start();
			}
		});
		
		new Thread(FirstAddList).start();
	}
	/**
	 * 启动异步联网更新
	 */
	Runnable toulanAddList=new Runnable() {
		@Override
		public void run() {
			// Parses straight from the URL and skips the cache; loadxml then also saves the raw
			// response as kindDTO_app.xml.
			m_lstSoft=  CTools.getInstance().GetKindXMLfromUrl(m_XmlPath);
			loadxml(m_XmlPath,"kindDTO_app.xml");
			if(m_lstSoft!=null&&m_lstSoft.size()>0){
				mHandler.sendEmptyMessage(LOAD_SUCCESS);
			}else{
				mHandler.sendEmptyMessage(LOAD_FAIL);
			}
		}
	};
	/**
	 * 首次新建获取数据
	 */
	Runnable FirstAddList=new Runnable() {
		@Override
		public void run() {
			SharedPreferences settings = MarketApplication.getMarketApplicationContext().getSharedPreferences(getString(R.string.useriniXML), Context.MODE_PRIVATE);
			// The default 0 makes the first run count as expired. Kind_Game_Fragment keeps its own
			// key for the game menu.
			long lastUpdateTime = settings.getLong("kindlastUpdateTime", 0);
			
			// 缓存有效期为两天
			if(lastUpdateTime+172800000L<=System.currentTimeMillis()) //判断用户时间是否超过缓存时间
			{
				// Worked case: if the time was saved at T, the check passes once the clock reaches
				// T + 172800000 ms (2 × 24 × 3600 × 1000), so exactly 48 hours later already
				// counts as stale. The new time is stored before loadxml runs, whatever the
				// outcome of the download.
				lastUpdateTime=System.currentTimeMillis();
				SharedPreferences.Editor editor = settings.edit();// 获取编辑器 
				editor.putLong("kindlastUpdateTime", lastUpdateTime);
				editor.commit();//提交修改
				loadxml(m_XmlPath,"kindDTO_app.xml");
			}
			
			// The list is read from this path whether or not a download just ran; if the file is
			// missing, it comes from the network instead.
			File tmpf = new File(MarketConstants.CACHE_FILE_PATH+"/kindDTO_app.xml");
			if(tmpf.exists())
				try {
					// A parse exception leaves m_lstSoft as it was (null on first use), which then
					// reports LOAD_FAIL below.
					m_lstSoft=  CTools.getInstance().GetKindXMLfromFile(tmpf);
				} catch (Exception e) {
					e.printStackTrace();
				}
			else
			{
				m_lstSoft=CTools.getInstance().GetKindXMLfromUrl(m_XmlPath);
				loadxml(m_XmlPath,"kindDTO_app.xml");
			}
			if(m_lstSoft!=null&&m_lstSoft.size()>0){
				mHandler.sendEmptyMessage(LOAD_SUCCESS);
			}else{
				mHandler.sendEmptyMessage(LOAD_FAIL);
			}
		}
	};
	private static final int LOAD_SUCCESS = 1;
	private static final int LOAD_FAIL = 2;
	
	/**
	 * Created with no looper argument, so it runs on the looper of the thread that constructs the
	 * fragment; the workers send only the what code and leave the data in m_lstSoft.
	 */
	Handler mHandler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOAD_SUCCESS:
				m_load.setVisibility(View.GONE);
				Main_Kind_Fragment_Adapter adapter=new Main_Kind_Fragment_Adapter(m_lstSoft, getActivity());
				m_listview.setAdapter(adapter);
				break;
			case LOAD_FAIL:
				m_load.setVisibility(View.GONE);
				m_err.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		if(m_RootActivity!=null){
			// Both branches pass the same four values of the tapped entry: title, tags, kind id
			// and orders.
			m_RootActivity.enterToSubView(m_lstSoft.get(index).getTitle(),m_lstSoft.get(index).getTags(),m_lstSoft.get(index).getKindid(),m_lstSoft.get(index).getOrders());
		}else{
			((Main_Kind_Activity)getActivity()).enterToSubView(m_lstSoft.get(index).getTitle(),m_lstSoft.get(index).getTags(),m_lstSoft.get(index).getKindid(),m_lstSoft.get(index).getOrders());
		}
	}
	
	
	/**
	 * 从网络抓取XML
	 * @param uri
	 */
	private void loadxml(String uri,String fileName)
	{
		// Downloads uri and, only on HTTP 200, writes the body into the app's private file
		// fileName, replacing its contents; any exception is swallowed, so callers get no signal
		// and carry on with whatever file or list they already have.
		HttpClient httpclipost = null;
		HttpGet httpGet = new HttpGet(uri);
		try{
			 httpclipost = CTools.getInstance().createHttpClient();
			 
		     HttpResponse httpResponse = httpclipost.execute(httpGet);

		     if(httpResponse.getStatusLine().getStatusCode() == 200){
		    		String strResult = EntityUtils.toString(httpResponse.getEntity(),HTTP.UTF_8);
			    	FileOutputStream outStream = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
					outStream.write(strResult.getBytes());	
					outStream.close();
		     }
		     httpGet.abort();
		    
		}catch(Exception e){

		}
		
		// Runs even after an exception, as long as the client was created, and releases its
		// connections.
		if(httpclipost!=null)
			httpclipost.getConnectionManager().shutdown();
		
	
	}
}
