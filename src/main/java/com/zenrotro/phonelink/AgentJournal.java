/*
 * Records commands in a SQLite ledger and queues encrypted outgoing messages, tagging both with a
 * room scope. Each command id is stored with a SHA-256 fingerprint of its operation and args.
 * checkFingerprint and previous let a repeated id be rejected or answered from its stored result,
 * begin marks a command EXECUTING, and finish stores its encrypted result. In the outbox, enqueue
 * inserts messages, outgoing reads them back four at a time per priority, and sent deletes them.
 * Until setScope runs, scope is the empty string, so new rows are tagged with it and outgoing
 * returns only rows tagged that way.
 */
package com.zenrotro.phonelink;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;

import org.json.JSONObject;

final class AgentJournal extends SQLiteOpenHelper {
    final AgentVault vault;
    /**
     * Holds the current room id. Every insert is tagged with it, and previous and outgoing compare
     * stored rows against it.
     */
    String scope = "";

    AgentJournal(Context context, AgentVault vault) {
        super(context, "phone-agent-jobs.db", null, 4);
        this.vault = vault;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE jobs(id TEXT PRIMARY KEY,operation TEXT,state TEXT,result_cipher TEXT,created INTEGER,fingerprint TEXT,scope_room TEXT)");
        db.execSQL("CREATE TABLE outbox(id TEXT PRIMARY KEY,payload_cipher TEXT,created INTEGER,priority INTEGER NOT NULL DEFAULT 1,scope_room TEXT)");
    }

    /**
     * Each step applies only to databases older than that version, so a version-1 file receives
     * all four ALTERs in order.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE jobs ADD COLUMN fingerprint TEXT");
        if (oldVersion < 3) db.execSQL("ALTER TABLE outbox ADD COLUMN priority INTEGER NOT NULL DEFAULT 1");
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE jobs ADD COLUMN scope_room TEXT");
            db.execSQL("ALTER TABLE outbox ADD COLUMN scope_room TEXT");
        }
    }

    /**
     * Accepts only 32 lowercase hex chars. Rows whose scope_room is NULL, such as those carried
     * over by the version-4 upgrade, are given this scope in one transaction. The field changes
     * only after that transaction commits.
     */
    synchronized void setScope(String value) throws Exception {
        if (!value.matches("[a-f0-9]{32}")) throw new IllegalArgumentException("Invalid room scope");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("UPDATE jobs SET scope_room=? WHERE scope_room IS NULL", new Object[]{value});
            db.execSQL("UPDATE outbox SET scope_room=? WHERE scope_room IS NULL", new Object[]{value});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        scope = value;
    }

    static String fingerprint(JSONObject command) throws Exception {
        // The operation and args are joined by a newline before hashing, so the command id is not
        // part of the fingerprint.
        String material = command.getString("operation") + "\n" + command.getJSONObject("args").toString();
        return MobileBusiness.hex(MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8)));
    }

    synchronized JSONObject previous(String id) throws Exception {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT operation,result_cipher,scope_room FROM jobs WHERE id=?", new String[]{id})) {
            // An unknown id returns null.
            if (!cursor.moveToFirst()) return null;
            if (!scope.equals(cursor.getString(2)))
                throw new MobileBusiness.Failure("COMMAND_SCOPE_MISMATCH", "该回执属于停用前的原通道，不在新通道重发");
            // A stored result is decrypted and replayed. A row without a result was begun but
            // never finished, so a PHONE_COMMAND_UNKNOWN failure is returned instead of running
            // the command again.
            if (cursor.getString(1) != null)
                return new JSONObject(vault.decrypt(cursor.getString(1)));
            return new JSONObject().put("type", "result").put("id", id)
                    .put("operation", cursor.getString(0)).put("ok", false)
                    .put("error", new JSONObject().put("code", "PHONE_COMMAND_UNKNOWN")
                    .put("message", "上次执行结果未知，不自动重发"));
        }
    }

    synchronized void checkFingerprint(JSONObject command) throws Exception {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT fingerprint FROM jobs WHERE id=?", new String[]{command.getString("id")})) {
            // An id that was never stored passes; only the same id with different content raises a
            // conflict.
            if (cursor.moveToFirst() && !fingerprint(command).equals(cursor.getString(0)))
                throw new MobileBusiness.Failure("COMMAND_CONFLICT", "同一指令编号的内容发生冲突");
        }
    }

    synchronized void begin(JSONObject command) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*),COALESCE(SUM(length(result_cipher)),0) FROM jobs", null)) {
            cursor.moveToFirst();
            // New work is refused once the ledger reaches 50,000 rows or holds more than
            // 268,435,456 chars of stored result ciphertext.
            if (cursor.getInt(0) >= 50000
                    || cursor.getLong(1) > 268435456L)
                throw new MobileBusiness.Failure("PHONE_STORAGE_FULL", "手机指令账本已满，未执行新操作");
        }
        // A duplicate id violates the PRIMARY KEY, so execSQL throws and no row is added.
        db.execSQL("INSERT INTO jobs(id,operation,state,created,fingerprint,scope_room) VALUES(?,?,'EXECUTING',?,?,?)",
                new Object[]{command.getString("id"), command.getString("operation"), System.currentTimeMillis() / 1000, fingerprint(command), scope});
    }

    synchronized void finish(String id, JSONObject result) throws Exception {
        // The state follows the result's ok flag, and a missing ok counts as FAILED.
        getWritableDatabase().execSQL("UPDATE jobs SET state=?,result_cipher=? WHERE id=?", new Object[]{result.optBoolean("ok") ? "COMPLETE" : "FAILED", vault.encrypt(result.toString()), id});
    }

    synchronized void enqueue(String id, JSONObject message) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*),COALESCE(SUM(length(payload_cipher)),0) FROM outbox", null)) {
            cursor.moveToFirst();
            // The ciphertext is estimated at four chars per plaintext char. The message is refused
            // when 1,000 rows are already queued or when the estimate would push the total past
            // 33,554,432.
            long sizeEstimate = message.toString().length() * 4;
            if (cursor.getInt(0) >= 1000
                    || cursor.getLong(1) + sizeEstimate > 33554432L)
                throw new IllegalStateException("Encrypted outbox is full");
        }
        // Status results go to priority 0, which pruneHeartbeats may drop; everything else is kept.
        int priority = "result".equals(message.optString("type"))
                && "system.status".equals(message.optString("operation")) ? 0 : 1;
        // INSERT OR IGNORE keeps the first payload when the same id is enqueued twice.
        db.execSQL("INSERT OR IGNORE INTO outbox(id,payload_cipher,created,priority,scope_room) VALUES(?,?,?,?,?)",
                new Object[]{id, vault.encrypt(message.toString()), System.currentTimeMillis() / 1000, priority, scope});
    }

    synchronized LinkedHashMap<String, JSONObject> outgoing(int priority) throws Exception {
        LinkedHashMap<String, JSONObject> messages = new LinkedHashMap<>();
        // Returns at most four messages of one priority for the current scope, oldest first, with
        // id breaking ties. The LinkedHashMap keeps that order.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id,payload_cipher FROM outbox WHERE priority=? AND scope_room=? ORDER BY created,id LIMIT 4",
                new String[]{String.valueOf(priority), scope})) {
            while (cursor.moveToNext()) messages.put(cursor.getString(0), new JSONObject(vault.decrypt(cursor.getString(1))));
        }
        return messages;
    }

    synchronized void pruneHeartbeats() {
        // Removes only priority-0 rows older than 25 seconds, so status results expire while other
        // messages stay until sent.
        getWritableDatabase().execSQL("DELETE FROM outbox WHERE priority=0 AND created<?",
                new Object[]{System.currentTimeMillis() / 1000 - 25});
    }

    synchronized void sent(String id) { getWritableDatabase().execSQL("DELETE FROM outbox WHERE id=?", new Object[]{id}); }
}
