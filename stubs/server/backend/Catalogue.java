/* Stand-in for the app's backend (see BackendServer): the lesson and video catalogue of catalogue.json, its packages
 * zipped from placeholder files when asked, and the app's version and subjects. */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Catalogue {
    static final String FILES = "http://www.app-host.example/files/";
    static final int PAGE_SIZE = 2;
    final JSONObject data;
    private final BackendServer server;
    /** Orders by their number, as uid:kernelId; the paid ones, as uid:kernelId. */
    final Map<String, String> orders = new ConcurrentHashMap<>();
    public final Set<String> purchases = ConcurrentHashMap.newKeySet();

    Catalogue(BackendServer server) throws IOException {
        this.server = server;
        try (InputStream in = Catalogue.class.getResourceAsStream("catalogue.json")) {
            data = JSON.parseObject(new String(BackendServer.readAll(in), StandardCharsets.UTF_8));
        }
    }

    void register() {
        // An order for a kernel (a paid set of classes): the order string the payment app is handed (Alipay's
        // key=value pairs, WeChat's JSON), and what this user has bought so far, by class name. The order is unpaid
        // until the payment service calls notify_url.
        server.route("shop_pay/payAction_buyKernel.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                if (server.accounts.known(form) == null) {
                    return server.accounts.notLoggedIn(form);
                }
                if (data.getJSONObject("kernels").getJSONArray(form.get("kernelId")) == null) {
                    return BackendServer.fail("商品不存在");
                }
                String order = String.valueOf(orders.size() + 1);
                orders.put(order, form.get("uid") + ":" + form.get("kernelId"));
                // The WeChat order fills "sign" with the order number, and the Alipay string
                // carries no sign at all. The real payment services hand the app an order signed
                // over its fields, so these orders only stand in for the real ones.
                String orderInfo = "1".equals(form.get("channel"))
                        ? new JSONObject().fluentPut("appid", "wxapp").fluentPut("partnerid", "kidsapp").fluentPut("prepayid", order)
                        .fluentPut("noncestr", order).fluentPut("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                        .fluentPut("package", "Sign=WXPay").fluentPut("sign", order).toJSONString()
                        : "out_trade_no=" + order + "&kernel_id=" + form.get("kernelId") + "&uid=" + form.get("uid") + "&channel="
                        + form.get("channel") + "&notify_url=http://pay.example/shop_pay/payAction_notify.do";
                return BackendServer.ok("orderInfo", orderInfo, "list", bought(form.get("uid")));
            }
        });
        // The payment service's notice that an order is paid: its kernel is bought.
        server.route("shop_pay/payAction_notify.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                String order = orders.get(form.get("out_trade_no"));
                // Alipay also reports a paid order with the status TRADE_FINISHED, which this stub
                // turns away. Alipay expects the plain text "success" in answer to its notice and
                // resends the notice until it gets it, while this stub answers with the JSON
                // result.
                if (order == null || !"TRADE_SUCCESS".equals(form.get("trade_status"))) {
                    return BackendServer.fail("订单不存在");
                }
                purchases.add(order);
                System.out.println("[backend] kernel " + order.substring(order.indexOf(':') + 1) + " bought by user "
                        + order.substring(0, order.indexOf(':')));
                return BackendServer.ok();
            }
        });
        server.route("myt_market/clazzAction_getClassList.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) throws IOException {
                if (server.accounts.known(form) == null) {
                    return server.accounts.notLoggedIn(form);
                }
                // what the phone has downloaded, by class_id, with its versions
                JSONObject downloaded = new JSONObject();
                String list = form.get("downloadedList");
                for (Object item : list == null || list.isEmpty() ? new JSONArray() : JSON.parseArray(list)) {
                    downloaded.put(((JSONObject) item).getString("class_id"), item);
                }
                List<Object> lessons = new ArrayList<>();
                JSONArray items = data.getJSONObject("lessons").getJSONArray(form.get("subjectId"));
                for (int i = 0; items != null && i < items.size(); i++) {
                    lessons.add(lesson(items.getJSONObject(i), downloaded, form.get("uid")));
                }
                Map<String, Object> answer = page(lessons, form);
                List<Object> common = new ArrayList<>();
                common.add(lesson(data.getJSONObject("common"), downloaded, form.get("uid")));
                answer.put("common", common);
                answer.put("classLockInfo", data.getString("classLockInfo"));
                return answer;
            }
        });
        server.route("myt_market/clazzAction_getVideoList.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) throws IOException {
                if (server.accounts.known(form) == null) {
                    return server.accounts.notLoggedIn(form);
                }
                List<Object> videos = new ArrayList<>();
                JSONArray items = data.getJSONObject("videos").getJSONArray(form.get("subjectId"));
                for (int i = 0; items != null && i < items.size(); i++) {
                    JSONObject video = (JSONObject) items.getJSONObject(i).clone();
                    String id = video.getString("pkg_name").substring(video.getString("pkg_name").lastIndexOf('.') + 1);
                    video.put("url", FILES + id + ".mp4");
                    video.put("class_cover", FILES + id + ".png");
                    server.serveFile("files/" + id + ".mp4", placeholder("video " + id));
                    server.serveFile("files/" + id + ".png", placeholder("cover " + id));
                    videos.add(video);
                }
                return page(videos, form);
            }
        });
        server.route("myt_file/gameAction_checkMtGardenVersion.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                Map<String, Object> answer = BackendServer.ok();
                answer.putAll(data.getJSONObject("appVersion"));
                return answer;
            }
        });
        server.route("myt_market/userAction_getMarketShowStatus.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                return BackendServer.ok("status", data.getIntValue("showStatus"));
            }
        });
        server.route("myt_market/clazzAction_getShowSubject.do", new BackendServer.Route() {
            @Override
            public Map<String, Object> handle(Map<String, String> form) {
                return server.accounts.known(form) == null ? server.accounts.notLoggedIn(form)
                        : BackendServer.ok("list", data.getJSONArray("showSubjects"));
            }
        });
    }

    /** The classes marked paid in the catalogue and those of the kernels this user bought, by their names in capitals. */
    private List<String> bought(String uid) {
        List<String> names = new ArrayList<>();
        for (String kind : new String[]{"lessons", "videos"}) {
            for (Object items : data.getJSONObject(kind).values()) {
                for (Object item : (JSONArray) items) {
                    String pkg = ((JSONObject) item).getString("pkg_name");
                    String id = pkg.substring(pkg.lastIndexOf('.') + 1);
                    if (((JSONObject) item).getIntValue("is_pay") == 1 || boughtBy(uid, id)) {
                        names.add(id.toUpperCase());
                    }
                }
            }
        }
        return names;
    }

    /** Whether a kernel this user bought holds the class. */
    boolean boughtBy(String uid, String classId) {
        for (Map.Entry<String, Object> kernel : data.getJSONObject("kernels").entrySet()) {
            if (purchases.contains(uid + ":" + kernel.getKey()) && ((JSONArray) kernel.getValue()).contains(classId)) {
                return true;
            }
        }
        return false;
    }

    /** A lesson entry, paid for when this user bought it, with the urls of its packages, which are made now, and which of them the phone should update. */
    private JSONObject lesson(JSONObject item, JSONObject downloaded, String uid) throws IOException {
        JSONObject lesson = (JSONObject) item.clone();
        String id = lesson.getString("pkg_name").substring(lesson.getString("pkg_name").lastIndexOf('.') + 1);
        if (boughtBy(uid, id)) {
            lesson.put("is_pay", 1);
        }
        lesson.put("class_id", id);
        lesson.put("zip_url", FILES + id + ".zip");
        lesson.put("dex_url", FILES + id + ".dex");
        lesson.putIfAbsent("zip_version", "1");
        lesson.putIfAbsent("dex_version", "1");
        JSONObject mine = downloaded.getJSONObject(id);
        if (mine != null) {
            lesson.put("zip_update", mine.getIntValue("zip_version") < lesson.getIntValue("zip_version") ? 1 : 0);
            lesson.put("dex_update", mine.getIntValue("dex_version") < lesson.getIntValue("dex_version") ? 1 : 0);
        }
        server.serveFile("files/" + id + ".zip", zip(id));
        server.serveFile("files/" + id + ".dex", placeholder("lesson program " + id));
        return lesson;
    }

    /** The page of items the form asks for (currentPage from 1), with its PageInfo. */
    private static Map<String, Object> page(List<Object> items, Map<String, String> form) {
        int current = Math.max(1, parseInt(form.get("currentPage")));
        int from = Math.min(items.size(), (current - 1) * PAGE_SIZE), to = Math.min(items.size(), from + PAGE_SIZE);
        int pages = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("currentPage", current);
        page.put("pageSize", PAGE_SIZE);
        page.put("pageStartRow", from);
        page.put("pageEndRow", to);
        page.put("totalRows", items.size());
        page.put("totalPages", pages);
        page.put("hasNextPage", current < pages);
        page.put("hasPreviousPage", current > 1);
        return BackendServer.ok("list", new ArrayList<>(items.subList(from, to)), "count", items.size(), "page", page);
    }

    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    static byte[] placeholder(String what) {
        return ("placeholder " + what + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** A lesson package as the app unpacks it: its program (id.dex) and a folder with a placeholder resource. */
    static byte[] zip(String id) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(id + ".dex"));
            zip.write(placeholder("lesson program " + id));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("res/"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("res/" + id + ".txt"));
            zip.write(placeholder("resource of " + id));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
