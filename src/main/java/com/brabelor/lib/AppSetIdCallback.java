/*
 * Single-method callback that hands back an app set id string.
 */
package com.brabelor.lib;

public interface AppSetIdCallback {
    void onResult(String appSetId);
}
