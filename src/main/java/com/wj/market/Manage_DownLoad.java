/*
 * Shows three lists of download entries read from DBMana: in progress (code 0), finished (code 1)
 * and paused (code 2). A Timer task polls the database every second while the activity is active
 * and posts messages to a main-thread Handler. Entries read with code 11 are appended to the
 * finished list and then changed to code 1; otherwise the in-progress map updates progress bars
 * and size texts. Rows and their child views are found again through string tags made of a prefix
 * plus the entry name or id. Clicks pause, resume, delete or install entries, working with the
 * bound Service_DownLoad and its static thread map.
 */
package com.wj.market;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wj.db.DBMana;
import com.wj.db.Queue;
import com.wj.factory.CTools;
import com.wj.factory.MyProgress;
import com.wj.factory.Service_DownLoad;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

public class Manage_DownLoad extends Activity implements View.OnClickListener {
	
	/**
	 * Containers for the in-progress, finished and paused rows, in that order; LoadList picks one
	 * by its state code.
	 */
	private LinearLayout m_ll_lsting,m_ll_lsted,m_ll_lstpau;
	private TextView m_txtCounting,m_txtCounted,m_txtCountpau;
	private int m_CountEd,m_CountPau,m_CountIng;
	private CTools m_tool;
	/**
	 * Gates the timer task: false before the lists are built and while paused, so no database
	 * polling happens then.
	 */
	private boolean m_Actstate=false;
	/**
	 * True only until the first onResume, so that resume does not repeat the setup onCreate has
	 * just done.
	 */
	private boolean m_statefst=true;
	private Timer timerPro;
	private DBMana m_db;
	private Intent serviceIntent;
	/**
	 * Filled by serviceConnection once the bind completes and cleared on disconnect; the resume
	 * button calls down() on it.
	 */
	private Service_DownLoad m_myService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
	    public void onServiceDisconnected(ComponentName name) {
	     m_myService = null;
	    }
	 
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service) {
	    	// The cast works only for a binder returned by a service in this process.
	    	m_myService= ((Service_DownLoad.MyBinder) service).getService();
	    	Log.d("service", "a"+String.valueOf(m_myService));
	    }

		};
	/**
	 * Created on the main thread, so the view changes below run there even though the timer posts
	 * from its own thread. Codes handled: 1 with the finished map, 2 with an app name in the data
	 * bundle, 3 with the in-progress map.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:                       //downloading
				if (msg.obj!=null) {
				
				}
				break;
			case 1:                         //downloaded
				if (msg.obj!=null) 
				{
					Log.d("2","ing");
					 // The map holds the entries polled with code 11. Each one's in-progress row,
					 // tagged "ing" plus its name, is removed before it is appended to the
					 // finished list.
					 @SuppressWarnings("unchecked")
					Map<Integer,Queue> tmpMapQueed=(Map<Integer,Queue>)msg.obj;
							
							Iterator<Entry<Integer,Queue>> iter=tmpMapQueed.entrySet().iterator();
							while(iter.hasNext())
							{
								Entry<Integer,Queue> entry=iter.next();
								Integer key=entry.getKey();
								Queue que=entry.getValue();
								if(m_ll_lsting.findViewWithTag("ing"+que.getName())!=null)
								{
									View tmpV=m_ll_lsting.findViewWithTag("ing"+que.getName());
									m_ll_lsting.removeView(tmpV);
								}
							}
							// flgClear false appends to the finished list instead of rebuilding
							// it.
							LoadList(tmpMapQueed,1,false);
							
				}
				break;
			case 2:
				// Removes the named in-progress row and shows a failure toast. The paused list is
				// then rebuilt from the database whether or not a name came with the message.
				if (msg.getData().getString("appname")!= null) {
					String tmpAppName=msg.getData().getString("appname");
					Log.d("err dlm","dl"+msg.getData().getString("appname"));
					if(m_ll_lsting.findViewWithTag("ing"+tmpAppName)!=null)
					{
						View tmpV=m_ll_lsting.findViewWithTag("ing"+tmpAppName);
						m_ll_lsting.removeView(tmpV);
						Toast.makeText(Manage_DownLoad.this, tmpAppName+" 下载失败", Toast.LENGTH_SHORT).show();
					}
				}
				Map<Integer,Queue> mappau=m_db.getData(2);
				LoadList(mappau,2,true);
				break;
			case 3:							//while in process
				
				if (msg.obj!=null) {
					@SuppressWarnings("unchecked")
					Map<Integer,Queue> tmpMapQue=(Map<Integer,Queue>)msg.obj;
					Iterator<Entry<Integer,Queue>> iter=tmpMapQue.entrySet().iterator();
					while(iter.hasNext())
					{
						Entry<Integer,Queue>entry=iter.next();
						Integer key=entry.getKey();
						Queue que=entry.getValue();
						if (m_ll_lsting.findViewWithTag("probar"+que.getId())!=null) {
							MyProgress mypro=(MyProgress)m_ll_lsting.findViewWithTag("probar"+que.getId());
							
							// A zero length would divide by zero, so the bar is set to 0.
							// Otherwise, with 512000 of 1024000 done, 512000*100/1024000 gives 50.
							// The 100L makes the product a long, so large sizes do not overflow an
							// int.
							if(que.getFileLength()==0)
								mypro.setProgress(0);
							else
								mypro.setProgress((int)(que.getDownSize()*100L/que.getFileLength()));
						}
						if(m_ll_lsting.findViewWithTag("txtsize"+que.getId())!=null)
						{
							TextView txtv=(TextView)m_ll_lsting.findViewWithTag("txtsize"+que.getId());
							txtv.setText(m_tool.getStrSize(que.getDownSize())+"/"+m_tool.getStrSize(que.getFileLength()));
						}
						if(m_ll_lsting.findViewWithTag("ing"+que.getName())!=null)
						{
							View v=m_ll_lsting.findViewWithTag("ing"+que.getName());
							// The pause button is re-tagged with the latest Queue object, so a
							// click acts on the current sizes rather than those from when the row
							// was built.
							if (v.findViewById(R.id.dling_btnPau)!=null) {
								Button llbtnPau=(Button)v.findViewById(R.id.dling_btnPau);
								llbtnPau.setTag(que);
							}
						}
					}
				}
			break;
			}
		}
	};
	/**
	 * Runs on the Timer thread, so it only reads the database and posts messages; all view work
	 * goes through mHandler.
	 */
	private TimerTask timeProTask=new TimerTask(){
		@Override
		public void run() {
			if(m_Actstate){
				Map<Integer,Queue> maping=m_db.getData(0);
				Map<Integer,Queue> maped=m_db.getData(11);
				// Finished entries take priority: in a tick that finds any, no progress message is
				// posted.
				if (maped.size()>0) {
					Log.d("1","ed");
					mHandler.obtainMessage(1, maped).sendToTarget();
					// Moving code 11 to 1 right after posting keeps the next tick from posting the
					// same entries again.
					m_db.updateStateAtoB(11, 1);
				}
				else{
					if (maping.size()>0) {
						mHandler.obtainMessage(3, maping).sendToTarget();
					}						//message of processing
				}
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_main);
		
		serviceIntent= new Intent(this, Service_DownLoad.class);       
		// Bound through the application context; onDestroy unbinds through the same context.
		getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		
		m_ll_lsting=(LinearLayout)findViewById(R.id.detail_lst_ing);
		m_ll_lsted=(LinearLayout)findViewById(R.id.detail_lst_ed);
		m_ll_lstpau=(LinearLayout)findViewById(R.id.detail_lst_pau);
		m_txtCounting=(TextView)findViewById(R.id.dl_txtcount_ing);
		m_txtCounted=(TextView)findViewById(R.id.dl_txtcount_ed);
		m_txtCountpau=(TextView)findViewById(R.id.dl_txtcount_pau);
		m_tool=new CTools();
		m_db= new DBMana(this);
		
		// Entries still at code 11 are turned into code 1 first. They then appear in the finished
		// list built below instead of being posted again by the timer.
		m_db.updateStateAtoB(11, 1);
		
		Map<Integer,Queue> maping=m_db.getData(0);
		Map<Integer,Queue> maped=m_db.getData(1);
		Map<Integer,Queue> mappau=m_db.getData(2);
		LoadList(maping,0,true);
		LoadList(maped,1,true);
		LoadList(mappau,2,true);
		// Polling is enabled only after all three lists exist, so the first tick can find rows by
		// their tags.
		m_Actstate=true;
		m_statefst=true;
		timerPro=new Timer();
		// First run immediately, then every 1000 ms.
		timerPro.schedule(timeProTask, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer for good; a cancelled Timer cannot schedule again.
		timerPro.cancel();
		getApplicationContext().unbindService(serviceConnection);
	}
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("dl mana","stop");
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Only the flag changes here: the timer keeps firing but does no work until onResume or
		// onCreate sets it again.
		m_Actstate=false;
	}	
	@Override
	protected void onResume() {
		super.onResume();
		// On later resumes it binds again, recreates the helpers and reloads all three lists with
		// clearing, then re-enables polling.
		if (!m_statefst) {
			serviceIntent= new Intent(this, Service_DownLoad.class);       
			getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			m_tool=new CTools();
			m_db= new DBMana(this);
			
			m_db.updateStateAtoB(11, 1);
			
			Map<Integer,Queue> maping=m_db.getData(0);
			Map<Integer,Queue> maped=m_db.getData(1);
			Map<Integer,Queue> mappau=m_db.getData(2);
			LoadList(maping,0,true);
			LoadList(maped,1,true);
			LoadList(mappau,2,true);
			m_Actstate=true;
		}
		
		m_statefst=false;
	}

	/**
	 * State selects the container and the row builder: 0 in progress, 1 finished, 2 paused. Any
	 * other code does nothing. With flgClear the container is emptied first, so an empty map
	 * leaves an empty list.
	 */
	private void LoadList(Map<Integer,Queue> mapQue,int State,boolean flgClear)
	{
		Iterator<Entry<Integer,Queue>> iter =mapQue.entrySet().iterator();
		
		Entry<Integer,Queue> entry=null;
		Integer key=null;
		Queue val=null;
		switch(State)
		{
		case 0:
			if (flgClear)
				m_ll_lsting.removeAllViews();
			while (iter.hasNext()) {
				entry = iter.next();
				key = entry.getKey();
				val = entry.getValue();
				LoadListing(val);
			}
			break;
		case 1:
			if(flgClear)
				m_ll_lsted.removeAllViews();
			while (iter.hasNext()) {
				entry = iter.next();
				key = entry.getKey();
				val = entry.getValue();
				LoadListed(val);
			}
			break;
		case 2:
			if(flgClear)
				m_ll_lstpau.removeAllViews();
			while (iter.hasNext()) {
				entry = iter.next();
				key = entry.getKey();
				val = entry.getValue();
				LoadListPau(val);
			}
			break;
		}
	}
	/**
	 * Builds an in-progress row tagged "ing"+name, with the size text tagged "txtsize"+id and the
	 * bar tagged "probar"+id; handler code 3 finds them by these tags. findViewWithTag returns the
	 * first match, so rows are told apart by name and id only.
	 */
	private void LoadListing(Queue que)
	{
		View Ving=LayoutInflater.from(this).inflate(R.layout.download_list_item_ing, null);
		Ving.setTag("ing"+que.getName());
		ImageView imgIco=(ImageView)Ving.findViewById(R.id.dling_ico);
		TextView txtTitle=(TextView)Ving.findViewById(R.id.dling_title);
		TextView txtSize=(TextView)Ving.findViewById(R.id.dling_txtsize);
		MyProgress mypro=(MyProgress)Ving.findViewById(R.id.dling_myprobar);
		Button llbtnPau=(Button)Ving.findViewById(R.id.dling_btnPau);
		Button llbtnDel=(Button)Ving.findViewById(R.id.dling_btnDel);

		llbtnPau.setTag(que);
		llbtnDel.setTag(que);
		
		imgIco.setTag(que.getIcoUrl());
		txtTitle.setText(que.getName());
		m_tool.LoadImage(que.getIcoUrl(), imgIco, R.drawable.woji, this);
		txtSize.setTag("txtsize"+que.getId());
		mypro.setTag("probar"+que.getId());
		// With no known length the size text is blank and the bar sits at 0.
		if (que.getFileLength()>0) 
			{
			mypro.setProgress((int)(que.getDownSize()*100L/que.getFileLength()));
			txtSize.setText(m_tool.getStrSize(que.getDownSize())+"/"+m_tool.getStrSize((int)que.getFileLength()));
			}
		else 
			{
			txtSize.setText("");
			mypro.setProgress(0);
			}
		llbtnPau.setOnClickListener(this);
		llbtnDel.setOnClickListener(this);
		m_ll_lsting.addView(Ving);
	}
	private void LoadListPau(Queue que)
	{
		View VPau=LayoutInflater.from(this).inflate(R.layout.download_list_item_pau, null);
		VPau.setTag("pau"+que.getName());
		ImageView imgIco=(ImageView)VPau.findViewById(R.id.dlpau_ico);
		TextView txtTitle=(TextView)VPau.findViewById(R.id.dlpau_title);
		TextView txtSize=(TextView)VPau.findViewById(R.id.dlpau_txtsize);
		MyProgress mypro=(MyProgress)VPau.findViewById(R.id.dlpau_myprobar);
		Button llbtnStart=(Button)VPau.findViewById(R.id.dlpau_btnStart);
		Button llbtnDel=(Button)VPau.findViewById(R.id.dlpau_btnDel);
		
		imgIco.setTag(que.getIcoUrl());
		txtTitle.setText(que.getName());
		// This placeholder is always replaced by one of the two branches below.
		txtSize.setText("/100M");
		m_tool.LoadImage(que.getIcoUrl(), imgIco, R.drawable.woji, this);
		
		if (que.getFileLength()>0) 
		{
		mypro.setProgress((int)(que.getDownSize()*100L/que.getFileLength()));
		txtSize.setText(m_tool.getStrSize(que.getDownSize())+"/"+m_tool.getStrSize((int)que.getFileLength()));
		}
		 else 
		{
		 	// With no known length only the downloaded size is shown.
		 	txtSize.setText(m_tool.getStrSize(que.getDownSize()));
			mypro.setProgress(0);
		}
	
		llbtnStart.setTag(que);;
		llbtnDel.setTag(que);
		llbtnStart.setOnClickListener(this);
		llbtnDel.setOnClickListener(this);
	
		m_ll_lstpau.addView(VPau);
	}
	/**
	 * Builds a finished row tagged "ed"+name, showing the downloaded size and version, with
	 * install and delete buttons that carry the Queue.
	 */
	private void LoadListed(Queue que)
	{
		View Ved=LayoutInflater.from(this).inflate(R.layout.download_list_item_ed, null);
		Ved.setTag("ed"+que.getName());
		ImageView imgIco=(ImageView)Ved.findViewById(R.id.dled_ico);
		TextView txtTitle=(TextView)Ved.findViewById(R.id.dled_title);
		TextView txtSize=(TextView)Ved.findViewById(R.id.dled_txtsize);
		TextView txtVer=(TextView)Ved.findViewById(R.id.dled_txtVer);
		Button llbtnIns=(Button)Ved.findViewById(R.id.dled_btnIns);
		Button llbtnDel=(Button)Ved.findViewById(R.id.dled_btnDel);
		
		imgIco.setTag(que.getIcoUrl());
		
		txtTitle.setText(que.getName());
		txtSize.setText(m_tool.getStrSize(que.getDownSize()));
		txtVer.setText(que.getVersion());
		m_tool.LoadImage(que.getIcoUrl(), imgIco, R.drawable.woji, this);
		
		llbtnIns.setTag(que);
		llbtnDel.setTag(que);
		llbtnIns.setOnClickListener(this);
		llbtnDel.setOnClickListener(this);
		
		m_ll_lsted.addView(Ved);
	}

	/**
	 * The clicked view is disabled first to block repeated clicks. Any exception is caught at the
	 * end and logged, and the view then stays disabled.
	 */
	@Override
	public void onClick(View v) {
		v.setEnabled(false);
		try {
		switch(v.getId())
		{
		// The only case that breaks out of the switch; the install code after it runs. Every other
		// case returns.
		case R.id.dled_btnIns:		//安装
			break;
		case R.id.dled_btnDel:
		{
			Queue dlequeed=(Queue)v.getTag();                  //删除已下载
			// APK path rule, shared by every branch: external storage + "/5577_dl/" + name +
			// version + ".apk". For example, name "Foo" and version "1.2" give
			// ".../5577_dl/Foo1.2.apk".
			String strPathEdDle=Environment.getExternalStorageDirectory().getPath()+"/5577_dl/"+dlequeed.getName()+dlequeed.getVersion()+".apk";
			File tmpEdle=new File(strPathEdDle);
			if(tmpEdle.exists())
				tmpEdle.delete();
			m_db.delete(dlequeed.getId());
			if(m_ll_lsted.findViewWithTag("ed"+dlequeed.getName())!=null)
			{
				View tmpV=m_ll_lsted.findViewWithTag("ed"+dlequeed.getName());
				m_ll_lsted.removeView(tmpV);
			}
			
			return;
		}
		case R.id.dling_btnPau:
		{
			Queue queing=(Queue)v.getTag();
						                                           //下载中载暂停
			if (Service_DownLoad.mapThread.get(queing.getAppId())!=null) {
				Service_DownLoad.mapThread.get(queing.getAppId()).Cancelled();
				Service_DownLoad.mapThread.remove(queing.getAppId());
			}
			queing.setState(2);
			m_db.updateState(queing);
			
			if(m_ll_lsting.findViewWithTag("ing"+queing.getName())!=null)
			{
				View tmpV=m_ll_lsting.findViewWithTag("ing"+queing.getName());
				m_ll_lsting.removeView(tmpV);
			}
			LoadListPau(queing);
			return;
		}
		case R.id.dling_btnDel:
		{
			// Deletes the partial file, stops any worker, removes the database record and drops
			// the in-progress row.
			Queue dlequeing=(Queue)v.getTag();              //下载中删除
			String strPathingDle=Environment.getExternalStorageDirectory().getPath()+"/5577_dl/"+dlequeing.getName()+dlequeing.getVersion()+".apk";
			File tmpIdle=new File(strPathingDle);
			if(tmpIdle.exists())
				tmpIdle.delete();
			if (Service_DownLoad.mapThread.get(dlequeing.getAppId())!=null) {
				Service_DownLoad.mapThread.get(dlequeing.getAppId()).Cancelled();
				Service_DownLoad.mapThread.remove(dlequeing.getAppId());
			}
			m_db.delete(dlequeing.getId());
			if(m_ll_lsting.findViewWithTag("ing"+dlequeing.getName())!=null)
			{
				View tmpV=m_ll_lsting.findViewWithTag("ing"+dlequeing.getName());
				m_ll_lsting.removeView(tmpV);
			}
			return;
		}
		case R.id.dlpau_btnStart:
		{
		try {
			Queue quepau=(Queue)v.getTag();			//下载继续
			// Re-reads the record by app id so the stored sizes are used rather than the tagged
			// copy. If the APK file is gone, the downloaded size is reset to 0.
			Queue tmpqueSta=m_db.getData(quepau.getAppId());
			if (tmpqueSta!=null) {
			
				String strPath=Environment.getExternalStorageDirectory().getPath()+"/5577_dl/"+tmpqueSta.getName()+tmpqueSta.getVersion()+".apk";
				if (!new File(strPath).exists()) {
					tmpqueSta.setDownSize(0);
				}
				// The row moves from paused to in progress, and state 0 is stored, only when
				// down() returns true.
				if (m_myService.down(tmpqueSta,mHandler)) {
					if(m_ll_lstpau.findViewWithTag("pau"+quepau.getName())!=null)
					{
						View tmpV=m_ll_lstpau.findViewWithTag("pau"+quepau.getName());
						m_ll_lstpau.removeView(tmpV);
						
						quepau.setState(0);
						m_db.updateState(quepau);
						if (tmpqueSta!=null) {
							LoadListing(tmpqueSta);
						}
						else
							LoadListing(quepau);
					}
				}
				
				
			}
			else
			{
				Log.d("err btn null",quepau.getAppId());
			}
			// Re-enabled here because the paused row stays in place when down() returns false or
			// no record is found.
			v.setEnabled(true);
			return;
		}
		catch (RemoteException e) {
			Log.d("err dl",e.toString());
		}
			v.setEnabled(true);
			return;
		}
		case R.id.dlpau_btnDel:
		{									//暂停删除
			// Paused entries have no running worker, so only the file, the record and the row are
			// removed.
			Queue dlequepau=(Queue)v.getTag(); 
			String strPathPauDle=Environment.getExternalStorageDirectory().getPath()+"/5577_dl/"+dlequepau.getName()+dlequepau.getVersion()+".apk";
			File tmppaule=new File(strPathPauDle);
			if(tmppaule.exists())
				tmppaule.delete();
			m_db.delete(dlequepau.getId());
			if(m_ll_lstpau.findViewWithTag("pau"+dlequepau.getName())!=null)
			{
				View tmpV=m_ll_lstpau.findViewWithTag("pau"+dlequepau.getName());
				m_ll_lstpau.removeView(tmpV);
			}
			
			
			return;
		}
		default:
			return;
		}
		// Install the APK of the tagged entry
		Queue queins=(Queue)v.getTag();
		String strPath=Environment.getExternalStorageDirectory().getPath()+"/5577_dl/"+queins.getName()+queins.getVersion()+".apk";
		File tmpIns=new File(strPath);
		// When the file is missing, a toast reports that the APK was not found and nothing is
		// installed.
		if(tmpIns.exists()){
			m_tool.installApk(Manage_DownLoad.this, strPath);
		}
		else {
			Toast.makeText(Manage_DownLoad.this, queins.getName()+" 未找到APK", Toast.LENGTH_SHORT).show();
		}
		// The finished row stays in place, so the button is re-enabled for another attempt.
		v.setEnabled(true);
		
	}
	catch (Exception e) {
		Log.d("err dl",e.toString());
	}
	}
	
}
