/*
 * A recommendation entry that is itself a CSoft, so it can go anywhere a CSoft is expected. The
 * lower-case accessors follow the recommendation XML's element names and forward to the matching
 * CSoft fields; type and pl are stored only in this class.
 */
package com.wj.market.entity;

import com.wj.factory.CSoft;

/**
 * 首页推荐位的一个应用。它是一个 CSoft：推荐XML的元素名映射到 CSoft 的同一字段
 * (imgurl=IcoUrl, info=Content, xingdeng=Grade, softid=SoftID, url=URL, softVersion=Ver,
 * pname=PackageName, vercode=VerCode)；type(栏目) 和 pl(评论数) 为推荐位特有。
 */
public class CRecommendDTO extends CSoft {
	/**
	 * Kept as the raw strings passed to their setters.
	 */
	private String type;
	private String pl;

	public void setType(String type) {
		this.type = type;
	}

	public void setPl(String pl) {
		this.pl = pl;
	}

	public String getImgurl() {
		return getIcoUrl();
	}

	public void setImgurl(String imgurl) {
		setIcoUrl(imgurl);
	}

	/**
	 * The info text is stored as the CSoft content; this class declares no getter for it.
	 */
	public void setInfo(String info) {
		setContent(info);
	}

	public String getXingdeng() {
		return getGrade();
	}

	public void setXingdeng(String xingdeng) {
		setGrade(xingdeng);
	}

	public String getSoftid() {
		return getSoftID();
	}

	public void setSoftid(String softid) {
		setSoftID(softid);
	}

	public String getUrl() {
		return getURL();
	}

	public void setUrl(String url) {
		setURL(url);
	}

	public String getSoftVersion() {
		return getVer();
	}

	public void setSoftVersion(String softVersion) {
		setVer(softVersion);
	}

	public String getPname() {
		return getPackageName();
	}

	public void setPname(String pname) {
		setPackageName(pname);
	}

	public String getVercode() {
		return getVerCode();
	}

	public void setVercode(String vercode) {
		setVerCode(vercode);
	}
}
