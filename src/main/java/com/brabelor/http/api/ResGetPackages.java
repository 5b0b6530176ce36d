package com.brabelor.http.api;

import java.util.List;

/**
 * get_packages answer: the packages to look for, in the order their digits are sent back.
 */
public class ResGetPackages extends BaseResult {
    private List<String> data;
    private int packageNum;

    public List<String> getData() {
        return data;
    }

    public int getPackageNum() {
        return packageNum;
    }
}
