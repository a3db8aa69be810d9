/*
 * Defines the whole schema in onCreate under version 1. Every synced table starts with the same
 * four columns from SYNC_COLUMNS and then adds its own. The status column defaults to 1, so any
 * row inserted without a status counts as changed and goes out with the next sync. Tables that
 * live only on the device (completion, shortcuts_train, chain_hosts) have just a local _id. SSH,
 * telnet and local settings are kept as JSON in text columns.
 */
package com.server.auditor.ssh.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite database: a table per stored model. Synced tables carry the local id
 * (_id), the server id, the server update time and the sync status (0 synced, 1 changed, 2
 * deleted and kept until the next sync).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String SYNC_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "id_on_server INTEGER, updated_at TEXT, status INTEGER NOT NULL DEFAULT 1, ";

    public DatabaseHelper(Context context, String name) {
        // Version 1 with a null cursor factory; SQLiteOpenHelper compares this number with the
        // file's version to choose between onCreate and onUpgrade.
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE groups (" + SYNC_COLUMNS
                + "title TEXT, parent_group_id INTEGER, ssh_config TEXT, telnet_config TEXT)");
        // use_counter and the two dates hold the connection history that HostsDBAdapter reads and
        // clears. When local_config is set, HostsDBAdapter ignores the host's SSH and telnet
        // columns.
        db.execSQL("CREATE TABLE hosts (" + SYNC_COLUMNS
                + "title TEXT, address TEXT, group_id INTEGER, os_name TEXT, backspace_type INTEGER, "
                + "use_counter INTEGER NOT NULL DEFAULT 0, interaction_date TEXT, "
                + "recent_connection_date TEXT, ssh_config TEXT, telnet_config TEXT, local_config TEXT)");
        db.execSQL("CREATE TABLE tags (" + SYNC_COLUMNS + "title TEXT)");
        db.execSQL("CREATE TABLE tag_host (" + SYNC_COLUMNS + "tag_id INTEGER, host_id INTEGER)");
        db.execSQL("CREATE TABLE identities (" + SYNC_COLUMNS
                + "title TEXT, username TEXT, password TEXT, ssh_key_id INTEGER, "
                + "is_visible INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE ssh_keys (" + SYNC_COLUMNS
                + "label TEXT, passphrase TEXT, private_key TEXT, public_key TEXT, created_at TEXT)");
        db.execSQL("CREATE TABLE snippets (" + SYNC_COLUMNS
                + "title TEXT, expression TEXT, close_after_run INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE snippet_host (" + SYNC_COLUMNS + "snippet_id INTEGER, host_id INTEGER)");
        db.execSQL("CREATE TABLE pf_rules (" + SYNC_COLUMNS
                + "host_id INTEGER, type TEXT, bound_address TEXT, local_port INTEGER, host TEXT, "
                + "remote_port INTEGER)");
        // One live rule per host, type, ports and addresses: a second one fails with a constraint
        // error that the rule editor reports as a duplicate. Deleted rules kept for sync don't count.
        db.execSQL("CREATE UNIQUE INDEX pf_rules_unique ON pf_rules "
                + "(host_id, type, bound_address, local_port, host, remote_port) WHERE status != 2");
        db.execSQL("CREATE TABLE port_knocking (" + SYNC_COLUMNS
                + "title TEXT, expression TEXT, host_id INTEGER)");
        // Local only and not synced, so it has no server id and no status.
        db.execSQL("CREATE TABLE completion (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "command TEXT, use_counter INTEGER NOT NULL DEFAULT 0, updated_at INTEGER)");
        db.execSQL("CREATE TABLE shortcuts_train (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "key1 TEXT, key2 TEXT, key3 TEXT, key4 TEXT, sort_order REAL)");
        // The jump hosts of one host's SSH settings: the hosts' local ids, comma-separated, in order.
        db.execSQL("CREATE TABLE chain_hosts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "ssh_config_id INTEGER, host_ids TEXT)");
    }

    /**
     * Marks the identities and SSH keys as changed, so the next sync sends them all (once the user
     * turned on their sync).
     */
    public void markTableAsUpdateFailed() {
        ContentValues changed = new ContentValues();
        changed.put("status", 1);
        // Only rows at 0 (synced) move to 1. Rows at 2 keep their deleted status, so deleted rows
        // are not turned into changed ones.
        for (String table : new String[]{"identities", "ssh_keys"}) {
            getWritableDatabase().update(table, changed, "status = 0", null);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
