package com.brabelor.http.api;

import java.util.List;

/**
 * get_ads answer: ads, banners at their seq, completed ads, the total point and the CS page.
 */
public class ResAdList extends BaseResult {
    private List<AdItem> adList;
    private List<BannerItem> bannerList;
    private List<CompleteItem> completeList;
    private int savePoint;
    private String pointName;
    private String csUrl;

    public List<AdItem> getAdList() {
        return adList;
    }

    public List<BannerItem> getBannerList() {
        return bannerList;
    }

    public List<CompleteItem> getCompleteList() {
        return completeList;
    }

    public int getSavePoint() {
        return savePoint;
    }

    public String getPointName() {
        return pointName;
    }

    public String getCsUrl() {
        return csUrl;
    }
}
