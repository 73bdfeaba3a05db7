// Stand-in for the WeChat share SDK: the request that shares a message to a chat.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req extends BaseReq {

		public WXMediaMessage message;
	}
}
