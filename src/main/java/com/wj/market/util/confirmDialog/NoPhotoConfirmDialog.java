/*
 * Shows a prompt about hiding photos, and its only outputs are GloubVariables flags and default
 * SharedPreferences entries. If SETTING_3GNO_PHOTO is already on, it marks LOGIN_PASS and finishes
 * at once. Confirm, cancel and the back key each set LOGIN_PASS to true. Only confirm also turns
 * SETTING_3GNO_PHOTO on and persists "SETTING_SHWO_PHOTO". The checkbox separately stores whether
 * the prompt should appear again.
 */
package com.wj.market.util.confirmDialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.wj.market.BaseActivity;
import com.wj.market.R;
import com.wj.market.util.GloubVariables;

public class NoPhotoConfirmDialog extends BaseActivity {
	private SharedPreferences m_SP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nophotoconfirm_activity);
		if (GloubVariables.SETTING_3GNO_PHOTO) {// 不显示
			GloubVariables.LOGIN_PASS = true;// 登陆标示
			// finish() does not return from onCreate, so the preferences and listeners below are
			// still set up on a finishing activity.
			finish();
		}
		m_SP = PreferenceManager.getDefaultSharedPreferences(this);

		Button confirmBtn = (Button) findViewById(R.id.nophoto_confirm_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GloubVariables.SETTING_3GNO_PHOTO = true;
				GloubVariables.LOGIN_PASS = true;// 登陆标示
                // commit() writes synchronously, so the value is stored before finish() runs.
                m_SP.edit().putBoolean("SETTING_SHWO_PHOTO", true).commit();
				finish();
			}
		});

		Button cancelBtn = (Button) findViewById(R.id.nophoto_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GloubVariables.LOGIN_PASS = true;// 登陆标示
				finish();
			}
		});

		CheckBox cb = (CheckBox) findViewById(R.id.nophoto_confirm_cb);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box has already toggled when the click arrives, so a checked box stores
				// false under "SHOW_3GNOPHOTO_CONFIRM", meaning do not show again.
				CheckBox tmpCB = (CheckBox) v;
				// 直接保存不会再出现该对话框
				m_SP.edit().putBoolean("SHOW_3GNOPHOTO_CONFIRM", !tmpCB.isChecked()).commit();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		switch (keyCoder) {
		case KeyEvent.KEYCODE_BACK:
            // Only the back key sets the flag; every key still goes to super, whose default
            // handling of back closes the activity.
            GloubVariables.LOGIN_PASS = true;// 登陆标示
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCoder, event);
	}

}
