/* Stand-in for the app's backend (see BackendServer): the user accounts, in memory. */
package backend;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Accounts {
    public static class User {
        public final String uid;
        public String phone;
        public String password;
        public String token;
        public String openId;
        public String alias = "";
        public String sex = "";
        public String birthday = "";
        public String avatar = "";

        User(String uid) {
            this.uid = uid;
        }

        Map<String, Object> info() {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("uid", uid);
            info.put("token", token);
            info.put("phone", phone);
            info.put("alias", alias);
            info.put("sex", sex);
            info.put("birthday", birthday);
            info.put("avatar", avatar);
            return info;
        }
    }

    private final AtomicLong nextUid = new AtomicLong(100001);
    final Map<String, User> byUid = new ConcurrentHashMap<>();

    void register(BackendServer server) {
        server.route("app_market/userAction_thirdPathLogin.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                return thirdPathLogin(form);
            }
        });
    }

    /** The user whose uid and token the form carries, or null. */
    public User known(Map<String, String> form) {
        User user = byUid.get(String.valueOf(form.get("uid")));
        return user != null && user.token != null && user.token.equals(form.get("token")) ? user : null;
    }

    User create() {
        User user = new User(String.valueOf(nextUid.getAndIncrement()));
        byUid.put(user.uid, user);
        return user;
    }

    String newToken(User user) {
        user.token = UUID.randomUUID().toString().replace("-", "");
        return user.token;
    }

    /** A sign-in through another platform: the user of that openId, made on first sign-in. */
    Map<String, Object> thirdPathLogin(Map<String, String> form) {
        String openId = form.get("openId");
        if (openId == null || openId.isEmpty()) {
            return BackendServer.fail("缺少openId");
        }
        User user = null;
        for (User candidate : byUid.values()) {
            if (openId.equals(candidate.openId)) {
                user = candidate;
            }
        }
        if (user == null) {
            user = create();
            user.openId = openId;
            user.alias = form.containsKey("alias") ? form.get("alias") : "";
            user.avatar = form.containsKey("avatar") ? form.get("avatar") : "";
        }
        newToken(user);
        return BackendServer.ok("info", user.info());
    }
}
