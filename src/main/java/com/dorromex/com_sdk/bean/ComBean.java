/*
 * Holds message fields shared by the bean subclasses as public fields. Only code, msg, action,
 * actionWhat and replyWhat also have getters and setters, and these read and write the same
 * fields.
 */
package com.dorromex.com_sdk.bean;

public class ComBean {
    public int code;
    public String msg;
    public String action;
    public long currentTime;
    public int actionWhat;
    public int replyWhat;

    /**
     * Each new instance, subclasses included, stamps currentTime with the wall-clock time in
     * milliseconds.
     */
    public ComBean() {
        currentTime = System.currentTimeMillis();
    }

    public float delayTime;


    //摄像头是否旋转
    public int rotate;

    public int nowTime;
    public int allTime;

    public String getAction() {
        return action;
    }

    public int getActionWhat() {
        return actionWhat;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public int getReplyWhat() {
        return replyWhat;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setActionWhat(int actionWhat) {
        this.actionWhat = actionWhat;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setReplyWhat(int replyWhat) {
        this.replyWhat = replyWhat;
    }


    /**
     * The fields from here on have no accessors and are read and written directly.
     */
    public String sdp;


    public String mid, candidate;
    public int lineIndex;


    public String fmt;

    public int width, height;
    public int num, den;

    public int chs, rate;

    public int pts;
    public String codec;


    public int dTime;

    public int pcmPts;
    public int ptsV;

}
