package com.brabelor.http.api;

/**
 * get_point answer.
 */
public class ResGetPoint extends BaseResult {
}
