/*
 * Holds one pushed app offer as parsed strings, along with its display colours and the delay
 * before the next push request. The colour setters take colour strings and store the parsed int,
 * so the getters return values ready for views. Setting the push interval also updates a shared
 * global and a stored preference, but only when the new interval is longer than the current one.
 * Within this class the interval can therefore only grow.
 */
package com.wj.market.pushService;

import android.graphics.Color;

import com.wj.factory.CTools;
import com.wj.market.util.GloubVariables;

public class PushAppInfo {
	/**	FIELDS */
	private	String	id,imgurl,title,info,softid,sysver,pname,vercode,updateTitle,updateInfo,dlurl,size,version,mode;
	/**
	 * Each colour field stays -1 until its setter parses a value, so -1 marks a colour that was
	 * never supplied.
	 */
	private int titleColor=-1;
	private int titleBGColor=-1;
	private int contentColor=-1;
	private int contentBGColor=-1;
	private int lBtnTxtColor=-1;
	private int rBtnTxtColor=-1;
	private int rBtnBGColor=-1;
	private int btnZoneBGColor=-1;
	/**
	 * The value is 1000*60*60*24 = 86,400,000 ms. It is also the floor that setNextPushSpace
	 * compares against, so a fresh instance accepts only intervals longer than this.
	 */
	private long nextPushSpace=1000*60*60*24;//默认1天

	/**	CONSTRUCTORS */
	public PushAppInfo(){}
	/**
	 * Fills only the text fields; version, size, mode, the colours and the interval keep their
	 * defaults until their setters run.
	 */
	public PushAppInfo(	String id,
						String imgurl,
						String title,
						String info,
						String softid,
						String sysver,
						String pname,
						String vercode,
						String updateTitle,
						String updateInfo,
						String dlurl){
		this.id								=id;
		this.imgurl							=imgurl;
		this.title							=title;
		this.info							=info;
		this.softid							=softid;
		this.sysver							=sysver;
		this.pname							=pname;
		this.vercode						=vercode;
		this.updateTitle					=updateTitle;
		this.updateInfo						=updateInfo;
		this.dlurl							=dlurl;
	}
	
	/**	PUBLIC METHODS */
	public String getMode(){return mode ;}
	public void setMode(String mode){this.mode=mode ;}

	public int getTitleColor() {
		return titleColor;
	}
	/**
	 * Color.parseColor accepts strings such as #RRGGBB or #AARRGGBB and throws
	 * IllegalArgumentException on anything else. A bad string reaches the caller, and the field
	 * keeps its old value; the same holds for every colour setter below.
	 */
	public void setTitleColor(String titleColor) {
		this.titleColor = Color.parseColor(titleColor);
	}
	public int getTitleBGColor() {
		return titleBGColor;
	}
	public void setTitleBGColor(String titleBGColor) {
		this.titleBGColor = Color.parseColor(titleBGColor);
	}
	public int getContentColor() {
		return contentColor;
	}
	public void setContentColor(String contentColor) {
		this.contentColor = Color.parseColor(contentColor);
	}
	public int getContentBGColor() {
		return contentBGColor;
	}
	public void setContentBGColor(String contentBGColor) {
		this.contentBGColor = Color.parseColor(contentBGColor);
	}
	public int getlBtnTxtColor() {
		return lBtnTxtColor;
	}
	public void setlBtnTxtColor(String lBtnTxtColor) {
		this.lBtnTxtColor = Color.parseColor(lBtnTxtColor);
	}
	public int getrBtnTxtColor() {
		return rBtnTxtColor;
	}
	public void setrBtnTxtColor(String rBtnTxtColor) {
		this.rBtnTxtColor = Color.parseColor(rBtnTxtColor);
	}
	public int getrBtnBGColor() {
		return rBtnBGColor;
	}
	public void setrBtnBGColor(String rBtnBGColor) {
		this.rBtnBGColor = Color.parseColor(rBtnBGColor);
	}
	public int getBtnZoneBGColor() {
		return btnZoneBGColor;
	}
	public void setBtnZoneBGColor(String btnZoneBGColor) {
		this.btnZoneBGColor = Color.parseColor(btnZoneBGColor);
	}
	public long getNextPushSpace() {
		return nextPushSpace;
	}
	/**
	 * The input is a count of hours as text, turned into milliseconds. For example, "48" gives
	 * 1000*60*60*48 = 172,800,000, which beats 86,400,000 and is kept; "12" gives 43,200,000 and
	 * is dropped.
	 */
	public void setNextPushSpace(String nextPushSpace) {
		try {
			// A non-numeric or null string throws here, and the empty catch leaves the field, the
			// global and the preference untouched.
			int hour=Integer.valueOf(nextPushSpace);
			// A long product, so intervals of weeks or months do not wrap.
			long hourToSecond=1000L*60*60*hour;
			if (hourToSecond>this.nextPushSpace) {
				this.nextPushSpace =hourToSecond;
				// The field, the global and the preference are written in that order. commit saves
				// the interval under this key, so it survives a restart.
				GloubVariables.nextRequestPushServiceSpace=hourToSecond;
				CTools.getInstance().mSP.edit().putLong("NEXT_REQ_PUSH_SERVICE_SPACE", hourToSecond).commit();
			}
		} catch (Exception e) {  }
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getImgurl() {
		return imgurl;
	}
	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public String getSoftid() {
		return softid;
	}
	public void setSoftid(String softid) {
		this.softid = softid;
	}
	public String getSysver() {
		return sysver;
	}
	public void setSysver(String sysver) {
		this.sysver = sysver;
	}
	public String getPname() {
		return pname;
	}
	public void setPname(String pname) {
		this.pname = pname;
	}
	public String getVercode() {
		return vercode;
	}
	public void setVercode(String vercode) {
		this.vercode = vercode;
	}
	public String getUpdateTitle() {
		return updateTitle;
	}
	public void setUpdateTitle(String updateTitle) {
		this.updateTitle = updateTitle;
	}
	public String getUpdateInfo() {
		return updateInfo;
	}
	public void setUpdateInfo(String updateInfo) {
		this.updateInfo = updateInfo;
	}
	public String getDlurl() {
		return dlurl;
	}
	public void setDlurl(String dlurl) {
		this.dlurl = dlurl;
	}
}
