package com.alipay.mobile.security.bio.api;

/**
 * The result a bio screen sends its caller: the result code, sub-code and messages, and the tag of
 * the session.
 */
public class BioResponse {
    /**
     * subCode and subMsg are public fields; the rest go through accessors.
     */
    public String subCode;
    public String subMsg;
    private String resultMessage;
    private int result;
    private String tag;

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * The tag of the session that startBioActivity gave when it started the screen.
     */
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
