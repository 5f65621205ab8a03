/*
 * Defines a request carrying a language and country pair that round-trips through an Android
 * Bundle. toBundle writes the base fields and then both strings under fixed keys. fromBundle, also
 * used by the Bundle constructor, reads them back with the same keys.
 */
package com.evmenex.sdk.model.message;

import android.os.Bundle;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class MessageRequests {
    public static class LocaleMessageRequest extends BaseReq {
        public String language;
        public String country;

        public LocaleMessageRequest() {}

        public LocaleMessageRequest(Bundle data) {
            fromBundle(data);
        }

        @Override
        public int getType() {
            return 3;
        }

        @Override
        public void toBundle(Bundle data) {
            super.toBundle(data);
            data.putString("_wxapi_getmessage_req_lang", this.language);
            data.putString("_wxapi_getmessage_req_country", this.country);
        }

        @Override
        public boolean checkArgs() {
            // Neither string is checked, so a request with null language or country still passes.
            return true;
        }

        @Override
        public void fromBundle(Bundle data) {
            super.fromBundle(data);
            // A missing key leaves the field null, since Bundle.getString returns null for absent
            // keys.
            this.language = data.getString("_wxapi_getmessage_req_lang");
            this.country = data.getString("_wxapi_getmessage_req_country");
        }
    }
}
