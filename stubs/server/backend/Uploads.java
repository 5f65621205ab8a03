/* Stand-in for the app's backend (see BackendServer): what the sync jobs upload, kept per user and answered by what
 * it contains. */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Uploads {
    private final BackendServer server;
    /** "kind/uid" to the uploads' data, in order. */
    private final Map<String, List<Object>> stored = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> activations = new ConcurrentHashMap<>();

    Uploads(BackendServer server) {
        this.server = server;
    }

    void register() {
        userData("myt_das/gradeMarketAction_updateClassProgress.do", "progress", "cls", "ch");
        userData("myt_wheat/wheatAction_uploadMarketWheat.do", "coins", "cls_coin");
        userData("das/gradeMarketAction_uploadClassStudyLog.do", "studyLog", "cls", "ch", "errs");
        server.route("myt_activity/activityAction_shareActivitySuccess.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                Accounts.User user = server.accounts.known(form);
                if (user == null) {
                    return server.accounts.notLoggedIn(form);
                }
                store("share", user.uid, form);
                return BackendServer.ok("orderId", form.get("orderId"));
            }
        });
        server.route("app_market/deviceAction_activate.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                String device = form.get("diviceId");
                if (device == null || device.isEmpty()) {
                    return BackendServer.fail("缺少设备号");
                }
                activations.put(device, form);
                return BackendServer.ok();
            }
        });
        // The pay host's root takes the app's statistics ping: the common parameters.
        server.route("", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                store("ping", String.valueOf(form.get("diviceId")), form);
                return BackendServer.ok();
            }
        });
    }

    /** An upload of "data", a JSON object whose lists under the given keys hold the user's rows. */
    private void userData(String path, final String kind, final String... lists) {
        server.route(path, new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                Accounts.User user = server.accounts.known(form);
                if (user == null) {
                    return server.accounts.notLoggedIn(form);
                }
                JSONObject data;
                try {
                    data = JSON.parseObject(form.get("data"));
                } catch (RuntimeException e) {
                    data = null;
                }
                if (data == null) {
                    return BackendServer.fail("数据格式错误");
                }
                int rows = 0;
                for (String list : lists) {
                    if (data.get(list) != null && !(data.get(list) instanceof List)) {
                        return BackendServer.fail("数据格式错误: " + list);
                    }
                    rows += data.getJSONArray(list) == null ? 0 : data.getJSONArray(list).size();
                }
                store(kind, user.uid, data);
                return BackendServer.ok("count", rows);
            }
        });
    }

    private void store(String kind, String uid, Object data) {
        List<Object> list = stored.get(kind + "/" + uid);
        if (list == null) {
            list = Collections.synchronizedList(new ArrayList<>());
            stored.put(kind + "/" + uid, list);
        }
        list.add(data);
        if (!"ping".equals(kind)) {
            System.out.println("[backend] " + kind + " of user " + uid + " stored");
        }
    }

    /** The latest progress rows a user uploaded under "cls" or "ch", one per class (and chapter). */
    public List<Object> progress(String uid, String list) {
        Map<String, Object> rows = new java.util.LinkedHashMap<>();
        for (Object upload : of("progress", uid)) {
            com.alibaba.fastjson.JSONArray array = ((JSONObject) upload).getJSONArray(list);
            for (int i = 0; array != null && i < array.size(); i++) {
                JSONObject row = array.getJSONObject(i);
                rows.put(row.getString("u_cls_id") + "/" + row.getString("u_ch_id"), row);
            }
        }
        return new ArrayList<>(rows.values());
    }

    /** What a user uploaded of one kind (progress, coins, studyLog, share), in order. */
    public List<Object> of(String kind, String uid) {
        List<Object> list = stored.get(kind + "/" + uid);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    public boolean isActivated(String deviceId) {
        return activations.containsKey(deviceId);
    }
}
