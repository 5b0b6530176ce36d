package com.brabelor.http.api;

/**
 * Fields every ad server answer carries. resultOpen > 0 means resultMesg may be shown to the user.
 */
public class BaseResult {
    private boolean result;
    private int resultCode;
    private String resultMesg;
    private int resultOpen;

    public boolean getResult() {
        return result;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMesg() {
        return resultMesg;
    }

    public int getResultOpen() {
        return resultOpen;
    }
}
