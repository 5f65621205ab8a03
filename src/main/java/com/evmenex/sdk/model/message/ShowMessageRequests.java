/*
 * Defines a request that carries a media message plus a language and country, flattened into one
 * Bundle. toBundle puts the message bundle and base fields together with the two strings in the
 * target. fromBundle reads all three back from that same flat bundle.
 */
package com.evmenex.sdk.model.message;

import android.os.Bundle;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public class ShowMessageRequests {
    public static class ShowMessageRequest extends BaseReq {
        public MediaMessage message;
        public String language;
        public String country;

        public ShowMessageRequest() {}

        public ShowMessageRequest(Bundle data) {
            fromBundle(data);
        }

        @Override
        public int getType() {
            return 4;
        }

        @Override
        public void toBundle(Bundle data) {
            Bundle b = MediaMessage.BundleConverter.toBundle(this.message);

            // Base fields go into the message bundle rather than the target, so they reach the
            // target only through the putAll below.
            super.toBundle(b);
            data.putString("_wxapi_showmessage_req_lang", this.language);
            data.putString("_wxapi_showmessage_req_country", this.country);
            // putAll runs last, so any key in b that is also in data replaces data's value.
            data.putAll(b);
        }

        @Override
        public boolean checkArgs() {
            // A null message fails; otherwise the message's own check decides.
            return this.message == null ? false : this.message.checkArgs();
        }

        @Override
        public void fromBundle(Bundle data) {
            super.fromBundle(data);
            this.language = data.getString("_wxapi_showmessage_req_lang");
            this.country = data.getString("_wxapi_showmessage_req_country");
            this.message = MediaMessage.BundleConverter.fromBundle(data);
        }
    }
}
