package com.brabelor.http.api;

/**
 * get_ad_vungle answer.
 */
public class ResGetVungle extends BaseResult {
}
