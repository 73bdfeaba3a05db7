package com.wj.market;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Fills a host gap: on SDK 35 LocalActivityManager asks this class about every intent and it
 * throws because Robolectric leaves the system context unset. No intent of this app is a sandbox one.
 */
@Implements(SdkSandboxActivityAuthority.class)
public class ShadowSdkSandboxActivityAuthority {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
