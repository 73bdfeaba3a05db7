package com.wj.factory;

/**
 * Holder for one category entry. Every string field starts non-null, and Count starts at "0"
 * rather than empty so an unset count still reads as a number.
 */
public class Ckind {
	private String Name = "";
	private String ID = "";
	private String IcoUrl = "";
	private String Count = "0";
	private String info = "";

	/**
	 * @return the name
	 */
	public String getName() {
		return Name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.Name = name;
	}

	/**
	 * @return the iD
	 */
	public String getID() {
		return ID;
	}

	/**
	 * @param iD
	 *            the iD to set
	 */
	public void setID(String iD) {
		this.ID = iD;
	}

	/**
	 * @return the icoUrl
	 */
	public String getIcoUrl() {
		return IcoUrl;
	}

	/**
	 * @param icoUrl
	 *            the icoUrl to set
	 */
	public void setIcoUrl(String icoUrl) {
		this.IcoUrl = icoUrl;
	}

	/**
	 * @return the count
	 */
	public String getCount() {
		return Count;
	}

	/**
	 * @param count
	 *            the count to set
	 */
	public void setCount(String count) {
		this.Count = count;
	}

	/**
	 * @return the info
	 */
	public String getInfo() {
		return info;
	}

	/**
	 * @param info
	 *            the info to set
	 */
	public void setInfo(String info) {
		this.info = info;
	}
}
