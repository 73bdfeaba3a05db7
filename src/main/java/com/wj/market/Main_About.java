/*
 * Shows the about page: a version label built from the package's version name, the manifest
 * channel metadata and a resource string, plus two text links that open the same web page.
 */
package com.wj.market;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.androidquery.AQuery;

/**
 * 关于页
 */
public class Main_About extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		String versionStr = null;
		try {
			ApplicationInfo info = this.getPackageManager()
					.getApplicationInfo(this.getPackageName(),
							PackageManager.GET_META_DATA);
			// If the application lookup throws, versionStr stays null and string concatenation
			// puts the word null into the label.
			versionStr = info.metaData.getString("BaiduMobAd_CHANNEL"); // 获取渠道号
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		AQuery query = new AQuery(this);
		// For example version name 2.1, channel abc and versionTime text t give the label 版本:
		// V2.1_(abct).
		query.id(R.id.about_version).text(
				"版本: V" + getAppVersion() + "_(" + versionStr
						+ getResources().getString(R.string.versionTime) + ")");
		final TextView tvpc = (TextView) findViewById(R.id.about_txt_pc);
		final TextView tvsj = (TextView) findViewById(R.id.about_txt_sj);
		tvpc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl("http://m.market.example");
			}
		});
		tvsj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl("http://m.market.example");
			}
		});
	}

	/**
	 * Looks up a fixed package name rather than getPackageName; returns an empty string if that
	 * package is not found.
	 */
	private String getAppVersion() {
		String versionname = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					"com.wj.market", 0);
			versionname = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return versionname;
	}

	/**
	 * ACTION_VIEW lets the system choose an app, such as a browser, to open the address.
	 */
	private void openUrl(String uri) {
		Uri tmpuri = Uri.parse(uri);
		Intent it = new Intent(Intent.ACTION_VIEW, tmpuri);
		startActivity(it);
	}
}
