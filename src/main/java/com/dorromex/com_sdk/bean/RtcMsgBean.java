/*
 * Extends ComBean with sender, receiver, time and JSON text; MainActivity shows from_phone and
 * parses json as an offer.
 */
package com.dorromex.com_sdk.bean;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class RtcMsgBean  extends ComBean {

    public String from_phone;
    public String to_phone;
    public String time;
    public String json;

    public String getFrom_phone() {
        return from_phone;
    }

    public String getJson() {
        return json;
    }

    public String getTime() {
        return time;
    }

    public String getTo_phone() {
        return to_phone;
    }

    /**
     * Subclassing fixes the type List<RtcMsgBean> so Gson can deserialize a list of these beans.
     */
    public static class RtcMsgListTypeToken extends TypeToken<List<RtcMsgBean>> {

    }
}
