// Stand-in for the WeChat share SDK: what a WXMediaMessage carries.
package com.tencent.mm.sdk.openapi;

public interface IMediaObject {
}
