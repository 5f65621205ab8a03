/* Stand-in for the Getui push SDK (not served by any registry): keeps what is registered and the tags set; a message reaches the app only when a test hands one in. */
package com.igexin.sdk.message;

public class GTTransmitMessage {
    /**
     * Only the payload is kept here.
     */
    private final byte[] payload;

    public GTTransmitMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
