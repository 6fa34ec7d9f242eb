/*
 * Stand-in for the host app's storage entry (the host app is not to be had): b() gives the
 * storage, r() the contact storage and s() the conversation storage, each holding its database
 * object in field d, whose A(sql, args) runs the query on one real in-memory SQLite database with
 * the rcontact, rconversation and userinfo tables. The rows are whatever the caller writes to db.
 */
package l51;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class i9 {
    /** The host's database object. */
    public static final class Database {
        public final SQLiteDatabase db;

        Database(SQLiteDatabase db) { this.db = db; }

        public Cursor A(String sql, String[] args) { return db.rawQuery(sql, args); }
    }

    /** A storage that holds its database in field d. */
    public static final class Storage {
        public final Database d;

        Storage(Database d) { this.d = d; }
    }

    private static i9 instance;
    private final Storage storage;

    private i9() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table rcontact (username text primary key, nickname text, conRemark text,"
                + " pyInitial text, conRemarkPYFull text, type integer default 0,"
                + " verifyFlag integer default 0, deleteFlag integer default 0)");
        db.execSQL("create table rconversation (username text primary key, digest text, content text,"
                + " msgType integer, conversationTime integer default 0, unReadCount integer default 0,"
                + " flag integer default 0)");
        db.execSQL("create table userinfo (id integer, type integer, value text)");
        storage = new Storage(new Database(db));
    }

    public static synchronized i9 b() {
        if (instance == null) instance = new i9();
        return instance;
    }

    public Storage r() { return storage; }

    public Storage s() { return storage; }
}
