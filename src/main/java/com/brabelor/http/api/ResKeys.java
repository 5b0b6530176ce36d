package com.brabelor.http.api;

/**
 * get_key answer.
 */
public class ResKeys extends BaseResult {
}
