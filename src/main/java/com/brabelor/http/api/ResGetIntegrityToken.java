package com.brabelor.http.api;

/**
 * get_integrity_token answer: the device integrity verdicts of the token.
 */
public class ResGetIntegrityToken extends BaseResult {
    private String[] deviceIntegrity;

    public String[] getDeviceIntegrity() {
        return deviceIntegrity;
    }
}
