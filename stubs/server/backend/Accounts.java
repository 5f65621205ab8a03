/* Stand-in for the app's backend (see BackendServer): the user accounts, in memory. */
package backend;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps every user account in memory and answers the account routes that register() installs on a
 * BackendServer; each route reads a form map and returns the map made by BackendServer.ok or fail.
 * Users are keyed by a numbered uid, and the phone and openId lookups scan all of them. A login,
 * by phone or through another platform, gives the user a new token and files the old one in
 * replacedTokens, so known() accepts only the newest token and notLoggedIn() can tell a replaced
 * session (-1) from one that never logged in. SMS codes are kept per phone until a registration or
 * password reset uses them. register() must run before any route is served.
 */
public class Accounts {
    /**
     * Fields are public and mutable; token stays null until a login, so a freshly registered
     * user's info() carries a null token.
     */
    public static class User {
        public final String uid;
        public String phone;
        public String password;
        public String token;
        public String openId;
        public String alias = "";
        public int sex;
        public long birthday;
        public String avatar = "";
        /** Tokens that a later login of this account replaced. */
        final Set<String> replacedTokens = ConcurrentHashMap.newKeySet();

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

    /**
     * Uids are counted up as strings: the first user is "100001", the next "100002".
     */
    private final AtomicLong nextUid = new AtomicLong(100001);
    private final Random random = new Random();
    final Map<String, User> byUid = new ConcurrentHashMap<>();
    /** The last SMS code sent to each phone. */
    final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /**
     * Set by register(); the login route reads its uploads to return the user's saved progress.
     */
    private BackendServer server;

    void register(BackendServer server) {
        this.server = server;
        server.route("app_market/userAction_thirdPathLogin.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                return thirdPathLogin(form);
            }
        });
        server.route("myt_market/userAction_sendSmsCode.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                String phone = form.get("phone");
                // Eleven digits starting with 1: "13800000000" passes, "2380000000" or a missing
                // phone fails.
                if (phone == null || !phone.matches("1\\d{10}")) {
                    return BackendServer.fail("手机号码格式不正确");
                }
                // %06d pads to six digits, so 4821 becomes "004821"; a new send replaces any
                // earlier code for that phone.
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(phone, code);
                // The code is only printed and kept in smsCodes, where smsCode() reads it back.
                System.out.println("[backend] SMS code for " + phone + ": " + code);
                return BackendServer.ok();
            }
        });
        server.route("myt_market/userAction_register.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                String phone = form.get("phone"), password = form.get("password");
                // The code is checked first and removed only once every check has passed, so a
                // failed attempt leaves it usable.
                if (!codeMatches(phone, form.get("code"))) {
                    return BackendServer.fail("验证码错误");
                }
                if (password == null || password.length() < 6) {
                    return BackendServer.fail("密码至少6位");
                }
                if (byPhone(phone) != null) {
                    return BackendServer.fail("该手机号已注册");
                }
                smsCodes.remove(phone);
                // No token is made here, so the new user must still log in to call routes that
                // need one.
                User user = create();
                user.phone = phone;
                user.password = password;
                return BackendServer.ok("info", user.info());
            }
        });
        server.route("myt_market/userAction_login.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                User user = byPhone(form.get("phone"));
                // Accounts made by thirdPathLogin have no password and so can never log in by
                // phone.
                if (user == null || user.password == null || !user.password.equals(form.get("password"))) {
                    return BackendServer.fail("账号或密码错误");
                }
                // Replacing the token makes the previous device's requests get -1 from
                // notLoggedIn.
                newToken(user);
                return BackendServer.ok("info", user.info(), "ch", server.uploads.progress(user.uid, "ch"),
                        "cls", server.uploads.progress(user.uid, "cls"));
            }
        });
        server.route("myt_market/userAction_resetPassword.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                String phone = form.get("phone"), password = form.get("password");
                User user = byPhone(phone);
                if (user == null) {
                    return BackendServer.fail("该手机号未注册");
                }
                if (!codeMatches(phone, form.get("code"))) {
                    return BackendServer.fail("验证码错误");
                }
                if (password == null || password.length() < 6) {
                    return BackendServer.fail("密码至少6位");
                }
                smsCodes.remove(phone);
                user.password = password;
                // Clearing the token without filing it in replacedTokens gives the old sessions
                // the plain not-logged-in failure, not -1.
                user.token = null;
                return BackendServer.ok();
            }
        });
        server.route("myt_market/userAction_updateUserInfo.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                User user = known(form);
                if (user == null) {
                    return notLoggedIn(form);
                }
                boolean changed = false;
                // Only the keys present are applied; a present but empty alias still counts as a
                // change, and a non-numeric sex or birthday makes parseInt or parseLong throw.
                if (form.containsKey("user.alias")) {
                    user.alias = form.get("user.alias");
                    changed = true;
                }
                if (form.containsKey("user.sex")) {
                    user.sex = Integer.parseInt(form.get("user.sex"));
                    changed = true;
                }
                if (form.containsKey("user.birthday")) {
                    user.birthday = Long.parseLong(form.get("user.birthday"));
                    changed = true;
                }
                return changed ? BackendServer.ok("info", user.info()) : BackendServer.fail("没有要修改的资料");
            }
        });
    }

    private boolean codeMatches(String phone, String code) {
        // The code must equal the last one sent to that phone; a null phone or code never matches.
        return phone != null && code != null && code.equals(smsCodes.get(phone));
    }

    public User byPhone(String phone) {
        // The first user in the map's iteration order whose phone matches; registration refuses a
        // second account on a phone already in use.
        for (User user : byUid.values()) {
            if (phone != null && phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    /** The code last texted to a phone: what the user would read on the phone. */
    public String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The user whose uid and token the form carries, or null. */
    public User known(Map<String, String> form) {
        // A missing uid becomes "null", which matches no numbered uid; a user whose token is null
        // is never accepted.
        User user = byUid.get(String.valueOf(form.get("uid")));
        return user != null && user.token != null && user.token.equals(form.get("token")) ? user : null;
    }

    /** The answer to a form whose user is not logged in: -1 where a later login of the account replaced its token. */
    public Map<String, Object> notLoggedIn(Map<String, String> form) {
        User user = byUid.get(String.valueOf(form.get("uid")));
        Map<String, Object> answer = BackendServer.fail("用户未登录");
        // Only tokens filed by newToken count, so the -1 answer means a later login on this
        // account, not a reset or a made-up token.
        if (user != null && user.replacedTokens.contains(form.get("token"))) {
            answer.put("result", -1);
            answer.put("description", "账号已在其他设备登录");
        }
        return answer;
    }

    User create() {
        User user = new User(String.valueOf(nextUid.getAndIncrement()));
        byUid.put(user.uid, user);
        return user;
    }

    String newToken(User user) {
        // On a user's first login there is no old token to file.
        if (user.token != null) {
            user.replacedTokens.add(user.token);
        }
        // A random UUID with its dashes stripped: 32 hex characters.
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
        // Without a break the loop keeps the last match if two users share an openId.
        for (User candidate : byUid.values()) {
            if (openId.equals(candidate.openId)) {
                user = candidate;
            }
        }
        if (user == null) {
            user = create();
            user.openId = openId;
            // Alias and avatar are taken only when the account is first made; later sign-ins leave
            // them unchanged.
            user.alias = form.containsKey("alias") ? form.get("alias") : "";
            user.avatar = form.containsKey("avatar") ? form.get("avatar") : "";
        }
        newToken(user);
        return BackendServer.ok("info", user.info());
    }
}
