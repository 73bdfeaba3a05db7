/*
 * Shows the stored download queue as hand-built rows and lets the user pause, resume, install or
 * delete each entry. Each onResume registers this activity's Handler as Service_DownLoad's static
 * DownLoadHandle and starts a thread that loads every queue record from DBMana. The Handler then
 * rebuilds the rows on the UI thread. Progress, completion and failure messages from the service
 * find a row through string tags built from app name plus app id, so those tags must match the
 * ones the row builder sets. Each row's action button label doubles as its state, and onClick
 * dispatches on that label.
 */
package com.wj.market;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wj.db.DBMana;
import com.wj.db.Queue;
import com.wj.factory.CTools;
import com.wj.factory.ListAdpter;
import com.wj.factory.MyProgress;
import com.wj.factory.Service_DownLoad;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class Manage_DownLoad_New extends Activity implements View.OnClickListener{
	private LinearLayout m_web;
	private LinearLayout m_load;
	private LinearLayout m_list;
	private LinearLayout m_err;
	private ListView m_lvMain;
	private Button m_btnReload;
	private int m_pagecount=1;
	private Thread mThread;
	private ListAdpter m_adp;
	private int m_pages=0;
	private DBMana m_db=new DBMana(this);
	private CTools m_tools;
	/**
	 * Written on the loader thread and read on the UI thread only after message 0 arrives, which
	 * orders the two accesses.
	 */
	private Map<String, Queue> m_lstQue;
	/**
	 * Null until the bind started in onCreate connects, and null again after a disconnect;
	 * resuming a download calls through it.
	 */
	private Service_DownLoad m_myService;
	private Intent serviceIntent;
	private ServiceConnection serviceConnection=new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			m_myService=null;
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			m_myService=((Service_DownLoad.MyBinder)service).getService();
		}
	};
	/**
	 * Created on the main thread, so every view edit in here runs on that thread; both the service
	 * and the loader thread post to it.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 100://下载进度
				// A message lacking appname or appid is ignored, because the row lookup tag needs
				// both.
				if(msg.getData().getString("appname")==null||msg.getData().getString("appid")==null){
					break;
				}
				int dlPro  = msg.getData().getInt("dlpro");
				String tmpAppName=msg.getData().getString("appname");
				String tmpAppID=msg.getData().getString("appid");
				// Rows are found by the tag "item"+name+appId; if no such row is in the list, the
				// message changes nothing.
				if(m_list.findViewWithTag("item"+tmpAppName+tmpAppID)!=null){
					View v=m_list.findViewWithTag("item"+tmpAppName+tmpAppID);
					if(v.findViewWithTag("probar"+tmpAppName+tmpAppID)!=null){
						MyProgress myPro=(MyProgress) v.findViewWithTag("probar"+tmpAppName+tmpAppID);
						myPro.setProgress(dlPro);
					}
					if(v.findViewWithTag("txtsize"+tmpAppName+tmpAppID)!=null&&msg.getData().getString("dlsize")!=null){
						TextView txtsize=(TextView) v.findViewWithTag("txtsize"+tmpAppName+tmpAppID);
						txtsize.setText(msg.getData().getString("dlsize"));
					}
					// Each progress update also resets the button to the pause label and
					// re-enables it, which clears the grey processing look set by onClick.
					if(v.findViewById(R.id.dl_btnFun)!=null){
						Button btnfun=(Button) v.findViewById(R.id.dl_btnFun);
						btnfun.setText("暂停");
						btnfun.setTextColor(Color.WHITE);
						m_tools.LoadBackGroundRes(R.drawable.btn_update, btnfun, Manage_DownLoad_New.this);
						btnfun.setEnabled(true);
					}
				}
					break;
				case 101://下载完成
					if(msg.getData().getString("appname")==null||msg.getData().getString("appid")==null){
						break;
					}
					// The final byte count replaces the downloaded/total text with a single size.
					long dlSize  = msg.getData().getLong("dlsize");
					String tmpAppName2=msg.getData().getString("appname");
					String tmpAppID2=msg.getData().getString("appid");
					if(m_list.findViewWithTag("item"+tmpAppName2+tmpAppID2)!=null){
						View v=m_list.findViewWithTag("item"+tmpAppName2+tmpAppID2);
						if(v.findViewWithTag("probar"+tmpAppName2+tmpAppID2)!=null){
							MyProgress myPro=(MyProgress) v.findViewWithTag("probar"+tmpAppName2+tmpAppID2);
							// A finished row trades its progress bar for the version text,
							// matching how case 0 draws state 1.
							myPro.setVisibility(View.GONE);;
						}
						if(v.findViewWithTag("txtver"+tmpAppName2+tmpAppID2)!=null){
							TextView myV=(TextView) v.findViewWithTag("txtver"+tmpAppName2+tmpAppID2);
							myV.setVisibility(View.VISIBLE);
						}
						if(v.findViewWithTag("txtsize"+tmpAppName2+tmpAppID2)!=null){
						TextView myV=(TextView) v.findViewWithTag("txtsize"+tmpAppName2+tmpAppID2);
						myV.setText(m_tools.getStrSize(dlSize));
						}
						if(v.findViewById(R.id.dl_btnFun)!=null){
						Button btnfun=(Button) v.findViewById(R.id.dl_btnFun);
						btnfun.setText("安装");
						btnfun.setTextColor(Color.WHITE);
						m_tools.LoadBackGroundRes(R.drawable.btn_ins, btnfun, Manage_DownLoad_New.this);
						btnfun.setEnabled(true);
						}
					}
					break;
				case 102://下载失败
					if(msg.getData().getString("appname")==null||msg.getData().getString("appid")==null){
						break;
					}
					String tmpAppName3=msg.getData().getString("appname");
					String tmpAppID3=msg.getData().getString("appid");
					if(m_list.findViewWithTag("item"+tmpAppName3+tmpAppID3)!=null){
						View v=m_list.findViewWithTag("item"+tmpAppName3+tmpAppID3);
						if(v.findViewById(R.id.dl_btnFun)!=null){
							// The toast is shown only when the row and its button exist; the
							// button then offers to continue.
							Toast.makeText(Manage_DownLoad_New.this, tmpAppName3+" 下载失败", Toast.LENGTH_SHORT).show();
							Button btnfun=(Button) v.findViewById(R.id.dl_btnFun);
							btnfun.setText("继续");
							btnfun.setTextColor(Color.WHITE);
							m_tools.LoadBackGroundRes(R.drawable.btn_dl, btnfun, Manage_DownLoad_New.this);
							btnfun.setEnabled(true);
						}
					}
					break;
					
				// Resets the button to continue exactly as a failure does, but shows no toast.
				case 122:
					if(msg.getData().getString("appname")==null||msg.getData().getString("appid")==null){
						break;
					}
					String tmpAppName4=msg.getData().getString("appname");
					String tmpAppID4=msg.getData().getString("appid");
					if(m_list.findViewWithTag("item"+tmpAppName4+tmpAppID4)!=null){
						View v=m_list.findViewWithTag("item"+tmpAppName4+tmpAppID4);
						if(v.findViewById(R.id.dl_btnFun)!=null){
							Button btnfun=(Button) v.findViewById(R.id.dl_btnFun);
							btnfun.setText("继续");
							btnfun.setTextColor(Color.WHITE);
							m_tools.LoadBackGroundRes(R.drawable.btn_dl, btnfun, Manage_DownLoad_New.this);
							btnfun.setEnabled(true);
						}
					}
					break;
					
				case 0:
					if (m_lstQue != null) {
						// Clears every old row before inflating one per queue entry, so the reload
						// on each onResume does not duplicate rows.
						m_list.removeAllViews();
						Iterator iter = m_lstQue.entrySet().iterator();
						while(iter.hasNext()){
							Map.Entry entry = (Map.Entry)iter.next();
							Object key = entry.getKey();
							Queue que = (Queue)entry.getValue();
							View vItem=LayoutInflater.from(Manage_DownLoad_New.this).inflate(R.layout.download_list_item, null);
							vItem.setTag("item"+que.getName()+que.getAppId());
							ImageView imgIco=(ImageView) vItem.findViewById(R.id.dl_ico);
							TextView txtTitle=(TextView) vItem.findViewById(R.id.dl_title);
							TextView txtSize=(TextView) vItem.findViewById(R.id.dl_txtsize);
							TextView txtVer=(TextView) vItem.findViewById(R.id.dl_txtver);
							MyProgress mypro=(MyProgress) vItem.findViewById(R.id.dl_myprobar);
							Button llbtnFun = (Button)vItem.findViewById(R.id.dl_btnFun);
							Button llbtnDel = (Button)vItem.findViewById(R.id.dl_btnDel);
								  //给Button设定监听
							llbtnFun.setOnClickListener(Manage_DownLoad_New.this);
							llbtnDel.setOnClickListener(Manage_DownLoad_New.this);
							// Both buttons carry the Queue object in their tag, so onClick gets
							// the entry without a lookup.
							llbtnFun.setTag(que);
							llbtnDel.setTag(que);
							
							 // These tags must match the strings the progress, completion and
							 // failure cases search for.
							 txtSize.setTag("txtsize"+que.getName()+que.getAppId());
							mypro.setTag("probar"+que.getName()+que.getAppId());
							txtVer.setTag("txtver"+que.getName()+que.getAppId());
							imgIco.setTag(que.getIcoUrl());
							
							
							txtTitle.setText(que.getName());
							txtVer.setText(que.getVersion());
							m_tools.LoadImage(que.getIcoUrl(), imgIco, R.drawable.woji, Manage_DownLoad_New.this);
							// Progress is a percentage: 2500 of 10000 bytes gives 2500*100/10000 =
							// 25. A length of zero or less shows empty text and 0 progress, which
							// also avoids dividing by zero.
							if(que.getFileLength()>0){mypro.setProgress((int) ((que.getDownSize()*100)/que.getFileLength()));
							txtSize.setText(m_tools.getStrSize(que.getDownSize())+"/"+m_tools.getStrSize((int) que.getFileLength()));}
							else{
								txtSize.setText("");
								mypro.setProgress(0);
							}
							// State 1 draws the finished layout with an install button, state 2 a
							// continue button and state 0 a pause button. Any other state keeps
							// the inflated layout's defaults.
							if(que.getState()==1){
								mypro.setVisibility(View.GONE);
								txtVer.setVisibility(View.VISIBLE);
								txtVer.setText(que.getVersion());
								txtSize.setText(m_tools.getStrSize(que.getDownSize()));
								llbtnFun.setText("安装");
								llbtnFun.setTextColor(Color.WHITE);
								m_tools.LoadBackGroundRes(R.drawable.btn_ins, llbtnFun, Manage_DownLoad_New.this);
							}else if(que.getState()==2){
								mypro.setVisibility(View.VISIBLE);;
								txtVer.setVisibility(View.GONE);
								llbtnFun.setText("继续");
								llbtnFun.setTextColor(Color.WHITE);
								m_tools.LoadBackGroundRes(R.drawable.btn_dl, llbtnFun, Manage_DownLoad_New.this);
							}else if(que.getState()==0){
								mypro.setVisibility(View.VISIBLE);
								txtVer.setVisibility(View.GONE);
								llbtnFun.setText("暂停");
								llbtnFun.setTextColor(Color.WHITE);
								
								m_tools.LoadBackGroundRes(R.drawable.btn_update, llbtnFun, Manage_DownLoad_New.this);
							}
							m_list.addView(vItem);
						}
				}
					break;
			case 5://列表为空
					// Sent by the loader when the database returned null; it replaces the loading
					// and list panels with the error panel.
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
		setContentView(R.layout.download_main_new);
		
		m_list=(LinearLayout)findViewById(R.id.download_list);
		m_load=(LinearLayout)findViewById(R.id.info_loading);
		m_err=(LinearLayout)findViewById(R.id.info_err);
		m_tools=new CTools();
		serviceIntent=new Intent(this, Service_DownLoad.class);
		// Bound through the application context, and onDestroy unbinds the same connection through
		// that same context.
		getApplicationContext().bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplicationContext().unbindService(serviceConnection);
	}
	protected void onResume(){
		super.onResume();
		// Re-registered on every resume so service callbacks reach this instance's Handler; the
		// list is also reloaded each time.
		Service_DownLoad.DownLoadHandle=mHandler;
		mThread=new Thread(FirstAddList);
		mThread.start();
	}
	
	
	Runnable FirstAddList=new Runnable() {
		public void run() {
			// If the query throws, intMess stays 0 and the Handler redraws from whatever m_lstQue
			// held before.
			int intMess=0;
			try{
				
				// Uses its own DBMana instance on this worker thread rather than the m_db field.
				DBMana db=new DBMana(Manage_DownLoad_New.this);
				m_lstQue=db.getAllData();
				if(m_lstQue==null)intMess=5;
			}catch(Exception ex){
				
			}
			mHandler.obtainMessage(intMess).sendToTarget();
			
		}
	};
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.dl_btnFun:
				Queue funque = (Queue) v.getTag();
				// The label is the state: 继续 (continue) resumes, 暂停 (pause) pauses and 安装
				// (install) installs. The temporary 处理中 (processing) label matches none of them,
				// so clicks on it do nothing.
				String strtxt=((Button)v).getText().toString();
				if("继续".equals(strtxt)){
					try{
						
						// Reloads the entry from the database and sets its downloaded size from
						// the partial file's current length, so the service resumes from what is
						// on disk, or from 0 if the file is gone.
						Queue tmpqueSta=m_db.getData(funque.getAppId());
						if(tmpqueSta!=null){
							// The file path is name+version+".apk" in the download folder on
							// external storage; install and delete build the same path.
							String strPath=Environment.getExternalStorageDirectory().getPath()+"/5577_dl/"+tmpqueSta.getName()+tmpqueSta.getVersion()+".apk";
							File tmpf=new File(strPath);
							if(!tmpf.exists()){
								tmpqueSta.setDownSize(0);
							}else	tmpqueSta.setDownSize((int)tmpf.length());
							
							// The button turns grey and shows the processing label only when the
							// service accepts the job; the next progress message turns it back to
							// pause.
							if(m_myService.down(tmpqueSta, mHandler)){
								((Button)v).setText("处理中");
								((Button)v).setTextColor(Color.parseColor("#555455"));
								m_tools.LoadBackGroundRes(R.drawable.btn_dling, v, this);
							}
						}
					}catch(Exception ex){
						
					}
				}else if("暂停".equals(strtxt)){
					((Button)v).setText("处理中");
					((Button)v).setTextColor(Color.parseColor("#555455"));
					m_tools.LoadBackGroundRes(R.drawable.btn_dling, v, this);
					// A worker thread for this app id is paused, cancelled and removed from the
					// service's static map. If there is none, the button goes straight back to
					// continue.
					if(Service_DownLoad.mapThread.get(funque.getAppId())!=null){
						Service_DownLoad.mapThread.get(funque.getAppId()).pause();
						Service_DownLoad.mapThread.get(funque.getAppId()).Cancelled();
						Service_DownLoad.mapThread.remove(funque.getAppId());
					}else{
						((Button)v).setText("继续");
						((Button)v).setTextColor(Color.WHITE);
						m_tools.LoadBackGroundRes(R.drawable.btn_dl, v, this);
					}
					// The stored state 2 makes the next list rebuild draw this row with a continue
					// button.
					funque.setState(2);
					m_db.updateState(funque);
					
					
				}else if("安装".equals(strtxt)){
					String strPathIns=Environment.getExternalStorageDirectory().getPath()+"/5577_dl/"+funque.getName()+funque.getVersion()+".apk";
					File tmpf=new File(strPathIns);
					// Installs only when the APK is present; otherwise a toast reports that no APK
					// was found.
					if(tmpf.exists()){
						m_tools.installApk(this, strPathIns);
					}else{
						Toast.makeText(this,funque.getName()+" 未找到APK", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.dl_btnDel:
				try{
					Queue dleque = (Queue) v.getTag();
					String strPathingDle=Environment.getExternalStorageDirectory().getPath()+"/5577_dl/"+dleque.getName()+dleque.getVersion()+".apk";
					File tmpIdle=new File(strPathingDle);
					// Deletes the downloaded file first, then cancels any running worker so it
					// stops writing.
					if(tmpIdle.exists())tmpIdle.delete();
					
					if(Service_DownLoad.mapThread.get(dleque.getAppId())!=null){
						Service_DownLoad.mapThread.get(dleque.getAppId()).Cancelled();
						Service_DownLoad.mapThread.remove(dleque.getAppId());
					}
					
					// The database row is removed by its record id, while the thread map and row
					// tags use the app id.
					m_db.delete(dleque.getId());
					
					String tmpAppName=dleque.getName();
					String tmpAppID=dleque.getAppId();
					if(m_list.findViewWithTag("item"+tmpAppName+tmpAppID)!=null){
						View vdle=m_list.findViewWithTag("item"+tmpAppName+tmpAppID);
						m_list.removeView(vdle);
					}
				}catch(Exception ex){}
				
				
				break;
		}
	}

}
