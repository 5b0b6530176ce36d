package com.brabelor.http.api;

/**
 * get_checking answer.
 */
public class ResGetCheck extends BaseResult {
}
