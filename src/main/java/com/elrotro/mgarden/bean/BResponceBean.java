package com.elrotro.mgarden.bean;

/**
 * The common answer of the app's servers: result 1 is success, anything else a failure told in
 * description.
 */
public class BResponceBean {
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
