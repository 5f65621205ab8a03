/* Stand-in for the Getui push SDK (not served by any registry): keeps what is registered and the tags set; a message reaches the app only when a test hands one in. */
package com.igexin.sdk;

public class Tag {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
