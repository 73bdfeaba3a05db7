// Stand-in for the WeChat share SDK: the base of every request sent through IWXAPI.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

	public String transaction;
}
