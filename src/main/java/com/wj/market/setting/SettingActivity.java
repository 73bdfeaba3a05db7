/*
 * Drives the settings screen: each toggle button mirrors a boolean in GloubVariables, flips its
 * selected state on click, and writes the new state to both the global and the default
 * SharedPreferences. Turning on root install first probes for root on a worker thread and posts
 * the outcome back to the main thread. A minus/plus pair keeps the concurrent download limit
 * between 1 and 3 and pushes each change to DownloadManager. The version check runs off the main
 * thread and reports back through mHandler, which turns its result code into a toast.
 */
package com.wj.market.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mozillaonline.providers.DownloadManager;
import com.wj.factory.CTools;
import com.wj.market.BaseActivity;
import com.wj.market.Main_About;
import com.wj.market.R;
import com.wj.market.util.GloubVariables;

import java.io.DataOutputStream;

public class SettingActivity extends BaseActivity{
	//No1:::Fields
	private SharedPreferences m_SP;
	
	/**
	 * These are matched against msg.what in mHandler: UPDATE_ABLE shows nothing, and the other two
	 * each show a toast. Any other code falls through the switch with no effect.
	 */
	private final static int UPDATE_ABLE = 0;
	private final static int UPDATE_NO_NEED = 1;
	private final static int UPDATE_ERROR = -1;
	/**
	 * Built on the main thread with the no-argument constructor, so it is bound to the main
	 * looper; worker threads use it to reach the UI.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_NO_NEED:
				Toast.makeText(SettingActivity.this, "已经是最新版本", Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_ERROR:
				Toast.makeText(SettingActivity.this, "请求错误，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_ABLE:
				break;
			}
		}
	};

	//No2:::Override Activity Method
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		
		// This is the default preference file. Every toggle and the download limit are saved here
		// with commit, which writes synchronously.
		m_SP=PreferenceManager.getDefaultSharedPreferences(this);
		
		initView();
	}

	//No3:::My Method	
	private void initView(){
		ImageButton back_btn = (ImageButton) findViewById(R.id.setting_back_btn);
		back_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		final Button setting_onlywifi_btn=(Button) this.findViewById(R.id.setting_onlywifi_btn);
		// Each button starts from the in-memory global, not from m_SP, so it shows whatever the
		// global holds when the screen opens.
		setting_onlywifi_btn.setSelected(GloubVariables.SETTING_ONLYWIFI_DOWNLOAD);
		setting_onlywifi_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Button btn=(Button)v;
				// The view is flipped first, and its selected state is then copied into the global
				// and the preference, keeping all three equal.
				btn.setSelected(!btn.isSelected());
				GloubVariables.SETTING_ONLYWIFI_DOWNLOAD=btn.isSelected();
				
				m_SP.edit().putBoolean("SETTING_ONLYWIFI_DOWNLOAD", btn.isSelected()).commit();
			}
		});
		
		final Button show_photo_btn=(Button) findViewById(R.id.setting_showphoto_btn);
		show_photo_btn.setSelected(GloubVariables.SETTING_3GNO_PHOTO);
		show_photo_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button btn=(Button)v;
				btn.setSelected(!btn.isSelected());
				GloubVariables.SETTING_3GNO_PHOTO=btn.isSelected();
				
				// The key is used as spelled and differs from the global's name, so anything
				// reading this preference must use this exact string.
				m_SP.edit().putBoolean("SETTING_SHWO_PHOTO", btn.isSelected()).commit();
			}
		});
		
		final Button setting_nowinstall_btn=(Button) findViewById(R.id.setting_nowinstall_btn);
		setting_nowinstall_btn.setSelected(GloubVariables.SETTING_INSTALL_BY_DOWNLOADED);
		setting_nowinstall_btn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Button btn=(Button)v;
				btn.setSelected(!btn.isSelected());
				GloubVariables.SETTING_INSTALL_BY_DOWNLOADED=btn.isSelected();
				
				m_SP.edit().putBoolean("SETTING_INSTALL_BY_DOWNLOADED", btn.isSelected()).commit();
			}
		});
		
		final Button setting_rootinstall_btn=(Button) findViewById(R.id.setting_rootinstall_btn);
		setting_rootinstall_btn.setSelected(GloubVariables.SETTING_ROOT_BACKINSTALL);
		setting_rootinstall_btn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				//检查手机是否具有root权限	
				if (GloubVariables.SETTING_ROOT_BACKINSTALL) {
					Button btn=(Button)v;
					btn.setSelected(!btn.isSelected());
					GloubVariables.SETTING_ROOT_BACKINSTALL=btn.isSelected();
					
					m_SP.edit().putBoolean("SETTING_ROOT_BACKINSTALL", btn.isSelected()).commit();
				}else{
					final Button btn=(Button)v;
					// su waits for the user's grant, so the check runs off the main thread and
					// its answer comes back through mHandler.
					new Thread(new Runnable(){
						@Override
						public void run() {
							// The two checks short-circuit: CTools.isRootSystem runs only when
							// this class's own su probe fails.
							final boolean root = isRootSystem()||CTools.isRootSystem();
							// The button, the preference write and the toast are handled inside
							// the posted runnable, so they run on the main thread rather than on
							// this worker thread.
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									if (root) {
										btn.setSelected(!btn.isSelected());
										GloubVariables.SETTING_ROOT_BACKINSTALL=btn.isSelected();
										
										m_SP.edit().putBoolean("SETTING_ROOT_BACKINSTALL", btn.isSelected()).commit();
									}else{
										Toast.makeText(SettingActivity.this, "抱歉您的手机没有Root，请Root后再使用该功能", Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}).start();
				}
			}
		});
		
		
		final Button setting_deleteapk_btn=(Button) findViewById(R.id.setting_deleteapk_btn);
		setting_deleteapk_btn.setSelected(GloubVariables.SETTING_DELETEAPK_BY_INSTALLED);
		setting_deleteapk_btn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Button btn=(Button)v;
				btn.setSelected(!btn.isSelected());
				GloubVariables.SETTING_DELETEAPK_BY_INSTALLED=btn.isSelected();
				
				m_SP.edit().putBoolean("SETTING_DELETEAPK_BY_INSTALLED", btn.isSelected()).commit();
			}
		});
		
		final Button setting_allowupdate_btn=(Button) findViewById(R.id.setting_allowupdate_btn);
		setting_allowupdate_btn.setSelected(GloubVariables.SETTING_NOTIFY_BY_UPDATE);
		setting_allowupdate_btn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Button btn=(Button)v;
				btn.setSelected(!btn.isSelected());
				GloubVariables.SETTING_NOTIFY_BY_UPDATE=btn.isSelected();
				
				m_SP.edit().putBoolean("SETTING_NOTIFY_BY_UPDATE", btn.isSelected()).commit();
			}
		});
		
		final TextView setting_maxTaskCount_tv=(TextView) this.findViewById(R.id.setting_maxTaskCount_tv);
		setting_maxTaskCount_tv.setText(GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD+"");
		
		final Button setting_minus_btn=(Button) this.findViewById(R.id.setting_minus_btn);
		final Button setting_plus_btn=(Button) this.findViewById(R.id.setting_plus_btn);
		
		// The limit is kept in the range 1..3. Minus starts disabled at 1 or below, plus at 3 or
		// above, and each shows its disabled background.
		if (GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD<=1) {
			setting_minus_btn.setEnabled(false);	
			setting_minus_btn.setBackgroundResource(R.drawable.bg_minus_disabled);
		}else{
			setting_minus_btn.setEnabled(true);
		}
		
		if (GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD>=3) {
			setting_plus_btn.setEnabled(false);
			setting_plus_btn.setBackgroundResource(R.drawable.bg_plus_disabled);
		}else{
			setting_plus_btn.setEnabled(true);
		}
		
		setting_minus_btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button btn=(Button)v;
				// For example, at 2 a press lowers the limit to 1, passes it to DownloadManager,
				// shows and stores 1, and re-enables plus. It then disables minus because the
				// floor has been reached.
				if (GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD>1) {			
					GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD--;
					DownloadManager.setMaxConcurrentDownloads(GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD);
					setting_maxTaskCount_tv.setText(GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD+"");
					// Parses back the text set just above, so the stored int always equals the
					// global.
					m_SP.edit().putInt("SETTING_MAXNUMBER_WITH_DOWNLOAD", Integer.valueOf(""+setting_maxTaskCount_tv.getText())).commit();
					
					setting_plus_btn.setEnabled(true);
					setting_plus_btn.setBackgroundResource(R.drawable.plus_btn);					
					
					if (GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD==1) {
						btn.setEnabled(false);
						btn.setBackgroundResource(R.drawable.bg_minus_disabled);
					}
				}else{
					btn.setEnabled(false);
					btn.setBackgroundResource(R.drawable.bg_minus_disabled);
				}		
			}
		});
		
		setting_plus_btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button btn=(Button)v;
				// For example, at 2 a press raises the limit to 3, applies and stores it, and
				// re-enables minus. It then disables plus because the ceiling has been reached.
				if (GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD<3) {
					GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD++;
					DownloadManager.setMaxConcurrentDownloads(GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD);
					setting_maxTaskCount_tv.setText(GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD+"");
					m_SP.edit().putInt("SETTING_MAXNUMBER_WITH_DOWNLOAD", Integer.valueOf(""+setting_maxTaskCount_tv.getText())).commit();
					
					setting_minus_btn.setEnabled(true);
					setting_minus_btn.setBackgroundResource(R.drawable.minus_btn);			
					
					if (GloubVariables.SETTING_MAXNUMBER_WITH_DOWNLOAD==3) {
						btn.setEnabled(false);
						btn.setBackgroundResource(R.drawable.bg_plus_disabled);
					}
				}else{
					// Reached when the global is already 3 or more; the limit stays as it is and
					// only the button's state and background change.
					btn.setEnabled(false);
					btn.setBackgroundResource(R.drawable.minus_btn);
					btn.setBackgroundResource(R.drawable.bg_plus_disabled);
				}
			}		
		});
		
		LinearLayout setting_update = (LinearLayout) this.findViewById(R.id.setting_update);
		setting_update.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// The toast appears at once; the outcome arrives later as a message to mHandler.
				Toast.makeText(SettingActivity.this, "已启动后台检测版本", Toast.LENGTH_SHORT).show();
				new Thread(new Runnable(){
					@Override
					public void run() {
						//把检测结果交给mHandler提示用户
						int updateState = CTools.getInstance().updateMarket();

						mHandler.sendEmptyMessage(updateState);
					}	
				}).start();
			}
		});
		
		LinearLayout setting_about = (LinearLayout) this.findViewById(R.id.setting_about);
		setting_about.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent in = new Intent(SettingActivity.this, Main_About.class);
				startActivity(in);
			}
		});
	}
	
	/**
	 * Returns true only when su starts, takes the exit command and ends with status 0. waitFor
	 * blocks until su ends, which is why the click handler calls this on a worker thread. Any
	 * exception, such as su not being present, leaves the result false.
	 */
	public static boolean isRootSystem(){  
	    boolean flag = false;  
	    Process proc = null;  
	    DataOutputStream os = null;  
	    try {
	        proc = Runtime.getRuntime().exec("su");// 获取root权限
	        os = new DataOutputStream(proc.getOutputStream());  
	        // Sending exit closes the su shell, so waitFor returns its status instead of waiting
	        // on open input.
	        os.writeBytes("exit\n");  
	        os.flush();  
	        if (proc.waitFor() == 0) {// has_root
	            flag = true;  
	        } else {// no_root  
	        }  
	    } catch (Exception e) {  
	    } finally {  
	        try {  
	            if (os != null) {  
	                os.close();  
	            }  
	            // destroy releases the child process; any error during this cleanup is only
	            // printed, and the result stays as already set.
	            proc.destroy();  
	        } catch (Exception e) {  
	            e.printStackTrace();  
	        }  
	    }  
	    return flag;
	}
}
