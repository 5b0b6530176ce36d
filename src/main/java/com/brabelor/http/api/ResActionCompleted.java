package com.brabelor.http.api;

/**
 * app_action_completed answer.
 */
public class ResActionCompleted extends BaseResult {
}
