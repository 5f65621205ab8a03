/*
 * Defines a response type built on the SDK base response class that can be restored from a Bundle
 * through its constructor. It reports fixed type 2 and accepts any contents.
 */
package com.evmenex.sdk.model.message;

import android.os.Bundle;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class MessageBases {
    public static class BaseMessageRequest extends BaseResp {
        public BaseMessageRequest() {}

        /**
         * Restores fields through fromBundle, which only defers to the base class.
         */
        public BaseMessageRequest(Bundle data) {
            fromBundle(data);
        }

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public void fromBundle(Bundle data) {
            super.fromBundle(data);
        }

        /** A response is taken as it came. */
        @Override
        public boolean checkArgs() {
            return true;
        }
    }
}
