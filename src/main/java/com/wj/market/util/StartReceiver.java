/*
 * Broadcast receiver that only logs an error-level line whenever a broadcast reaches it.
 */
package com.wj.market.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("StartReceiver", "杀不死的小强，遇到MIUI也没办法了");
	}

}
