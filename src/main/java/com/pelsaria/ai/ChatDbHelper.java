/*
 * Keeps one SQLite file per signed-in user, holding personas in characters, their chat turns in
 * messages, and translated titles in title_cache. forCurrentUser reads the stored session, and the
 * constructor turns the user id into a file name, moving a shared persona.db into place once.
 * SQLiteOpenHelper then runs onCreate or the onUpgrade chain up to schema version 8. Character
 * rows are mapped through charFromCursor, whose helpers turn missing or NULL columns into "", 0 or
 * 0.0. Messages link to characters only by char_id, so deleteCharacter removes a character's
 * messages before the row itself.
 */
package com.pelsaria.ai;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-user local chat store.
 *  - characters : user-defined personas (name/emoji/tagline/personality/greeting/tags)
 *  - messages   : flat chat log (char_id, role, content, ts)
 *
 * Per-user isolation: the DB file name is keyed on the current Supabase user
 * id (via forCurrentUser). Two accounts on the same device get different
 * persona.db files. A legacy persona.db is renamed to the current user's
 * file on first access.
 */
public class ChatDbHelper extends SQLiteOpenHelper {

    /**
     * File name used when there is no usable user id, and the file that resolveName renames into a
     * per-user file.
     */
    private static final String LEGACY_DB = "persona.db";
    /**
     * Schema version handed to SQLiteOpenHelper. Raising it makes onUpgrade run each "oldV < n"
     * step above the stored version, so a new step needs a matching bump here and a matching
     * change in onCreate.
     */
    private static final int DB_VER = 8;

    /** Resolve the per-user DB based on the current signed-in Supabase session. */
    public static ChatDbHelper forCurrentUser(Context ctx) {
        // With no saved session the user id is null, which resolveName maps to the shared
        // persona.db.
        Supabase.Session s = Supabase.loadSession(ctx);
        return new ChatDbHelper(ctx, s != null ? s.userId : null);
    }

    public ChatDbHelper(Context ctx, String userId) {
        // resolveName is evaluated before super runs, so any rename of the file finishes before
        // the helper can open it.
        super(ctx, resolveName(ctx, userId), null, DB_VER);
    }

    private static String resolveName(Context ctx, String userId) {
        // A null or empty id falls back to the shared file name.
        if (userId == null || userId.length() == 0) return LEGACY_DB;
        // Strips every character outside letters, digits, underscore and hyphen so the id cannot
        // form a path. For example, "ab.c/1" becomes "abc1", giving "persona_abc1.db".
        String safe = userId.replaceAll("[^A-Za-z0-9_-]", "");
        // An id made only of stripped characters also falls back to the shared file.
        if (safe.length() == 0) return LEGACY_DB;
        String perUser = "persona_" + safe + ".db";

        // One-time migration: rename the legacy single-user file to the current
        // user's file.
        File legacy = ctx.getDatabasePath(LEGACY_DB);
        File target  = ctx.getDatabasePath(perUser);
        // Moves the file only when this user has no file yet and the shared one exists. An
        // existing per-user file is never overwritten, and a second account finds persona.db
        // already gone.
        if (!target.exists() && legacy.exists()) {
            File parent = target.getParentFile();
            // Creates the databases directory if needed, since the rename target's parent must
            // exist.
            if (parent != null) parent.mkdirs();
            // Renaming carries the whole file, including its stored schema version, so onUpgrade
            // then runs on it as on any other database.
            legacy.renameTo(target);
        }
        return perUser;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        // Fresh installs get the full version-8 layout directly. These columns must match what the
        // upgrade steps add, since both paths have to end at the same schema.
        db.execSQL(
            "CREATE TABLE characters (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "name TEXT, emoji TEXT, tagline TEXT," +
            "personality TEXT, greeting TEXT, tags TEXT," +
            "created INTEGER," +
            "remote_id TEXT, avatar_url TEXT," +
            "num_messages INTEGER, rating REAL, greet_user TEXT," +
            "engine TEXT NOT NULL DEFAULT 'default', " +
            "tagline_id TEXT, greeting_id TEXT, trans_lang TEXT)"
        );
        // Keyed by (remote_id, lang), so each remote title holds at most one translation per
        // language; putTitleId's replace relies on this key.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS title_cache (" +
            "remote_id TEXT, lang TEXT, title_id TEXT, " +
            "PRIMARY KEY (remote_id, lang))"
        );
        // char_id carries no foreign key, so deleting a character does not cascade and
        // deleteCharacter removes the messages itself.
        db.execSQL(
            "CREATE TABLE messages (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "char_id INTEGER, role TEXT, content TEXT, ts INTEGER)"
        );
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Steps are cumulative, not else-chained, so a version-1 database runs every block in
        // order. A column added in one step must not be added again in a later one.
        if (oldV < 2) {
            db.execSQL("ALTER TABLE characters ADD COLUMN remote_id TEXT");
            db.execSQL("ALTER TABLE characters ADD COLUMN avatar_url TEXT");
            db.execSQL("ALTER TABLE characters ADD COLUMN num_messages INTEGER");
            db.execSQL("ALTER TABLE characters ADD COLUMN rating REAL");
        }
        if (oldV < 3) {
            db.execSQL("ALTER TABLE characters ADD COLUMN greet_user TEXT");
        }
        if (oldV < 4) {
            // NOT NULL with a DEFAULT lets SQLite add the column to a table that already has rows,
            // filling them with 'default'.
            db.execSQL("ALTER TABLE characters ADD COLUMN " +
                       "engine TEXT NOT NULL DEFAULT 'default'");
        }
        if (oldV < 5) {
            db.execSQL("ALTER TABLE characters ADD COLUMN tagline_id TEXT");
            db.execSQL("ALTER TABLE characters ADD COLUMN greeting_id TEXT");
            // This single-key layout is replaced in step 6 by the per-language table.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS title_cache (" +
                "remote_id TEXT PRIMARY KEY, title_id TEXT)"
            );
        }
        if (oldV < 6) {
            db.execSQL("ALTER TABLE characters ADD COLUMN trans_lang TEXT");
            // SQLite cannot change a primary key in place, so the table is rebuilt: create the new
            // layout, copy, drop the old table, rename.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS title_cache_new (" +
                "remote_id TEXT, lang TEXT, title_id TEXT, " +
                "PRIMARY KEY (remote_id, lang))"
            );
            // Carry existing cached titles over under lang='id'.
            try {
                // Copied rows get lang 'id'. Any error from the copy is swallowed, so the drop and
                // rename still run and the upgrade completes, losing only cached titles.
                db.execSQL(
                    "INSERT INTO title_cache_new (remote_id, lang, title_id) " +
                    "SELECT remote_id, 'id', title_id FROM title_cache"
                );
            } catch (Exception e) {}
            // Dropping and then renaming leaves exactly one table named title_cache, in the new
            // layout.
            db.execSQL("DROP TABLE IF EXISTS title_cache");
            db.execSQL("ALTER TABLE title_cache_new RENAME TO title_cache");
        }
        if (oldV < 7) {
            // Versions 7 and 8 each wipe all stored translations; a database older than 7 is
            // cleared twice, with the same result.
            clearTranslationCache(db);
        }
        if (oldV < 8) {
            clearTranslationCache(db);
        }
    }

    /**
     * Sets the translated fields to NULL on every character and empties title_cache. Each
     * statement's errors are swallowed separately, so one failing does not stop the other.
     */
    private void clearTranslationCache(SQLiteDatabase db) {
        try {
            db.execSQL("UPDATE characters SET tagline_id=NULL, " +
                       "greeting_id=NULL, trans_lang=NULL");
        } catch (Exception e) {}
        try { db.execSQL("DELETE FROM title_cache"); } catch (Exception e) {}
    }

    /* ---------- CHARACTERS ---------- */

    public long insertCharacter(Character c) {
        // Writes every field except _id, which SQLite assigns. created is stamped with the current
        // time, so getCharacters lists the newest inserts first.
        ContentValues v = new ContentValues();
        v.put("name", c.name);
        v.put("emoji", c.emoji);
        v.put("tagline", c.tagline);
        v.put("personality", c.personality);
        v.put("greeting", c.greeting);
        v.put("tags", c.tags);
        v.put("created", System.currentTimeMillis());
        v.put("remote_id",    c.remoteId);
        v.put("avatar_url",   c.avatarUrl);
        v.put("num_messages", c.numMessages);
        v.put("rating",       c.rating);
        v.put("greet_user",   c.greetUser);
        // A null or empty engine is stored as "default", matching the column default and what
        // charFromCursor returns.
        v.put("engine",       (c.engine == null || c.engine.length() == 0) ? "default" : c.engine);
        v.put("tagline_id",   c.taglineId);
        v.put("greeting_id",  c.greetingId);
        v.put("trans_lang",   c.transLang);
        // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        return getWritableDatabase().insert("characters", null, v);
    }

    /**
     * Overwrites the editable columns of the row whose _id equals c.id, leaving created unchanged.
     * Returns the number of rows changed, 0 for an unknown id.
     */
    public int updateCharacter(Character c) {
        ContentValues v = new ContentValues();
        v.put("name",         c.name);
        v.put("emoji",        c.emoji);
        v.put("tagline",      c.tagline);
        v.put("personality",  c.personality);
        v.put("greeting",     c.greeting);
        v.put("tags",         c.tags);
        v.put("remote_id",    c.remoteId);
        v.put("avatar_url",   c.avatarUrl);
        v.put("num_messages", c.numMessages);
        v.put("rating",       c.rating);
        v.put("greet_user",   c.greetUser);
        v.put("engine",       (c.engine == null || c.engine.length() == 0) ? "default" : c.engine);
        v.put("tagline_id",   c.taglineId);
        v.put("greeting_id",  c.greetingId);
        v.put("trans_lang",   c.transLang);
        return getWritableDatabase().update("characters", v, "_id=?",
                                            new String[]{ String.valueOf(c.id) });
    }

    /** Persist translations back to a character row. Null values are
     *  stored as "". */
    public int updateTranslations(long id, String taglineId, String greetingId,
                                  String transLang) {
        ContentValues v = new ContentValues();
        // Null becomes "" rather than SQL NULL; reads through str give "" in both cases.
        v.put("tagline_id",  taglineId  == null ? "" : taglineId);
        v.put("greeting_id", greetingId == null ? "" : greetingId);
        v.put("trans_lang",  transLang  == null ? "" : transLang);
        return getWritableDatabase().update("characters", v, "_id=?",
                                            new String[]{ String.valueOf(id) });
    }

    public int updateEngine(long id, String engine) {
        ContentValues v = new ContentValues();
        // Uses the same empty-to-"default" rule as insertCharacter and updateCharacter.
        v.put("engine", (engine == null || engine.length() == 0) ? "default" : engine);
        return getWritableDatabase().update("characters", v, "_id=?",
                                            new String[]{ String.valueOf(id) });
    }

    public int deleteCharacter(long id) {
        // Messages are deleted first, because nothing in the schema ties them to the character
        // row.
        getWritableDatabase().delete("messages", "char_id=?",
                                     new String[]{ String.valueOf(id) });
        // The count returned covers the characters table only, not the deleted messages.
        return getWritableDatabase().delete("characters", "_id=?",
                                     new String[]{ String.valueOf(id) });
    }

    public Character getCharacter(long id) {
        Cursor c = getReadableDatabase().query("characters", null,
                                               "_id=?", new String[]{ String.valueOf(id) },
                                               null, null, null);
        Character out = null;
        // Returns null when no row has this id.
        if (c.moveToFirst()) out = charFromCursor(c);
        c.close();
        return out;
    }

    /** Find a saved character by its remote id; null if none or the id
     *  is empty. */
    public Character getByRemoteId(String remoteId) {
        // Characters read through str and written back carry remote_id "", so an empty id would
        // match them; it is rejected before querying.
        if (remoteId == null || remoteId.length() == 0) return null;
        Cursor c = getReadableDatabase().query("characters", null,
                "remote_id=?", new String[]{ remoteId }, null, null, null);
        Character out = null;
        // If several rows share the remote id, the first row the cursor returns is used.
        if (c.moveToFirst()) out = charFromCursor(c);
        c.close();
        return out;
    }

    public List<Character> getCharacters(String query) {
        List<Character> out = new ArrayList<Character>();
        Cursor c;
        // A null, empty or whitespace-only query lists every character.
        if (query == null || query.trim().length() == 0) {
            c = getReadableDatabase().query("characters", null,
                                            null, null, null, null, "created DESC");
        } else {
            // Wraps the trimmed text for a substring match; " cat " becomes "%cat%", tested
            // against name, tagline and tags. SQLite's LIKE ignores case for ASCII letters.
            String q = "%" + query.trim() + "%";
            c = getReadableDatabase().query("characters", null,
                "name LIKE ? OR tagline LIKE ? OR tags LIKE ?",
                new String[]{ q, q, q }, null, null, "created DESC");
        }
        while (c.moveToNext()) out.add(charFromCursor(c));
        c.close();
        return out;
    }

    public int characterCount() {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM characters", null);
        // COUNT(*) without GROUP BY yields one row; the 0 fallback covers an empty cursor.
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    private Character charFromCursor(Cursor c) {
        Character a = new Character();
        // Base-layout columns use getColumnIndexOrThrow and keep SQL NULL as Java null. Columns
        // that onUpgrade adds go through str, intCol and dblCol, which map a missing or NULL
        // column to "", 0 or 0.0.
        a.id          = c.getLong(c.getColumnIndexOrThrow("_id"));
        a.name        = c.getString(c.getColumnIndexOrThrow("name"));
        a.emoji       = c.getString(c.getColumnIndexOrThrow("emoji"));
        a.tagline     = c.getString(c.getColumnIndexOrThrow("tagline"));
        a.personality = c.getString(c.getColumnIndexOrThrow("personality"));
        a.greeting    = c.getString(c.getColumnIndexOrThrow("greeting"));
        a.tags        = c.getString(c.getColumnIndexOrThrow("tags"));
        a.created     = c.getLong(c.getColumnIndexOrThrow("created"));
        a.remoteId    = str(c,"remote_id");
        a.avatarUrl   = str(c,"avatar_url");
        a.numMessages = intCol(c,"num_messages");
        a.rating      = dblCol(c,"rating");
        a.greetUser   = str(c,"greet_user");
        a.engine      = str(c,"engine");
        // str never returns null, so an engine stored as NULL or "" comes back as "default".
        if (a.engine.length() == 0) a.engine = "default";
        a.taglineId   = str(c,"tagline_id");
        a.greetingId  = str(c,"greeting_id");
        a.transLang   = str(c,"trans_lang");
        return a;
    }

    /**
     * getColumnIndex gives -1 for a column the cursor lacks; that case and NULL both yield "".
     */
    private String str(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        if (i < 0 || c.isNull(i)) return "";
        return c.getString(i);
    }
    private int intCol(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        if (i < 0 || c.isNull(i)) return 0;
        return c.getInt(i);
    }
    private double dblCol(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        if (i < 0 || c.isNull(i)) return 0;
        return c.getDouble(i);
    }

    /* ---------- MESSAGES ---------- */

    public long insertMessage(ChatMessage m) {
        // A non-positive ts is replaced by the current time on the caller's object as well, so m
        // keeps the timestamp it was stored with.
        if (m.ts <= 0) m.ts = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("char_id", m.charId);
        v.put("role", m.role);
        v.put("content", m.content);
        v.put("ts", m.ts);
        long id = getWritableDatabase().insert("messages", null, v);
        // The new row id, or -1 on failure, is written back into m so later updateMessageContent
        // calls can target it.
        m.id = id;
        return id;
    }

    /**
     * Returns the number of rows changed, 0 for an unknown id.
     */
    public int updateMessageContent(long id, String content) {
        ContentValues v = new ContentValues();
        v.put("content", content);
        return getWritableDatabase().update("messages", v, "_id=?",
                                            new String[]{ String.valueOf(id) });
    }

    /**
     * Removes a character's whole conversation but keeps the character row.
     */
    public int deleteMessages(long charId) {
        return getWritableDatabase().delete("messages", "char_id=?",
                                            new String[]{ String.valueOf(charId) });
    }

    public List<ChatMessage> getMessages(long charId) {
        List<ChatMessage> out = new ArrayList<ChatMessage>();
        // Ties on ts are broken by _id, so messages stamped in the same millisecond stay in
        // insertion order.
        Cursor c = getReadableDatabase().query("messages", null,
                                               "char_id=?", new String[]{ String.valueOf(charId) },
                                               null, null, "ts ASC, _id ASC");
        while (c.moveToNext()) {
            ChatMessage m = new ChatMessage();
            m.id      = c.getLong   (c.getColumnIndexOrThrow("_id"));
            m.charId  = c.getLong   (c.getColumnIndexOrThrow("char_id"));
            m.role    = c.getString (c.getColumnIndexOrThrow("role"));
            m.content = c.getString (c.getColumnIndexOrThrow("content"));
            m.ts      = c.getLong   (c.getColumnIndexOrThrow("ts"));
            out.add(m);
        }
        c.close();
        return out;
    }

    public int messageCount(long charId) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM messages WHERE char_id=?",
                new String[]{ String.valueOf(charId) });
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    /**
     * Deletes every message of every character; character rows stay.
     */
    public int clearAllMessages() {
        return getWritableDatabase().delete("messages", null, null);
    }

    /* ---------- CHAT HISTORY ---------- */

    /**
     * Characters that have at least one user message, ordered by their
     * latest message timestamp, newest first.
     */
    public List<Character> getChatHistory(int limit, int offset) {
        List<Character> out = new ArrayList<Character>();
        SQLiteDatabase db = getReadableDatabase();
        // Only characters with at least one role='user' message qualify, so a chat holding only a
        // greeting is left out. Order uses the newest message of any role. With limit 20 and
        // offset 40, this returns the third page.
        String sql =
            "SELECT ch.* FROM characters ch " +
            "WHERE EXISTS (SELECT 1 FROM messages m " +
            "WHERE m.char_id=ch._id AND m.role='user') " +
            "ORDER BY (SELECT MAX(ts) FROM messages m " +
            "WHERE m.char_id=ch._id) DESC " +
            "LIMIT ? OFFSET ?";
        Cursor c = db.rawQuery(sql, new String[]{
                String.valueOf(limit), String.valueOf(offset) });
        while (c.moveToNext()) out.add(charFromCursor(c));
        c.close();
        return out;
    }

    /** True if this character has at least one user message. */
    public boolean hasUserMessage(long charId) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM messages WHERE char_id=? AND role='user' LIMIT 1",
                new String[]{ String.valueOf(charId) });
        // A first row exists only if a match was found; LIMIT 1 stops the scan there.
        boolean has = c.moveToFirst();
        c.close();
        return has;
    }

    /**
     * Counts the same set that getChatHistory pages through, so its result bounds useful offsets.
     */
    public int chatHistoryCount() {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM characters ch WHERE EXISTS " +
                "(SELECT 1 FROM messages m WHERE m.char_id=ch._id " +
                "AND m.role='user')", null);
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    public ChatMessage getLastMessage(long charId) {
        // Picks the newest message by ts, with _id breaking ties (the reverse of getMessages'
        // order). Returns null when the character has no messages.
        Cursor c = getReadableDatabase().query("messages", null,
                "char_id=?", new String[]{ String.valueOf(charId) },
                null, null, "ts DESC, _id DESC", "1");
        ChatMessage m = null;
        if (c.moveToFirst()) {
            m = new ChatMessage();
            m.id      = c.getLong  (c.getColumnIndexOrThrow("_id"));
            m.charId  = c.getLong  (c.getColumnIndexOrThrow("char_id"));
            m.role    = c.getString(c.getColumnIndexOrThrow("role"));
            m.content = c.getString(c.getColumnIndexOrThrow("content"));
            m.ts      = c.getLong  (c.getColumnIndexOrThrow("ts"));
        }
        c.close();
        return m;
    }

    /**
     * Look up a cached translated string. Returns null if not cached.
     * Keys by (remoteId, lang).
     */
    public String getTitleId(String remoteId, String lang) {
        // Returns null on a miss or on any query error. A value stored through putTitleId comes
        // back as at least "", since null is never written there.
        Cursor c = null;
        try {
            c = getReadableDatabase().query("title_cache",
                new String[]{ "title_id" },
                "remote_id=? AND lang=?",
                new String[]{ remoteId, lang }, null, null, null);
            if (c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
            // lookup failures count as a cache miss.
        } finally {
            // The finally block also closes the cursor on the early return inside try.
            if (c != null) c.close();
        }
        return null;
    }

    public void putTitleId(String remoteId, String lang, String titleId) {
        try {
            ContentValues v = new ContentValues();
            v.put("remote_id", remoteId);
            // A null lang is stored as "", so every null- or empty-language write shares one key
            // per remote id.
            v.put("lang",      lang == null ? "" : lang);
            v.put("title_id",  titleId == null ? "" : titleId);
            // CONFLICT_REPLACE on the (remote_id, lang) key overwrites an earlier translation for
            // the same pair instead of failing.
            getWritableDatabase().insertWithOnConflict(
                "title_cache", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            // cache write failures are non-fatal.
        }
    }
}
