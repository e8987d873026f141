/*
 * News entry holding a title and a description; the constructor takes the title first and the
 * description second.
 */
package com.prinotia.model;

public class NewsModel extends BaseModel {
    public String desc;
    public String title;
    public NewsModel(String tt, String ds) {
        title=tt;desc=ds;
    }
}
