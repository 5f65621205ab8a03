/*
 * Posts a subject's page request (uid, token, subject, page and downloaded list) to one of two
 * catalogue endpoints. The caller's callback is wrapped in a Relay whose type argument names the
 * expected reply class. Every outcome the Relay receives goes straight on to the caller's
 * callback.
 */
package com.elrotro.mgarden.utils.netutils;

import java.util.HashMap;

/**
 * The lesson and video catalogue of a subject, a page at a time. The caller's callback receives
 * the ClassListResult or VideoListResult.
 */
public class ClassApi {
    public static void fetchClassList(String uid, String token, Integer subjectId, int page, String downloadedList,
                                      final NetClient.ResultCallback callback) {
        // The empty braces make an anonymous subclass, so ClassListResult stays readable at
        // runtime through its generic superclass; a plain instance would lose it to erasure.
        NetClient.doPost("myt_market/clazzAction_getClassList.do", params(uid, token, subjectId, page, downloadedList),
                new Relay<ClassResult.ClassListResult>(callback) {
                });
    }

    public static void fetchVideoList(String uid, String token, Integer subjectId, int page, String downloadedList,
                                      final NetClient.ResultCallback callback) {
        // The same shape as fetchClassList, typed as VideoListResult.
        NetClient.doPost("myt_market/clazzAction_getVideoList.do", params(uid, token, subjectId, page, downloadedList),
                new Relay<ClassResult.VideoListResult>(callback) {
                });
    }

    private static HashMap<String, String> params(String uid, String token, Integer subjectId, int page, String downloadedList) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("token", token);
        params.put("subjectId", String.valueOf(subjectId));
        params.put("currentPage", String.valueOf(page));
        // A null downloadedList is sent as an empty string.
        params.put("downloadedList", downloadedList == null ? "" : downloadedList);
        return params;
    }

    /** Parses the reply as T (its type argument) and hands every outcome to the caller's callback. */
    abstract static class Relay<T extends NetResult> extends NetClient.ResultCallback<T> {
        private final NetClient.ResultCallback target;

        Relay(NetClient.ResultCallback target) {
            // Copies the target's getWait() value, so the relay is built with the same setting as
            // the callback it forwards to.
            super(target.getWait());
            this.target = target;
        }

        /**
         * The target is a raw ResultCallback, so handing it the typed T is an unchecked call.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void success(T t) {
            target.success(t);
        }

        @Override
        public void fail(NetResult t) {
            target.fail(t);
        }

        @Override
        public void error(NetResult t) {
            target.error(t);
        }

        @Override
        public void failed(Throwable e) {
            target.failed(e);
        }

        @Override
        public void cancelled() {
            target.cancelled();
        }
    }
}
