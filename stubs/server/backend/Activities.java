/* Stand-in for the app's backend (see BackendServer): ads, menus, coupons, prizes and shares, which none are offered
 * unless a test adds them, and the behaviour codes the app sends. */
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Activities {
    private final BackendServer server;
    /** What is offered: "launchAd", "popupAd", "coupon", "prize", "payPrize" to a JSON-able map; "menus" to a list. */
    public final Map<String, Object> offers = new ConcurrentHashMap<>();
    /** The coupons claimed, as uid:couponId. */
    final Set<String> claimedCoupons = ConcurrentHashMap.newKeySet();
    public final List<Map<String, String>> behaviourCodes = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    Activities(BackendServer server) {
        this.server = server;
    }

    void register() {
        offer("myt_market/adAction_getLaunchAd.do", "launchAd", "info", false);
        offer("myt_market/adAction_getPopupAd.do", "popupAd", "info", true);
        offer("myt_market/menuAction_getMenus.do", "menus", "list", true);
        server.route("myt_activity/activityAction_getPrize.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                if (server.accounts.known(form) == null) {
                    return server.accounts.notLoggedIn(form);
                }
                Map<String, Object> answer = BackendServer.ok();
                if (offers.get("prize") instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> prize = (Map<String, Object>) offers.remove("prize");
                    answer.putAll(prize);
                    answer.put("uid", form.get("uid"));
                }
                return answer;
            }
        });
        // The pop-up after an action, 3 being a kernel paid for: "payPrize", once the user has bought that kernel.
        server.route("app_file/gameAction_getPopupWindow.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                if (server.accounts.known(form) == null) {
                    return server.accounts.notLoggedIn(form);
                }
                if (!"3".equals(form.get("actionId")) || !(offers.get("payPrize") instanceof Map)
                        || !server.catalogue.purchases.contains(form.get("uid") + ":" + form.get("goodId"))) {
                    return BackendServer.fail("没有弹窗");
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> prize = (Map<String, Object>) offers.get("payPrize");
                Map<String, Object> answer = BackendServer.ok();
                answer.putAll(prize);
                return answer;
            }
        });
        server.route("myt_activity/couponAction_getCoupon.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                if (server.accounts.known(form) == null) {
                    return server.accounts.notLoggedIn(form);
                }
                if (!(offers.get("coupon") instanceof Map)) {
                    return BackendServer.ok();
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> coupon = new LinkedHashMap<>((Map<String, Object>) offers.get("coupon"));
                coupon.put("uid", form.get("uid"));
                coupon.put("isGet", claimedCoupons.contains(form.get("uid") + ":" + coupon.get("coupon_id")) ? 1 : 0);
                return BackendServer.ok("info", coupon);
            }
        });
        server.route("myt_activity/couponAction_receiveCoupon.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                if (server.accounts.known(form) == null) {
                    return server.accounts.notLoggedIn(form);
                }
                if (form.get("couponId") == null) {
                    return BackendServer.fail("缺少优惠券");
                }
                claimedCoupons.add(form.get("uid") + ":" + form.get("couponId"));
                return BackendServer.ok();
            }
        });
        server.route("myt_activity/activityAction_shareActivity.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                if (server.accounts.known(form) == null) {
                    return server.accounts.notLoggedIn(form);
                }
                String activity = form.get("activityId");
                if (activity == null || activity.isEmpty()) {
                    return BackendServer.fail("活动不存在");
                }
                return BackendServer.ok("shareType", 1, "title", "activity " + activity,
                        "shareUrl", "http://www.app-host.example/activity/" + activity + ".html");
            }
        });
        server.route("myt_das/userBehaviorAction_upload.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                if (server.accounts.known(form) == null) {
                    return server.accounts.notLoggedIn(form);
                }
                behaviourCodes.add(form);
                return BackendServer.ok();
            }
        });
    }

    /** Answers what is offered under key (as field), for a logged-in user where userOnly. */
    private void offer(String path, final String key, final String field, final boolean userOnly) {
        server.route(path, new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                if (userOnly && server.accounts.known(form) == null) {
                    return server.accounts.notLoggedIn(form);
                }
                Object offer = offers.get(key);
                return offer == null ? BackendServer.ok() : BackendServer.ok(field, offer);
            }
        });
    }
}
