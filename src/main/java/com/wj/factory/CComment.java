/*
 * Mutable holder for one comment's fields, each given a non-null default (count "0", the rest
 * empty), so fields that are never set still read as strings. count can be set but has no getter
 * in this class.
 */
package com.wj.factory;

/**
 * 一条评论，由 SAX_XML_Comment 填充
 */
public class CComment {
	private String count = "0";
	private String userForm = "";
	private String userName = "";
	private String dateandtime = "";
	private String content = "";

	public void setCount(String count) {
		this.count = count;
	}

	public String getUserForm() {
		return userForm;
	}

	public void setUserForm(String userForm) {
		this.userForm = userForm;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDateandtime() {
		return dateandtime;
	}

	public void setDateandtime(String dateandtime) {
		this.dateandtime = dateandtime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
