package com.brabelor.lib;

import com.brabelor.http.api.AdItem;

/**
 * Row holders send their clicks to the list screen through this.
 */
public interface HolderInterface {
    void startDetailWeb(String detUrl, int adNo);

    void setCpi(AdItem adItem);
}
