package com.brabelor.http.api;

/**
 * set_point answer.
 */
public class ResSetPoint extends BaseResult {
}
