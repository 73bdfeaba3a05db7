/*
 * Lists the phone's installed apps, lets the user sort them by name or size, and uninstalls one
 * app or a checked batch. A background thread fills m_lstInsed through CTools and posts a message
 * to mHandler, which on the UI thread builds or refreshes the adapter. Checking rows fills
 * m_uninstallSet, the undo bar shows the count, and its action opens the confirm panel. The OK
 * button either starts the system uninstaller for each package or runs root "pm uninstall" on a
 * worker that reports progress (798) and completion (889) back through mHandler.
 */
package com.wj.market.manage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.cocosw.undobar.UndoBarController;
import com.wj.factory.CSoft;
import com.wj.factory.CTools;
import com.wj.factory.MyProgress;
import com.wj.market.BaseFragment;
import com.wj.market.R;
import com.wj.market.util.GloubVariables;
import com.wj.market.util.PinyinComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class Manage_Install_Fragment extends BaseFragment implements UndoBarController.UndoListener, View.OnClickListener{
	
	/**
	 * mHandler ignores every message while this is false. It is set true in onActivityCreated and
	 * onResume, and false in exit and onDestroy.
	 */
	public boolean isLive = false; // 界面是否处于活动状态
	/**
	 * Set by the cancel button on the UI thread and read by the root uninstall worker, which
	 * checks it before and after each package, so the package being removed still finishes.
	 */
	private boolean cancelUninstallFlag;
	/**
	 * True only while the root uninstall worker runs; the cancel button uses it to decide whether
	 * to refresh the list at once.
	 */
	private boolean uninstallingFlag;
	private ListView m_lvMain;
	/**
	 * Replaced as a whole by the loader threads; entries are looked up and removed with the
	 * package names held in m_uninstallSet.
	 */
	private HashMap<String,CSoft> m_lstInsed;
	private AQuery aQuery;
	private LinearLayout m_load;
	private LinearLayout m_list;
	private LinearLayout m_uninstallConfirmDialog;
	private Button m_uninstallOKBtn;
	private Button m_uninstallCancelBtn;
	private MyProgress m_uninstallProgress ;
	private TextView m_uninstallTxt;  
	
	private ListAdpterForLocalApp m_adp;
	private CTools m_tool =CTools.getInstance();
	private LinearLayout soft_main_list_ll;
	/**
	 * Package names of the checked rows; it drives checkbox state in getView, the undo bar count
	 * and the denominator of the uninstall progress.
	 */
	private HashSet<String> m_uninstallSet = new HashSet<String> ();
	/**
	 * True from onUndo until the user cancels or an uninstall run ends.
	 */
	public boolean showConfirmDialog; //是否显示对话框了
	private Thread mThread;
	
	private static final int UPDATE_DATA = 2;
	private static final int LOAD_DATA_SUCCESS = 0;
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Messages can arrive after exit or onDestroy, when the views may no longer be usable.
			if(false == isLive)return;
			switch (msg.what) {
			case LOAD_DATA_SUCCESS:
				 // With no apps found the loading view stays up and the list stays hidden, and
				 // m_adp stays null.
				 if( m_lstInsed.size()>0){
				    	m_load.setVisibility(View.GONE);
				    	m_list.setVisibility(View.VISIBLE);		
				    	m_adp= new ListAdpterForLocalApp(m_lstInsed);
				    	// The first sort is by name, and the left button is marked selected to
				    	// match it.
				    	m_adp.sortByName();
				    	m_lvMain.setAdapter(m_adp);
						aQuery.id(R.id.install_left_button).getButton().setSelected(true);
						
				    }  
				break;
			// Resets the confirm panel, rebinds the adapter to the current map, and reapplies
			// whichever sort the left button's selected state shows. This case assumes m_adp
			// exists.
			case UPDATE_DATA:
					m_uninstallConfirmDialog.setVisibility(View.GONE);
					m_uninstallOKBtn.setVisibility(View.VISIBLE);
					m_uninstallProgress.setVisibility(View.GONE);
					
					m_load.setVisibility(View.GONE);
					m_adp.setlst(m_lstInsed);
					if(aQuery.id(R.id.install_left_button).getButton().isSelected())
		            	m_adp.sortByName(); 
		            else
		            	m_adp.sortBySize();
					m_adp.notifyDataSetChanged();
					break;
				// arg1 is the 1-based index of the package being removed; the percent uses integer
				// division, so item 3 of 4 gives 3*100/4 = 75.
				case 798: // 卸载进度
					// Cancel clears the set, so later progress messages close the panel here
					// instead of dividing by zero.
					if(m_uninstallSet.size()<1 ){
						m_uninstallConfirmDialog.setVisibility(View.GONE);
						m_uninstallOKBtn.setVisibility(View.VISIBLE);
						m_uninstallProgress.setVisibility(View.GONE);
						if(m_adp!=null)
							m_adp.notifyDataSetChanged();
						return;
					}
					m_uninstallTxt.setText("正在卸载("+msg.arg1+"/"+m_uninstallSet.size()+"):"+msg.obj);
					m_uninstallProgress.setProgress(msg.arg1*100/m_uninstallSet.size());
					break;
				// Sent when the worker loop ends, whether it ran through or was cancelled.
				case 889: // 卸载完成
					if(getActivity()!=null){
						Toast.makeText(getActivity(), "卸载完成", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.managee_install_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isLive = true;
		
		m_load = (LinearLayout)getView().findViewById(R.id.install_loading);
		m_list = (LinearLayout)getView().findViewById(R.id.install_list);
		m_lvMain = (ListView)getView().findViewById(R.id.install_listview);
		soft_main_list_ll = (LinearLayout)getView().findViewById(R.id.install_ll);
		
		m_uninstallConfirmDialog = (LinearLayout)getView().findViewById(R.id.uninstall_confirmDialog);
		m_uninstallTxt  =  (TextView)getView().findViewById(R.id.uninstall_content);  
		m_uninstallOKBtn  =  (Button)getView().findViewById(R.id.uninstall_confirm_btn);  
		m_uninstallCancelBtn  =  (Button)getView().findViewById(R.id.uninstall_cancel_btn);
		m_uninstallProgress =  (MyProgress)getView().findViewById(R.id.uninstall_progress);
		
		aQuery = new AQuery(getView());
		   
		m_list.setVisibility(View.GONE);
		
		aQuery.id(R.id.install_title_my).visibility(View.VISIBLE);
		aQuery.id(R.id.install_backButton_subView).clicked(this); // 返回
		aQuery.id(R.id.install_search_btn).clicked(this); // 搜索
		aQuery.id(R.id.install_qrcode_btn).clicked(this); // 二维码
		aQuery.id(R.id.install_right_button).clicked(this);
		aQuery.id(R.id.install_left_button).clicked(this);
	
		// Fixes the list container to the screen height minus 25 dip converted by CTools.
		int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		ViewGroup.LayoutParams lp = soft_main_list_ll.getLayoutParams(); 
		lp.height = screenHeight - CTools.getInstance().convertDipOrPx(25); 
		soft_main_list_ll.setLayoutParams(lp); 
		
		// The first load runs off the UI thread; its result comes back as LOAD_DATA_SUCCESS.
		mThread = new Thread(FirstAddList);
		mThread.start();
		
		m_uninstallCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Raising the flag stops the root worker after its current package, and clearing
				// the set unchecks every row on redraw.
				cancelUninstallFlag = true;
				showConfirmDialog =false;
				m_uninstallSet.clear();
				// During a root uninstall the map already lacks the removed packages, so the list
				// is redrawn from it right away.
				if(GloubVariables.SETTING_ROOT_BACKINSTALL && uninstallingFlag){
					m_load.setVisibility(View.VISIBLE);
					mHandler.sendEmptyMessage(UPDATE_DATA);
				}
				
				if(m_adp!=null)
					m_adp.notifyDataSetChanged();
				m_uninstallConfirmDialog.setVisibility(View.GONE);
			}
		});
		
		m_uninstallOKBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					myUninstallApps();
			}
		});
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isLive = true;
		// m_adp exists only after a first load found apps; reloading here picks up apps removed
		// through the system uninstaller while this fragment was paused.
		if(m_adp!=null){
			m_load.setVisibility(View.VISIBLE);
			mThread = new Thread(UpdateList);
			mThread.start();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// These three cases cast the host activity to SubManaActivity.
		case R.id.install_backButton_subView:
			((SubManaActivity)getActivity()).back();
			break;
		case R.id.install_search_btn:
			((SubManaActivity)getActivity()).showView(3);
			break;
		case R.id.install_qrcode_btn:
			((SubManaActivity)getActivity()).QRCode();
			break;
			
		// Both sort buttons do nothing before the list has loaded; their selected state is what
		// UPDATE_DATA reads to keep the chosen order.
		case R.id.install_left_button:
			if(m_adp!=null){
				m_adp.sortByName();
				m_adp.notifyDataSetChanged();
				aQuery.id(R.id.install_left_button).getButton().setSelected(true);
				aQuery.id(R.id.install_right_button).getButton().setSelected(false);
			}
     		break;
		case R.id.install_right_button:
			if(m_adp!=null){
				m_adp.sortBySize();
				m_adp.notifyDataSetChanged();
				aQuery.id(R.id.install_left_button).getButton().setSelected(false);
				aQuery.id(R.id.install_right_button).getButton().setSelected(true);
			}
     		break;
		default:
			break;
		}
	}
	public void showUndoBar() {
		if(getActivity()!=null){
			// The bar shows how many apps are checked. Unchecking the last one clears the bar.
			// A bar still showing is cleared first, or the undo bar would queue the new count behind it.
			UndoBarController.clear(getActivity());
			if(m_uninstallSet.size()>0)
				UndoBarController.show(getActivity(), "卸载"+m_uninstallSet.size()+"个应用", this);
			else
				UndoBarController.clear(getActivity());
		}
	}
	
	@Override
	public void onUndo(Parcelable token) {
		showConfirmDialog =true;
		m_uninstallTxt.setText("是否卸载这"+m_uninstallSet.size()+"个应用程序。");
		m_uninstallConfirmDialog.setVisibility(View.VISIBLE);
		UndoBarController.clear(getActivity());
	}
	
	/**
	 * Without the root setting, each checked package goes to the system uninstaller and is dropped
	 * from the map at once, before the user answers that screen; the reload in onResume restores
	 * any app the user kept.
	 */
	private void  myUninstallApps(){
		if(!GloubVariables.SETTING_ROOT_BACKINSTALL){
			m_load.setVisibility(View.VISIBLE);
			for(String k:m_uninstallSet){
				m_tool.UninstallApk(getActivity(), k);
				if(m_lstInsed.containsKey(k))
					m_lstInsed.remove(k);
			}
			m_uninstallSet.clear();
			mHandler.sendEmptyMessage(UPDATE_DATA);
			showConfirmDialog =false;
			return ;
		}
		
		cancelUninstallFlag = false;
		uninstallingFlag = true;
		m_uninstallOKBtn.setVisibility(View.GONE);
		m_uninstallProgress.setVisibility(View.VISIBLE);
		m_uninstallTxt.setText("正在计算，请稍等...");
		// The worker walks a copy, because the cancel button clears the set on the UI thread.
		final String[] keys = m_uninstallSet.toArray(new String[0]);
		new  Thread( new Runnable(){
			@Override
			public void run() {
				Message msg ;
				cancelUninstallFlag = false;
				int n=1;
				// Progress is posted before each "pm uninstall" so the label names the app being
				// removed while the command runs.
				for(String k:keys){
					if(cancelUninstallFlag) break;
					msg = mHandler.obtainMessage();
					msg.what=798;
					msg.arg1 = n++;
					// The label falls back from the app title to the package name, then to an
					// empty string.
					if(k!=null && m_lstInsed.get(k)!=null && m_lstInsed.get(k).getTitle()!=null)
						msg.obj = m_lstInsed.get(k).getTitle();
					else if(k!=null)
						msg.obj = k ;
					else
						msg.obj = "";
					mHandler.sendMessage(msg);
					CTools.getInstance().execRootCmdSilent("pm uninstall "+k);
					if(m_lstInsed.containsKey(k))
						m_lstInsed.remove(k);
					if(cancelUninstallFlag) break;
				}
				// Runs after a full pass or a cancel, and resets the state the confirm panel and
				// cancel button rely on.
				m_uninstallSet.clear();
				mHandler.sendEmptyMessage(UPDATE_DATA);
				mHandler.sendEmptyMessage(889);
				showConfirmDialog =false;
				uninstallingFlag =false;
			}
			
		}).start();
	}
	
	  /**
	   * Holds its own list of the map's values, so sorting reorders only this list; setlst
	   * replaces its contents before a refresh.
	   */
	  public class ListAdpterForLocalApp extends BaseAdapter
		{
			private ArrayList<CSoft> listappInfo =new ArrayList<CSoft>();

			public ListAdpterForLocalApp(HashMap<String,CSoft> lstinfo) {
				listappInfo.addAll( lstinfo.values());
			}
			
			public void setlst(HashMap<String,CSoft> appInfo){
				listappInfo.clear();
				listappInfo.addAll( appInfo.values());
			}
			
			public void sortByName(){
				final PinyinComparator comparatorByPinyin = new PinyinComparator();
				Collections.sort(listappInfo, comparatorByPinyin);
			}
			
			public void sortBySize(){
				Collections.sort(listappInfo, comparatorBySize);
			}
			
			final Comparator<CSoft> comparatorBySize = new Comparator<CSoft>() {
				@Override
				public int compare(CSoft s1, CSoft s2) {
					// Ascending by size, with equal sizes ordered by title; sizes 10 and 20 give
					// -1, so the size-10 app comes first.
					if(s1.getM_sizeL() == s2.getM_sizeL())
						return s1.getTitle().compareTo(s2.getTitle());
					else if(s1.getM_sizeL() > s2.getM_sizeL())
						return 1;
					else
						return -1;
				}
			};
			
			@Override
			public int getCount() {
				return listappInfo.size();
			}

			/**
			 * getItem and getItemId return null and 0; rows read their CSoft straight from
			 * listappInfo by position.
			 */
			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}
  
			@Override
			public View getView(int position, View convertView,ViewGroup parent) {
				ViewHolder holder;
				// A recycled row reuses its ViewHolder, so the child views are looked up only when
				// a row is first inflated.
				if(convertView ==null){ 
					convertView = getActivity().getLayoutInflater().inflate(R.layout.applocal_list_item4install, null);
					holder = new ViewHolder();

					holder.m_txtSize = (TextView) convertView.findViewById(R.id.install4_item_size);
					holder.m_txtVer = (TextView)convertView.findViewById(R.id.install4_item_ver);
					holder.m_txtTitle = (TextView)convertView.findViewById(R.id.install4_item_title);
					holder.m_btn = (TextView)convertView.findViewById(R.id.install4_item_txtStatus);
					holder.m_ico = (ImageView)convertView.findViewById(R.id.install4_ed_ico);
					holder.m_cb = (CheckBox)convertView.findViewById(R.id.install4_cb);
					convertView.setTag(holder);
				}else{
				    holder = (ViewHolder) convertView.getTag();
				}

				final CSoft soft =listappInfo.get(position) ;
				
				holder.m_txtVer.setText( soft.getVer());
				holder.m_txtTitle.setText(soft.getTitle());
				holder.m_btn.setText( "卸载" );
				holder.m_ico.setImageDrawable(soft.getIconDrawable());
				holder.m_txtSize.setText( soft.getSize());
				// The tag carries this row's CSoft, which the uninstall listener reads from the
				// clicked view.
				holder.m_btn.setTag(soft);
				holder.m_btn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						CSoft appinfo  =(CSoft)v.getTag();
						// Any exception from the uninstall request is dropped silently.
						try{
							m_tool.UninstallApk(getActivity(),appinfo.getPackageName());	
						}catch(Exception e){}
						
						}});
				// Recycled rows keep their old check state, so it is reset from m_uninstallSet on
				// every bind.
				if(m_uninstallSet.contains(listappInfo.get(position).getPackageName()))
					holder.m_cb.setChecked(true);
				else 
					holder.m_cb.setChecked(false);
				
				// Toggling adds or removes this package name and then refreshes the undo bar
				// count.
				holder.m_cb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox)v;
						if(cb.isChecked())
							m_uninstallSet.add(soft.getPackageName());
						else
							m_uninstallSet.remove(soft.getPackageName());
						 showUndoBar();
					}
				});
				return convertView;
			}
			
			
			 class ViewHolder
				{
					TextView m_txtSize;
					TextView m_txtVer;
					TextView m_txtTitle;
					TextView m_btn;
					ImageView  m_ico;
					CheckBox m_cb;
				}
			
		}
	
	  /**
	   * An exception leaves the loading view showing, because no message is posted.
	   */
	  Runnable FirstAddList = new Runnable() {
		@Override
		public void run() {
			try{
				// Assigned on this background thread and read later on the UI thread by mHandler.
				m_lstInsed = m_tool.getInstalledAppInfo(false);	
				mHandler.obtainMessage(LOAD_DATA_SUCCESS).sendToTarget();
			}catch(Exception e){}
		}
	};
	
	  /**
	   * Same load as the first one, but posts UPDATE_DATA so the existing adapter is refreshed
	   * instead of rebuilt.
	   */
	  Runnable UpdateList = new Runnable() {
		@Override
		public void run() {
			try{
				 m_lstInsed = m_tool.getInstalledAppInfo(false);
				 mHandler.obtainMessage(UPDATE_DATA).sendToTarget();
			}catch(Exception e){}
		}
	};
	
	public void exit() {
		// Stops mHandler from touching views before the fragment is left, then hides myPhoto_list.
		isLive = false;
		aQuery.id(R.id.myPhoto_list).visibility(View.INVISIBLE);
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Late messages from loader or uninstall threads are ignored from here on.
		isLive = false;
	}
}
