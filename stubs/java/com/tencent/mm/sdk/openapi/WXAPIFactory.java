// Stand-in for the WeChat share SDK: makes the API handle; sendReq hands nothing to another app and keeps the last accepted request.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	/** The last request that sendReq accepted, for a test to inspect. */
	public static volatile BaseReq lastReq;

	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			private boolean mRegistered;

			@Override
			public boolean registerApp(String id) {
				mRegistered = id != null && id.equals(appId);
				return mRegistered;
			}

			/** True when the app id was registered and the request carries a message with a media object. */
			@Override
			public boolean sendReq(BaseReq req) {
				if (!mRegistered || !(req instanceof SendMessageToWX.Req)) {
					return false;
				}
				WXMediaMessage message = ((SendMessageToWX.Req) req).message;
				if (message == null || message.mediaObject == null) {
					return false;
				}
				lastReq = req;
				return true;
			}
		};
	}
}
