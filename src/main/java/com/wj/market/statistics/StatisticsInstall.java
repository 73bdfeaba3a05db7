/*
 * Reports install-button taps and finished installs to a statistics URL read from the
 * statisticsXML string resource. Each report runs on its own new thread and goes through AQuery,
 * and the response is only logged. The tap method records package name to softId in the shared
 * GloubVariables map. The done method looks that mapping up, so a done report for a package goes
 * out only after a tap call has stored a non-empty id for it. One instance is created on first
 * getInstance call and reused after that.
 */
package com.wj.market.statistics;

import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.wj.market.MarketApplication;
import com.wj.market.R;
import com.wj.market.util.GloubVariables;

public class StatisticsInstall {
	
	private static StatisticsInstall instance = null;
	
	public static StatisticsInstall getInstance(){
		if(instance==null)
			instance=new StatisticsInstall();
		return instance;
	}
	/*
	 * 上传安装按钮点击统计数据
	 */
	public void uploadInstallStatisticsData(String pName,final String softId) {
		// Stored before the thread starts so a later done report can find the id; a second tap for
		// the same package overwrites the earlier id.
		GloubVariables.g_pnameAndsoftidMap.put(pName, softId);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String req = MarketApplication.getMarketApplicationContext().getString(R.string.statisticsXML);
				// type=[2] marks an install-button tap; the done report sends the same id with
				// type=[3].
				req += "&id=" + softId+"&type=[2]";
				AQuery aq = new AQuery(MarketApplication.getMarketApplicationContext());
				aq.ajax(req, String.class, new AjaxCallback<String>() {
					public void callback(String url, String html,AjaxStatus status) {
						Log.i(StatisticsInstall.class.getName(), "back:"+html);
					}
				});
			}
		}).start();
		Log.i(StatisticsInstall.class.getName(), "点击安装了" + pName);
	}
	/*
	 * 上传安装完毕的统计数据
	 */
	public void uploadInstallDoneStatisticsData(String pName) {
		final String softId = GloubVariables.g_pnameAndsoftidMap.get(pName);
		// Packages installed without a recorded tap, or with an empty id, send nothing and skip
		// the log line below.
		if (softId == null || softId.equals("")) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				String req = MarketApplication.getMarketApplicationContext().getString(R.string.statisticsXML);
				req += "&id=" + softId + "&type=[3]";
				AQuery aq = new AQuery(MarketApplication.getMarketApplicationContext());
				aq.ajax(req, String.class,new AjaxCallback<String>() {
					public void callback(String url, String html,AjaxStatus status) {
						Log.i(StatisticsInstall.class.getName(), "back:"+html);
					}
				});
			}
		}).start();
		Log.i(StatisticsInstall.class.getName(), "安装完成了" + pName);
	}
}
