/*
 * Gson-filled row for a completed ad; unlike AdItem its frontPoint arrives as a number, and
 * AdAdapter binds these rows after the completed header.
 */
package com.brabelor.http.api;

/**
 * An ad the user has completed.
 */
public class CompleteItem {
    private int adNo;
    private String adSubject;
    private int frontPoint;
    private String detUrl;
    private String thumbImg;

    public int getAdNo() {
        return adNo;
    }

    public String getAdSubject() {
        return adSubject;
    }

    public int getFrontPoint() {
        return frontPoint;
    }

    public String getDetUrl() {
        return detUrl;
    }

    public String getThumbImg() {
        return thumbImg;
    }
}
