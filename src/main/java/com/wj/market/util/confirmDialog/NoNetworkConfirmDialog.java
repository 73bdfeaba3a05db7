/*
 * Asks the user to open wireless settings when there is no network. Confirm opens the system
 * wireless settings and closes the dialog. Cancel and the back key close it as well, after the
 * same flag is set. The checkbox saves the inverse of its state at once, so checking it stores
 * false under SHOW_NETWORKSETTING_CONFIRM.
 */
package com.wj.market.util.confirmDialog;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.wj.market.BaseActivity;
import com.wj.market.R;
import com.wj.market.util.GloubVariables;

/**
 * 无网络提示：确认打开网络设置。每个出口都置 LOGIN_PASS，Login.onResume 随后进入首页
 */
public class NoNetworkConfirmDialog extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nonetworkconfirm_activity);

		Button confirmBtn = (Button) findViewById(R.id.nonetwork_confirm_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GloubVariables.LOGIN_PASS = true;// 登陆标示
				Intent it = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				// The settings screen starts in a new task, and this dialog finishes right after.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
				finish();
			}
		});

		Button cancelBtn = (Button) findViewById(R.id.nonetwork_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GloubVariables.LOGIN_PASS = true;// 登陆标示
				finish();
			}
		});

		CheckBox cb = (CheckBox) findViewById(R.id.nonetwork_confirm_cb);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 直接保存不会再出现该对话框
				PreferenceManager.getDefaultSharedPreferences(NoNetworkConfirmDialog.this).edit()
						.putBoolean("SHOW_NETWORKSETTING_CONFIRM", !((CheckBox) v).isChecked()).commit();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the flag is set here; super handles the back key itself, which closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GloubVariables.LOGIN_PASS = true;// 登陆标示
		}
		return super.onKeyDown(keyCode, event);
	}
}
