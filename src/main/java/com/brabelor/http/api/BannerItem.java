/*
 * Gson-filled banner row; AdAdapter treats seq as the adapter position the banner takes and drops
 * any banner whose seq lies beyond the ads and banners placed before it.
 */
package com.brabelor.http.api;

/**
 * A banner row; seq is its position in the list.
 */
public class BannerItem {
    private int seq;
    private String thumbImg;
    private String thumbImgOn;
    private String adUrl;
    private int adType;

    public int getSeq() {
        return seq;
    }

    public String getThumbImg() {
        return thumbImg;
    }

    public String getThumbImgOn() {
        return thumbImgOn;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public int getAdType() {
        return adType;
    }
}
