/*
 * Pushes one user's locally recorded class and chapter progress to the server, then marks the
 * pushed rows as synced. syncProgress first checks the stored login against userId. It then calls
 * collectUnsyncedProgress to read flagged rows from the update_class and update_ch tables into
 * string maps, posts them as JSON, and blocks until a network callback releases a latch or 60
 * seconds pass. On success the callback clears is_need_sync on the matching rows. Reading and
 * marking both lock Object.class, so they never interleave.
 */
package cn.mirato.algorithm.sync;

import cn.mirato.algorithm.SqljetDatabaseOpenHelper;

import com.alibaba.fastjson.JSONObject;
import com.badlogic.gdx.Gdx;
import com.elrotro.mgarden.utils.netutils.NetClient;
import com.elrotro.mgarden.utils.netutils.NetResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.table.SqlJetDb;
import org.tmatesoft.sqljet.core.table.ISqlJetCursor;

/**
 * A sync job bound to one user id; each call to run makes one full sync attempt.
 */
public class ClassProgressSync implements SyncTask {

    /**
     * Only rows whose uid column equals this value exactly are collected, and a sync only goes
     * ahead when the stored login uid matches it ignoring case.
     */
    final String userId;

    public ClassProgressSync(String userId) {
        this.userId = userId;
    }

    /**
     * Returns a map whose "cls" key holds class rows and whose "ch" key holds chapter rows, each
     * as column-name to string-value maps, keeping only rows of userId with is_need_sync equal to
     * 1. Integer columns become decimal strings, so the payload is all text. Returns null when
     * both lists are empty, including when a read error left them empty. If an error happens part
     * way, the rows gathered before it are kept.
     */
    public Map<String, ArrayList<Map<String, String>>> collectUnsyncedProgress() {
        // Object.class is one lock for the whole process; the success callback in syncProgress
        // takes the same lock before writing, so a collection never sees a table half-marked.
        synchronized (Object.class) {
            Map<String, ArrayList<Map<String, String>>> dataMap = new HashMap<>(2);
            SqlJetDb database = SqljetDatabaseOpenHelper.getHelper();
            try {
                // "cls" and "ch" are put into the map before any database read, so they are present
                // even when reading throws.
                ArrayList<Map<String, String>> cls_data = new ArrayList<>();
                dataMap.put("cls", cls_data);
                ArrayList<Map<String, String>> ch_data = new ArrayList<>();
                dataMap.put("ch", ch_data);
                //获取待同步的课程数据
                database.beginTransaction(SqlJetTransactionMode.READ_ONLY);
                final ISqlJetCursor curuc = database.getTable("update_class").open();
                // eof is checked first because the do-while reads the current row before calling
                // next; on an empty table there would be no row to read.
                if (!curuc.eof()) {
                    do {
                        // Rows of other users, and rows already synced, are walked but skipped,
                        // because the whole table is scanned row by row.
                        if (userId.equals(curuc.getString("uid")) && 1 == curuc.getInteger("is_need_sync")) {
                            Map<String, String> item = new HashMap<>();
                            cls_data.add(item);
                            item.put("uid", curuc.getString("uid"));
                            item.put("u_cls_id", curuc.getString("u_cls_id"));
                            item.put("u_cls_is_comp", "" + curuc.getInteger("u_cls_is_comp"));
                            item.put("u_cls_total_time", "" + curuc.getInteger("u_cls_total_time"));
                            item.put("u_cls_total_times", "" + curuc.getInteger("u_cls_total_times"));
                            item.put("u_cls_current_total_exp", "" + curuc.getInteger("u_cls_current_total_exp"));
                            item.put("u_cls_unlock_exp", "" + curuc.getInteger("u_cls_unlock_exp"));
                            item.put("u_cls_medal_exp", "" + curuc.getInteger("u_cls_medal_exp"));
                            item.put("u_cls_coin_can_get", "" + curuc.getInteger("u_cls_coin_can_get"));
                            item.put("u_cls_score_avg", "" + curuc.getInteger("u_cls_score_avg"));
                            // modification_time goes out with each item and is reused by the
                            // success callback to decide whether the row may be marked synced.
                            item.put("modification_time", "" + curuc.getInteger("modification_time"));
                        }
                    } while (curuc.next());
                }
                curuc.close();

                //获取待同步的关卡数据
                final ISqlJetCursor curuh = database.getTable("update_ch").open();
                if (!curuh.eof()) {
                    do {
                        if (userId.equals(curuh.getString("uid")) && 1 == curuh.getInteger("is_need_sync")) {
                            Map<String, String> item = new HashMap<>();
                            ch_data.add(item);
                            item.put("uid", curuh.getString("uid"));
                            item.put("u_cls_id", curuh.getString("u_cls_id"));
                            item.put("u_ch_id", curuh.getString("u_ch_id"));
                            item.put("u_ch_is_comp", "" + curuh.getInteger("u_ch_is_comp"));
                            item.put("u_ch_total_time", "" + curuh.getInteger("u_ch_total_time"));
                            item.put("u_ch_total_times", "" + curuh.getInteger("u_ch_total_times"));
                            item.put("u_ch_coin_can_get", "" + curuh.getInteger("u_ch_coin_can_get"));
                            item.put("u_ch_score_highest", "" + curuh.getInteger("u_ch_score_highest"));
                            item.put("modification_time", "" + curuh.getInteger("modification_time"));
                        }
                    } while (curuh.next());
                }
                curuh.close();
            } catch (SqlJetException e) {
                e.printStackTrace();
            } finally {
                // The commit also ends the read-only transaction. It runs even after a read error,
                // so no transaction is left open.
                try {
                    database.commit();
                } catch (SqlJetException e) {
                    e.printStackTrace();
                }
            }


            // Example: 0 class items plus 0 chapter items gives 0, so the method logs and returns
            // null, and syncProgress sends nothing.
            int cn = dataMap.get("ch").size();
            if (dataMap.get("cls").size() + cn <= 0) {
                Gdx.app.log("iOSSync", "获取空数据");
                dataMap = null;
            }

            return dataMap;
        }
    }

    //同步数据
    public void syncProgress() {
        Gdx.app.log("iOSSync", "开始同步");
        // uid and token come from the user preferences. Both go into the request, and uid must
        // equal userId ignoring case, so a task made for a different logged-in user does nothing.
        final String uid = Gdx.app.getPreferences("user").getString("uid");
        final String token = Gdx.app.getPreferences("user").getString("token");
        if (!uid.equalsIgnoreCase(userId) || token == null || token.length() <= 0) {
            Gdx.app.log("MT", "无需要同步的课程关卡记录！");
        } else {
            // Collection runs on the calling thread before the request, and the callback captures
            // this same map, so it marks exactly the items that were sent.
            final Map<String, ArrayList<Map<String, String>>> progress = collectUnsyncedProgress();
            if (progress != null && !progress.isEmpty()) {
                // The latch has count 1, and every callback path counts it down, so syncProgress
                // can return as soon as the request ends in any way.
                final CountDownLatch cdl = new CountDownLatch(1);
                Map<String, String> params = new HashMap<>(6);
                params.put("uid", uid);
                params.put("token", token);
                params.put("client_type", "2");
                // The map is serialised as one JSON object with "cls" and "ch" arrays of
                // string-valued objects; client_type is always the fixed value "2".
                params.put("data", JSONObject.toJSONString(progress));
                Gdx.app.log("iOSSync", "jsonStrng:" + JSONObject.toJSONString(progress));
                NetClient.doPostBackground("myt_das/gradeMarketAction_updateClassProgress.do", params,
                        new NetClient.ResultCallback<NetResult>() {
                            @Override
                            public void success(NetResult result) {
                                Gdx.app.log("MT", "同步成功！");
                                // Takes the same lock as collectUnsyncedProgress, so marking rows
                                // cannot overlap a collection.
                                synchronized (Object.class) {
                                    SqlJetDb database = SqljetDatabaseOpenHelper.getHelper();
                                    ISqlJetCursor cur = null;
                                    try {
                                        database.beginTransaction(SqlJetTransactionMode.WRITE);
                                        @SuppressWarnings("unchecked")
                                        List<Map<String, String>> cls_data = (List<Map<String, String>>) progress.get("cls");

                                        cur = database.getTable("update_class").open();
                                        // Only is_need_sync is written, set to 0, on rows that
                                        // match a sent item and were not changed after it was
                                        // read. All other columns stay as they are.
                                        final Map<String, Object> values = new HashMap<>(1);
                                        values.put("is_need_sync", 0);
                                        if (!cur.eof()) {
                                            do {
                                                // Each table row is compared with every sent item,
                                                // so the work grows as rows times items. The
                                                // modification_time check keeps rows that changed
                                                // after collection flagged. If an item was sent with
                                                // 1000 and the row now holds 1005, the flag stays 1
                                                // and the row goes out in the next sync; if the row
                                                // still holds 1000, the flag is set to 0.
                                                for (Map<String, String> lu_c : cls_data) {
                                                    //更新同步

                                                    if (cur.getString("uid").equals(lu_c.get("uid"))
                                                            && cur.getString("u_cls_id").equals(lu_c.get("u_cls_id"))
                                                            && cur.getInteger("modification_time") <= Long.parseLong(lu_c.get("modification_time"))
                                                    ) {


                                                        cur.updateByFieldNames(values);
                                                    }


                                                }
                                            } while (cur.next());
                                        }
                                        cur.close();

                                        cur = database.getTable("update_ch").open();

                                        // Chapter rows must match uid, u_ch_id and u_cls_id
                                        // together, and follow the same modification_time rule as
                                        // class rows.
                                        List<Map<String, String>> ch_data = (List<Map<String, String>>) progress.get("ch");
                                        if (!cur.eof()) {
                                            do {
                                                for (Map<String, String> lu_h : ch_data) {
                                                    if (cur.getString("uid").equals(lu_h.get("uid"))
                                                            && cur.getString("u_ch_id").equals(lu_h.get("u_ch_id"))
                                                            && cur.getString("u_cls_id").equals(lu_h.get("u_cls_id"))
                                                            && cur.getInteger("modification_time") <= Long.parseLong(lu_h.get("modification_time"))
                                                    ) {
                                                        cur.updateByFieldNames(values);
                                                    }
                                                }
                                            } while (cur.next());
                                        }
                                        cur.close();
                                    } catch (SqlJetException e) {
                                        e.printStackTrace();
                                    } finally {
                                        // The latch is released before the cursor is closed and
                                        // the commit runs, so the waiting thread may leave
                                        // syncProgress while these writes are still being
                                        // committed.
                                        cdl.countDown();
                                        try {
                                            if (cur != null) cur.close();
                                        } catch (SqlJetException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            // The commit ends the write transaction and also runs
                                            // after a SqlJetException, so rows updated before the
                                            // error stay updated.
                                            database.commit();
                                        } catch (SqlJetException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void error(NetResult result) {
                                // A server-reported error leaves every row flagged, so they are
                                // collected again on the next run; counting down only ends the
                                // wait early.
                                cdl.countDown();
                                Gdx.app.log("MT", "同步失败:" + result.getDescription());
                            }

                            @Override
                            public void fail(NetResult result) {
                                super.fail(result);
                                cdl.countDown();
                                Gdx.app.log("MT", "同步失败:" + result.getDescription());
                            }

                            @Override
                            public void cancelled() {
                                // Cancellation logs nothing; it only releases the waiting thread,
                                // and the rows stay flagged.
                                super.cancelled();
                                cdl.countDown();
                            }

                            @Override
                            public void failed(Throwable t) {
                                super.failed(t);
                                cdl.countDown();
                                Gdx.app.log("MT", "同步失败:" + t.getMessage());
                            }
                        }
                );

                try {
                    // The result of await is ignored. After 60 seconds without a callback the
                    // method returns anyway, and a success callback that arrives later still marks
                    // the rows.
                    cdl.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void run() {
        // Blocks the calling thread for up to 60 seconds while the request is out.
        syncProgress();
    }
}
