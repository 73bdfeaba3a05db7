/*
 * Plain mutable holder for one kind entry, with an image URL, title, kind id, tags and order, all
 * kept as strings and filled either through the setters or all at once by the five-argument
 * constructor.
 */
package com.wj.market.entity;

public class CKindDTO {

    private String imgurl;
    private String title;
    private String kindid;
    private String tags;
    private String orders;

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

    public String getKindid() {
        return kindid;
    }

    public void setKindid(String kindid) {
        this.kindid = kindid;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getOrders() {
        return orders;
    }

    public void setOrders(String orders) {
        this.orders = orders;
    }

    /**
     * Leaves every field null until a setter assigns it.
     */
    public CKindDTO() {
    }

    /**
     * All five parameters are strings, so passing them in the wrong order still compiles and
     * silently stores values in the wrong fields.
     */
    public CKindDTO(String imgurl, String title, String kindid, String tags, String orders) {
        this.imgurl = imgurl;
        this.title = title;
        this.kindid = kindid;
        this.tags = tags;
        this.orders = orders;
    }
}
