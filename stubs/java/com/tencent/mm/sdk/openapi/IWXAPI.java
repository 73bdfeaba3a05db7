// Stand-in for the WeChat share SDK: the API handle the app registers and sends requests through.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
