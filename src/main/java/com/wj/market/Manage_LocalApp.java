/*
 * Lists the apps installed on the device with an uninstall action on each row. Loading waits for
 * the download service connection: onServiceConnected starts a thread that fills m_lstInsed
 * through CTools. Handler message 0 then replaces the loading panel with a ListView backed by the
 * inner adapter. Later resumes reload the list on a thread and send message 2, which passes the
 * new list to the existing adapter.
 */
package com.wj.market;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wj.factory.AppInfo;
import com.wj.factory.CTools;
import com.wj.factory.Service_DownLoad;

import java.util.ArrayList;
import java.util.List;

public class Manage_LocalApp extends Activity{
	private LinearLayout m_load;//loading层
	private LinearLayout m_list;//程序列表
	private LinearLayout m_web;
	private ListView m_lvMain;
	private ListAdpterForLocalApp m_adp;
	private Thread mThread;
	private CTools m_tool=new CTools();
	private List<AppInfo> m_lstInsed=new ArrayList<AppInfo>();
	private Service_DownLoad m_myService;
	private Intent serviceIntent;
	private ServiceConnection serviceConnection=new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			m_myService=null;
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			m_myService=((Service_DownLoad.MyBinder)service).getService();
			// The first load hangs off the service connection rather than onCreate, so no list
			// appears until the bind completes.
			mThread=new Thread(FirstAddList);
			mThread.start();
		}
	};
	
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0:
				// An empty result leaves the loading panel on screen and builds no adapter.
				if(m_lstInsed.size()>0){
					m_load.setVisibility(View.GONE);
					m_list.setVisibility(View.VISIBLE);
					m_adp=new ListAdpterForLocalApp(m_lstInsed);
					m_lvMain.setAdapter(m_adp);
				}
				break;
			case 2:
				// Reached only after an adapter exists, because onResume starts UpdateList only
				// when m_adp is set.
				m_adp.setlst(m_lstInsed);
				m_adp.notifyDataSetChanged();
				break;
			
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.soft_main_list);
		//service绑定
		serviceIntent=new Intent(this, Service_DownLoad.class);
		getApplicationContext().bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		m_load = (LinearLayout) findViewById(R.id.info_loading);
		 m_web = (LinearLayout) findViewById(R.id.info_web);
		 m_list = (LinearLayout) findViewById(R.id.info_list);
		 m_web.setVisibility(View.GONE);
		 m_list.setVisibility(View.GONE);
		 m_lvMain= (ListView) findViewById(R.id.info_listview);
		
		
	}
	protected void onResume() {
		super.onResume();
		// Skipped on the first resume, since the adapter is not built yet; the initial load comes
		// from onServiceConnected instead.
		if(m_adp!=null){
			mThread=new Thread(UpdateList);
			mThread.start();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplicationContext().unbindService(serviceConnection);
	}
	Runnable FirstAddList=new Runnable() {
		public void run() {
			try{
				// The list is replaced whole on this worker thread and read by the Handler after
				// the message. If this throws, no message is sent and the screen stays as it was.
				m_lstInsed=m_tool.getappForList(Manage_LocalApp.this);
				mHandler.obtainMessage(0).sendToTarget();
			}catch(Exception ex){
				
			}
		}
	};
	Runnable UpdateList=new Runnable() {
		public void run() {
			try{
				m_lstInsed=m_tool.getappForList(Manage_LocalApp.this);
				mHandler.obtainMessage(2).sendToTarget();
			}catch(Exception ex){
				
			}
		}
	};
	
	/**
	 * Binds AppInfo entries to rows. getItem and getItemId return null and 0, so a row's entry is
	 * reached only through the status view's tag.
	 */
	public class ListAdpterForLocalApp extends BaseAdapter{
		private List<AppInfo> listappInfo;
		public ListAdpterForLocalApp(List<AppInfo> lstinfo){
			listappInfo=lstinfo;
		}
		public void setlst(List<AppInfo> appInfo){
			listappInfo=appInfo;
		}

		public int getCount() {
			return listappInfo.size();
		}
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// New rows store their child views in a ViewHolder tag; recycled rows reuse it and
			// skip the findViewById calls.
			if(view==null){
				view = getLayoutInflater().inflate(R.layout.applocal_list_item, null);
				holder=new ViewHolder();
				holder.m_txtSize=(TextView) view.findViewById(R.id.ins_item_size);
				holder.m_txtVer=(TextView) view.findViewById(R.id.ins_item_ver);
				holder.m_txtTitle=(TextView) view.findViewById(R.id.ins_item_title);
				holder.m_btn =(TextView) view.findViewById(R.id.ins_item_txtStatus);
				holder.m_ico=(ImageView) view.findViewById(R.id.ins_ed_ico);
				
				view.setTag(holder);
			}else	holder=(ViewHolder) view.getTag();
			
			
			holder.m_txtVer.setText(listappInfo.get(position).getVersionName());
			holder.m_txtTitle.setText(listappInfo.get(position).getAppName());
			holder.m_btn.setText("卸载");
			holder.m_ico.setImageDrawable(listappInfo.get(position).getAppIcon());
			holder.m_txtSize.setText(listappInfo.get(position).getAppSize());
			// The tag is rewritten on every bind, so after recycling a click still uninstalls the
			// package of the row now shown.
			holder.m_btn.setTag(listappInfo.get(position));
			holder.m_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					 AppInfo appinfo = (AppInfo) v.getTag();
					 try{
						 m_tool.UninstallApk(Manage_LocalApp.this, appinfo.getPackageName());
					  }catch(Exception ex){
					  
					  }
				}
			});
			
			return view;
		}
		class ViewHolder{
			TextView m_txtSize;
			TextView m_txtVer;
			TextView m_txtTitle;
			TextView m_btn;
			ImageView m_ico;
		}
	}
}
