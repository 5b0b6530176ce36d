package com.brabelor.lib;

/**
 * Advertising id holder type that Utils declares.
 */
public class AdvertisingIdClient {
    public static final class AdInfo {
    }
}
