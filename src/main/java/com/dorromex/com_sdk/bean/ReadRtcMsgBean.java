/*
 * Bundles a parsed JSONObject, its source text, a length and a byte array in one ComBean.
 */
package com.dorromex.com_sdk.bean;

import org.json.JSONObject;

public class ReadRtcMsgBean extends ComBean {

    public JSONObject jsonObject;
    public String json;
    public int len;

    /**
     * Stores each argument as given with no checks, so len need not equal dataSource.length and
     * jsonObject need not match json; super() stamps currentTime.
     */
    public ReadRtcMsgBean(JSONObject jsonObject, String json, int len, byte[] dataSource) {
        super();
        this.jsonObject = jsonObject;
        this.json = json;
        this.len = len;
        this.dataSource = dataSource;
    }

    public byte[] getDataSource() {
        return dataSource;
    }

    public String getJson() {
        return json;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public int getLen() {
        return len;
    }

    public void setDataSource(byte[] dataSource) {
        this.dataSource = dataSource;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public byte[] dataSource;
}
