package com.velvoria.ergosky;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velvoria.ergosky.util.MainUtl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The object database: the file MainUtl.fDB on external storage, installed from the asset
 * DB_ASSET by copyDataBase. Every query reads the table "objects". The query methods return null
 * when the database is not open or the SQL fails.
 */
public class DBAdapter {

    private static final String TAG = DBAdapter.class.getSimpleName();

    private static final String DB_ASSET = "ergosky.db";
    private static final String DB_TABLE = "objects";

    private final Context context;
    private SQLiteDatabase db = null;

    public DBAdapter(Context context) {
        this.context = context;
    }

    // MainUtl.fDB stays null until initSDDir runs, e.g. when the widget starts the process.
    private static File getDBFile() {
        if (MainUtl.fDB == null) {
            MainUtl.initSDDir();
        }
        return MainUtl.fDB;
    }

    /**
     * Throws an SQLException when the file is missing or is no database.
     */
    public void open() {
        if (isOpen()) {
            return;
        }
        db = SQLiteDatabase.openDatabase(getDBFile().toString(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    public void close() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    /**
     * Opens the database when needed. True when the file exists and the objects table answers.
     */
    public boolean checkDB() {
        try {
            if (!getDBFile().exists()) {
                return false;
            }
            open();
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + DB_TABLE, null);
            c.close();
            return true;
        } catch (Exception e) {
            MainUtl.setLogErr(TAG, "database check failed:" + e.toString());
            return false;
        }
    }

    /**
     * The SQLite user_version of the open database.
     */
    public int getVersion() {
        return db.getVersion();
    }

    /**
     * Copies the asset database over MainUtl.fDB, creating its folder. True on success.
     */
    public boolean copyDataBase() {
        File dbFile = getDBFile();
        File tmp = new File(dbFile.toString() + ".part");
        InputStream in = null;
        OutputStream out = null;
        boolean ok = false;

        try {
            File dir = dbFile.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }

            in = context.getAssets().open(DB_ASSET);
            out = new FileOutputStream(tmp);

            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            out = null;

            ok = tmp.renameTo(dbFile);
        } catch (IOException e) {
            MainUtl.setLogErr(TAG, "database copy failed:" + e.toString());
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                MainUtl.setLogErr(TAG, "database copy close:" + e.toString());
            }
            if (!ok) tmp.delete();
        }

        return ok;
    }

    public Cursor getQueryMainSimple(String[] columns, String where, String order) {
        return query(columns, where, order, null);
    }

    public Cursor getQueryMainSimple(String[] columns, String where, String order, String limit) {
        return query(columns, where, order, limit);
    }

    public Cursor getQueryMainSimpleRandom(String[] columns, String where, int limit) {
        return query(columns, where, "random()", String.valueOf(limit));
    }

    public Cursor getQueryCustomMain(String[] columns, String where, String order, int limit) {
        return query(columns, where, order, String.valueOf(limit));
    }

    public Cursor getRawQuery(String sql, String[] args) {
        try {
            return db.rawQuery(sql, args);
        } catch (Exception e) {
            MainUtl.setLogErr(TAG, "raw query failed:" + e.toString());
            return null;
        }
    }

    /**
     * True when at least one row matched the where clause. An empty clause names no row, so
     * nothing is changed for it (SQLite would update the whole table).
     */
    public boolean updateDatabaseObjects(String where, ContentValues values) {
        if (TextUtils.isEmpty(where)) {
            return false;
        }
        try {
            return db.update(DB_TABLE, values, where, null) > 0;
        } catch (Exception e) {
            MainUtl.setLogErr(TAG, "update failed:" + e.toString());
            return false;
        }
    }

    private Cursor query(String[] columns, String where, String order, String limit) {
        try {
            return db.query(DB_TABLE, columns, where, null, null, null, order, limit);
        } catch (Exception e) {
            MainUtl.setLogErr(TAG, "query failed:" + e.toString());
            return null;
        }
    }
}
