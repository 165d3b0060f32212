/*
 * Adds flag, string and type fields to ComBean; showTime and showTime2 default to 3000.
 */
package com.dorromex.com_sdk.bean;

public class RemoteBean extends ComBean {

    public boolean isOpenAd;

    public int showTime = 3000;
    public String extra;
    public int type, type2;
    public int showTime2 = 3000;
    public String adUrl, adUrl2;
    public String cpInfo;


    public String shopCp;


}
