/*
 * Gson fills these private fields from each ad in a get_ads answer, and callers read them only
 * through getters. getFrontPointInt is the one derived value: it turns the displayed point text
 * into a number that AdAdapter.filterList adds up for the header total.
 */
package com.brabelor.http.api;

/**
 * One ad row. frontPoint is the point as shown, e.g. "1,500".
 */
public class AdItem {
    private int adNo;
    private String adSubject;
    private String adAction;
    private String adActionType;
    private int clickCode;
    private String color;
    private String frontPoint;
    private int ageLimit;
    private String alertMsg;
    private String detailUrl;
    private String thumbImg;

    public int getAdNo() {
        return adNo;
    }

    public String getAdSubject() {
        return adSubject;
    }

    public String getAdAction() {
        return adAction;
    }

    public String getAdActionType() {
        return adActionType;
    }

    public int getClickCode() {
        return clickCode;
    }

    public String getColor() {
        return color;
    }

    public String getFrontPoint() {
        return frontPoint;
    }

    public int getAgeLimit() {
        return ageLimit;
    }

    public String getAlertMsg() {
        return alertMsg;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getThumbImg() {
        return thumbImg;
    }

    /**
     * Strips every non-digit before parsing, so "1,500" becomes 1500; a null or digit-free
     * frontPoint returns 0 instead of throwing.
     */
    public int getFrontPointInt() {
        String digits = frontPoint == null ? "" : frontPoint.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
