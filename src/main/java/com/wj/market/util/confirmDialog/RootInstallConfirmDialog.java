/*
 * Asks the user to enable root background installs. It closes immediately if
 * SETTING_ROOT_BACKINSTALL is already on. Confirm checks root through CTools: with root it enables
 * the setting in memory and in preferences, and without root it shows a toast. Both buttons and
 * onDestroy clear GloubVariables.ROOT_FLAG. The checkbox stores the inverse of its state under
 * "SHOW_ROOTINSTALL_CONFIRM".
 */
package com.wj.market.util.confirmDialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.wj.factory.CTools;
import com.wj.market.BaseActivity;
import com.wj.market.R;
import com.wj.market.util.GloubVariables;

public class RootInstallConfirmDialog extends BaseActivity {
	private SharedPreferences m_SP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rootinstallconfirm_activity);

		// finish() does not end onCreate, so the setup below still runs.
		if (GloubVariables.SETTING_ROOT_BACKINSTALL) {// 不显示
			finish();
		}
		m_SP = PreferenceManager.getDefaultSharedPreferences(this);

		// 確定按鈕
		Button confirmBtn = (Button) findViewById(R.id.rootInstall_confirm_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (haveRoot()) {
					GloubVariables.SETTING_ROOT_BACKINSTALL = true;
					m_SP.edit().putBoolean("SETTING_ROOT_BACKINSTALL", true).commit();
				} else {
					Toast.makeText(RootInstallConfirmDialog.this, "抱歉您的手机没有Root，请Root后再使用该功能",
							Toast.LENGTH_SHORT).show();
				}
				// ROOT_FLAG is cleared on every confirm path, whether or not root was found;
				// onDestroy clears it again for exits by other means.
				finish();
				GloubVariables.ROOT_FLAG = false;
			}
		});

		// 取消按鈕
		Button cancelBtn = (Button) findViewById(R.id.rootInstall_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				GloubVariables.ROOT_FLAG = false;
			}
		});

		// 选项
		CheckBox cb = (CheckBox) findViewById(R.id.rootInstall_confirm_cb);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A checked box stores false, so the prompt is not shown again.
				CheckBox tmpCB = (CheckBox) v;
				// 直接保存不会再出现该对话框
				m_SP.edit().putBoolean("SHOW_ROOTINSTALL_CONFIRM",
						!tmpCB.isChecked()).commit();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        GloubVariables.ROOT_FLAG = false;
	}

	protected boolean haveRoot() {
		// The instance returned here is discarded; the answer comes from the static isRootSystem.
		CTools.getInstance();
		return CTools.isRootSystem();
	}
}
