package com.evmenex.sdk.model.message;

import android.os.Bundle;
import com.evmenex.sdk.model.base.PayResponse;

public class MessageBases {
    public static class BaseMessageRequest extends PayResponse {
        public BaseMessageRequest() {}

        /**
         * Restores only the fields the parent class reads.
         */
        public BaseMessageRequest(Bundle data) {
            fromBundle(data);
        }

        /**
         * Type code 2, unlike the request types 3 and 4.
         */
        @Override
        public int getType() {
            return 2;
        }

        @Override
        public void fromBundle(Bundle data) {
            super.fromBundle(data);
        }
    }
}
