// Stand-in for the WeChat share SDK: a web page link to share.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements IMediaObject {

	public String webpageUrl;
}
