package com.wj.market.util;

import android.content.Intent;
import android.os.Bundle;

import com.wj.market.BaseActivity;
import com.wj.market.Main;

/*
 * 将推送下载请求转交给Main的下载页面
 */
public class ForPushMActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent rIntent = this.getIntent();
        Intent intent = new Intent(this,Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("toDownloadPage", 5);
        intent.putExtra("pushMessage", true);
        intent.putExtra("pushUrl",  rIntent.getStringExtra("pushUrl"));
        intent.putExtra("fileName", rIntent.getStringExtra("fileName"));
        intent.putExtra("packageName", rIntent.getStringExtra("packageName"));
        intent.putExtra("iconUrl", rIntent.getStringExtra("iconUrl"));
        intent.putExtra("verisonCode", rIntent.getStringExtra("verisonCode"));
        intent.putExtra("softId", rIntent.getStringExtra("softId"));
        startActivity(intent);
        // Finishing right after the hand-off keeps this relay screen out of the back stack.
        this.finish();
	}
}
