/*
 * Wraps a WXMediaMessage so that SDK code can carry it around. BundleConverter moves it into and
 * out of an Android Bundle through the OpenSDK's own Builder, so the bundle keys stay in that
 * SDK's format and both directions match.
 */
package com.evmenex.sdk.model.message;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

/**
 * The message a ShowMessageRequest carries: the OpenSDK's WXMediaMessage, bundled in its format.
 */
public class MediaMessage {
    /**
     * Package-private, so that other classes in this package can read the wrapped message
     * directly.
     */
    final WXMediaMessage message;

    public MediaMessage(WXMediaMessage message) {
        this.message = message;
    }

    /** Title and description within the OpenSDK's limits. */
    public boolean checkArgs() {
        // A null title or description passes this check. Only text longer than its limit fails,
        // for example a title one character past TITLE_LENGTH_LIMIT.
        return (message.title == null || message.title.length() <= WXMediaMessage.TITLE_LENGTH_LIMIT)
                && (message.description == null || message.description.length() <= WXMediaMessage.DESCRIPTION_LENGTH_LIMIT);
    }

    public static class BundleConverter {
        public static Bundle toBundle(MediaMessage message) {
            return WXMediaMessage.Builder.toBundle(message.message);
        }

        public static MediaMessage fromBundle(Bundle data) {
            return new MediaMessage(WXMediaMessage.Builder.fromBundle(data));
        }
    }
}
