/*
 * Holds the two fields every server reply shares, the numeric result code and its description;
 * reply classes extend it with their own data.
 */
package com.elrotro.mgarden.utils.netutils;

/**
 * The common reply of the game's server: result 1 success, 0 failure, -2 error, -1 the account
 * logged in on another device; description tells why.
 */
public class NetResult {
    private int result;
    private String description;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
