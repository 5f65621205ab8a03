/*
 * Gson bean whose field names match the JSON keys.
 */
package com.elrotro.mgarden.bean;

/**
 * The "result" text of an Alipay payment, read with Gson.
 */
public class AliPaySyncRespBean {
    /**
     * Named after the JSON key, so renaming it stops Gson from filling it.
     */
    private TradeAppPayResponse alipay_trade_app_pay_response;

    public TradeAppPayResponse getAlipay_trade_app_pay_response() {
        return alipay_trade_app_pay_response;
    }

    public static class TradeAppPayResponse {
        /**
         * code and msg are only read from the reply; nothing here interprets them.
         */
        private String code;
        private String msg;

        public String getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }
    }
}
