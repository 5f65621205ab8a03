/*
 * Keeps one shared SQLJet database handle for the whole process, and one Observable that progress
 * writers use to announce changes. getHelper opens the file lazily and makes sure both progress
 * tables exist before any caller reads or writes them. notifyObservers marks the subject as
 * changed first, so every call reaches the observers.
 */
package cn.mirato.algorithm;

import com.badlogic.gdx.Gdx;

import org.tmatesoft.sqljet.core.SqlJetException;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.SqlJetDb;

import java.util.Observable;

/**
 * The study progress database where the game runs off Android (SQLJet, in the game's local
 * files), with the update_class and update_ch tables of the Android provider. Observers hear the
 * name of a table whose progress changed.
 */
public class SqljetDatabaseOpenHelper extends Observable {
    private static final SqljetDatabaseOpenHelper instance = new SqljetDatabaseOpenHelper();
    /**
     * Static and set only by getHelper: null until the first call, then reused for the life of the
     * process.
     */
    private static SqlJetDb db;

    public static SqljetDatabaseOpenHelper getInstance() {
        return instance;
    }

    @Override
    public void notifyObservers(Object table) {
        // java.util.Observable delivers only when its changed flag is set, so without this call
        // the table name would never reach observers.
        setChanged();
        super.notifyObservers(table);
    }

    /** The open database, created with its tables on first use. */
    public static synchronized SqlJetDb getHelper() {
        // The method is synchronized, so two threads calling it together cannot both see null and
        // open the file twice.
        if (db == null) {
            try {
                db = SqlJetDb.open(Gdx.files.local("study.db").file(), true);
                // Both schema checks and both creates run inside one write transaction. On a fresh
                // file the tables appear together; on later starts the checks find them and
                // existing rows are kept.
                db.beginTransaction(SqlJetTransactionMode.WRITE);
                try {
                    if (db.getSchema().getTable("update_class") == null) {
                        db.createTable("CREATE TABLE update_class (uid TEXT, u_cls_id TEXT, u_cls_is_comp INTEGER,"
                                + " u_cls_total_time INTEGER, u_cls_total_times INTEGER, u_cls_current_total_exp INTEGER,"
                                + " u_cls_unlock_exp INTEGER, u_cls_medal_exp INTEGER, u_cls_max_exp INTEGER,"
                                + " u_cls_coin_can_get INTEGER, u_cls_score_avg INTEGER, modification_time INTEGER,"
                                + " is_need_sync INTEGER)");
                    }
                    if (db.getSchema().getTable("update_ch") == null) {
                        db.createTable("CREATE TABLE update_ch (uid TEXT, u_cls_id TEXT, u_ch_id TEXT, u_ch_is_comp INTEGER,"
                                + " u_ch_total_time INTEGER, u_ch_total_times INTEGER, u_ch_coin_can_get INTEGER,"
                                + " u_ch_score_highest INTEGER, modification_time INTEGER, is_need_sync INTEGER)");
                    }
                } finally {
                    db.commit();
                }
            } catch (SqlJetException e) {
                // SqlJetException is checked, so wrapping it lets callers use the handle without a
                // throws clause.
                throw new IllegalStateException(e);
            }
        }
        return db;
    }
}
