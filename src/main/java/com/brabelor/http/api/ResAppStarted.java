package com.brabelor.http.api;

/**
 * app_started answer.
 */
public class ResAppStarted extends BaseResult {
}
