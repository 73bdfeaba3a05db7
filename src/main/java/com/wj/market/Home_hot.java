/*
 * Shows a paged list of entries fetched as XML. onCreate shows the loading panel and starts
 * FirstAddList on a worker thread, which fetches page 1, works out the page total and posts
 * message 0. mHandler then swaps the loading panel for the list and builds a ListAdpter that
 * receives the list, footer, feed path and this handler. AddList fetches the next page and posts
 * message 1 to append it.
 */
package com.wj.market;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.factory.ListAdpter;

import java.util.ArrayList;
import java.util.List;

public class Home_hot extends Activity {
	private List<CSoft> m_lstSoft;                  	 
    private ListView m_lvMain;                 		   
    private ListAdpter m_adp;             			 
    private CTools m_tools;
    private View footView;
    private Thread mThread;
    private LinearLayout m_load; 
    private LinearLayout m_list;
    private LinearLayout m_web;
    private int m_pagecount = 1;
    private int m_pages = 0;
    private boolean m_state = false;
    private String m_XmlPath = "";                  //读取程序xml路径
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.soft_main_list);
        m_load = (LinearLayout) findViewById(R.id.info_loading);
        m_web = (LinearLayout) findViewById(R.id.info_web);
        m_list = (LinearLayout) findViewById(R.id.info_list);
        // Both panels stay hidden until message 0 arrives with a non-null list.
        m_web.setVisibility(View.GONE);
        m_list.setVisibility(View.GONE);
        m_tools = new CTools();         
        m_lvMain = (ListView)findViewById(R.id.info_listview);             
        // Inflated once and attached only when the adapter is first built.
        footView = LayoutInflater.from(this).inflate(R.layout.list_foot_loading, null);  
    	mThread = new Thread(FirstAddList);
		mThread.start();	
    }
    

    Runnable FirstAddList = new Runnable(){
		public void run() {
			try{
					m_XmlPath = "http://market-feed.example/api/?a=1&p=";
				m_lstSoft = m_tools.GetXMLfromUrl(m_XmlPath);
				if(m_lstSoft!=null){
					// Ten entries per page: a count of 25 gives ceil(2.5) = 3. An empty list or a
					// non-numeric count throws, the error is dropped, and m_pages stays 0.
					m_pages=(int)Math.ceil(Integer.parseInt(m_lstSoft.get(0).getCount())/10.0);
				}
			}catch(Exception e)
			{
			}
    		// Sent even after a failed fetch; the handler checks m_lstSoft for null.
    		mHandler.obtainMessage(0).sendToTarget();
		}
	};
    
    Runnable AddList = new Runnable(){
		public void run() {
			List<CSoft> tmplst=new ArrayList<CSoft>();
			try{
				// The counter advances before the fetch, so a failed page is not requested again.
				m_pagecount++;
				tmplst = m_tools.GetXMLfromUrl("http://market-feed.example/api/?a=2&p=" + m_pagecount);
			}
			catch(Exception e)
			{}
			// The catch leaves an empty list, but a null return from GetXMLfromUrl arrives as a
			// null obj, which the handler skips.
			mHandler.obtainMessage(1,tmplst).sendToTarget();
		}
	};
	
    /**
     * Created while the activity is constructed on the main thread, so messages from the workers
     * are handled there.
     */
    private Handler mHandler = new Handler() {	
        public void handleMessage(Message msg) {
			switch (msg.what) 
			{		
				case 0:
							 if(m_lstSoft!=null)
							 {
						            m_load.setVisibility(View.GONE);
						            m_list.setVisibility(View.VISIBLE);
						            
				                m_adp = new ListAdpter(m_lstSoft, Home_hot.this, m_lvMain,footView,m_XmlPath,mHandler);
				                if(footView != null){
				                    	m_lvMain.addFooterView(footView);
				                }
				                m_lvMain.setAdapter(m_adp);
				                
				             }
				break;
				case 1:
							if(msg.obj!=null)
							{
								// Relies on message 0 having already set m_lstSoft and m_adp.
								m_lstSoft.addAll((List<CSoft>)msg.obj);
				                m_adp.setListCSoft(m_lstSoft);
				                m_adp.notifyDataSetChanged();
				            }
				 break;
			}
              // After either message, once an adapter exists, setState(true) is called on it 500
              // ms later through a new main-thread Handler.
              if(m_adp!=null){
                 Handler handler = new Handler();
                 handler.postDelayed(new splashhandler(), 500);
              }
		}
	};
	
	class splashhandler implements Runnable{
      public void run() {
             m_adp.setState(true);
      }
	}
}
