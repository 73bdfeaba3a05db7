/*
 * Holds no fields of its own; every accessor forwards to CSoft state. The version code is the one
 * place where a value is converted: it is written with String.valueOf and read back with
 * Integer.parseInt. That read throws NumberFormatException when the stored text is not a plain
 * decimal integer, such as "1.0".
 */
package com.wj.factory;

import android.graphics.drawable.Drawable;

/**
 * 本地已安装应用(旧版本地应用页/Service_DownLoad 使用)。它是一个 CSoft：
 * 旧的取值名映射到 CSoft 的同一字段 (appName=title, versionName=ver, versionCode=verCode,
 * appIcon=iconDrawable, appSize=size)。
 */
public class AppInfo extends CSoft {

	public String getAppName() {
		return getTitle();
	}

	public void setAppName(String appName) {
		setTitle(appName);
	}

	public String getVersionName() {
		return getVer();
	}

	public void setVersionName(String versionName) {
		setVer(versionName);
	}

	public int getVersionCode() {
		return Integer.parseInt(getVerCode());
	}

	public void setVersionCode(int versionCode) {
		setVerCode(String.valueOf(versionCode));
	}

	public Drawable getAppIcon() {
		return getIconDrawable();
	}

	public void setAppIcon(Drawable appIcon) {
		setIconDrawable(appIcon);
	}

	public String getAppSize() {
		return getSize();
	}

	public void setAppSize(String appSize) {
		setSize(appSize);
	}
}
