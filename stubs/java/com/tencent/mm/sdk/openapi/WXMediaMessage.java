// Stand-in for the WeChat share SDK: a shared message with its title, description, thumbnail and media object.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject object) {
		mediaObject = object;
	}
}
