/*
 * Asks the server, at most once a minute, for a prize the user has won and passes the PrizeBean to
 * the shared Observable's observers. A prize with a non-zero open mode is announced at once. A
 * mode 0 prize is announced only after its image is downloaded and its local path is stored on the
 * bean.
 */
package com.elrotro.mgarden.utils.classdata;

import com.elrotro.mgarden.data.PrizeBean;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.UserInfo;

/**
 * The prizes activities give the user. Observers are told of a prize (a PrizeBean) when one is
 * found; the server is asked at most once a minute.
 */
public class PrizeManager extends java.util.Observable {
    static final long CHECK_INTERVAL = 60 * 1000L;
    /**
     * This is public and static, so setting it to 0 makes the next refresh ask the server at once.
     */
    public static long lastCheckTime;
    private static final PrizeManager instance = new PrizeManager();

    public static PrizeManager getInstance() {
        return instance;
    }

    public void refresh() {
        // Example: a call at 0 s asks, one at 30 s returns here, and one at 60 s asks again. With
        // no user there is no request and the timer is left as it is.
        if (UserInfo.get() == null || System.currentTimeMillis() - lastCheckTime < CHECK_INTERVAL) {
            return;
        }
        // The time is stamped before the request, so a failed or slow request still blocks retries
        // for a minute.
        lastCheckTime = System.currentTimeMillis();
        NetClient.doPostBackground("myt_activity/activityAction_getPrize.do", AppState.userParams(UserInfo.get().getUid()),
                new NetClient.ResultCallback<PrizeBean>() {
                    @Override
                    public void success(final PrizeBean prize) {
                        // A reply without a uid is dropped and no one is told.
                        if (prize.getUid() == null) {
                            return;
                        }
                        if (0 != prize.getOpenMode()) {
                            announce(prize);
                            return;
                        }
                        AppState.downloadImage(prize.getImg_url(), new AppState.ImageCallback() {
                            @Override
                            public void onImage(String localPath) {
                                // If the image cannot be saved, the prize is never announced.
                                if (localPath != null) {
                                    prize.setSaveImgPath(localPath);
                                    announce(prize);
                                }
                            }
                        });
                    }
                });
    }

    private void announce(PrizeBean prize) {
        // setChanged is required because Observable.notifyObservers does nothing unless the object
        // is marked changed.
        setChanged();
        notifyObservers(prize);
    }
}
