/*
 * Mutable record for one channel or page entry; the constructor takes txt before icon and type
 * before burl, unlike the field order.
 */
package com.solvotia.app.x_class;

public class Person {
    public String id;
    public String url;
    public String icon;
    public String txt;
    public String burl;
    public String type;

    public Person(String pID, String url, String txt, String icon,
                  String type, String burl) {
        this.id = pID;
        this.url = url;
        this.txt = txt;
        this.icon = icon;
        this.type = type;
        this.burl = burl;
    }
}
