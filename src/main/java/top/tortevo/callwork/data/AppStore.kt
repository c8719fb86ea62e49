/*
 * Keeps call records and an upload queue in a local SQLite database, with every row and query
 * scoped by an owner string. A call row is created with its start time and log_id -1, later gets a
 * log id and duration from finishCall, and counts as pending until markCallsSynced copies that
 * duration into synced_duration. Upload rows start as 'queued', change through update, and any
 * still 'uploading' are moved to 'unknown' by recoverInterrupted. Schema version 2 added
 * synced_duration to calls.
 */
package top.tortevo.callwork.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

class AppStore(context: Context) : SQLiteOpenHelper(context, "callwork.db", null, 2) {
    override fun onCreate(db: SQLiteDatabase) {
        // A synced_duration of -1 can never equal a stored duration of 0 or more, so every
        // finished call starts out pending.
        db.execSQL("CREATE TABLE calls(id TEXT PRIMARY KEY,owner TEXT NOT NULL,phone TEXT NOT NULL,started INTEGER NOT NULL,log_id INTEGER DEFAULT -1,duration INTEGER DEFAULT 0,synced_duration INTEGER NOT NULL DEFAULT -1)")
        // UNIQUE(owner,uri) is the constraint that lets enqueue drop a second copy of the same
        // file for the same owner.
        db.execSQL("CREATE TABLE uploads(id INTEGER PRIMARY KEY AUTOINCREMENT,owner TEXT NOT NULL,uri TEXT NOT NULL,name TEXT NOT NULL,state TEXT NOT NULL DEFAULT 'queued',message TEXT NOT NULL DEFAULT '',remote TEXT NOT NULL DEFAULT '',call_id TEXT NOT NULL DEFAULT '',hash TEXT NOT NULL DEFAULT '',UNIQUE(owner,uri))")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 rows get -1 here, so each call already finished at upgrade time is treated as
        // pending and synced again.
        if (oldVersion < 2) db.execSQL("ALTER TABLE calls ADD COLUMN synced_duration INTEGER NOT NULL DEFAULT -1")
    }
    fun createCall(owner: String, phone: String): String {
        val id=UUID.randomUUID().toString()
        writableDatabase.insertOrThrow("calls",null,ContentValues().apply{put("id",id);put("owner",owner);put("phone",phone);put("started",System.currentTimeMillis())})
        return id
    }
    fun removeCall(id: String) { writableDatabase.delete("calls","id=?",arrayOf(id)) }
    /**
     * Newest call first; synced_duration is not read into CallItem.
     */
    fun calls(owner: String): List<CallItem> = readableDatabase.rawQuery("SELECT id,owner,phone,started,log_id,duration FROM calls WHERE owner=? ORDER BY started DESC",arrayOf(owner)).use {
        buildList { while(it.moveToNext()) add(CallItem(it.getString(0),it.getString(1),it.getString(2),it.getLong(3),it.getLong(4),it.getLong(5))) }
    }
    fun finishCall(id: String, logId: Long, duration: Long) {
        // MAX keeps a duration from shrinking: with 30 stored, finishing again with 20 leaves 30,
        // while log_id is always overwritten.
        writableDatabase.execSQL("UPDATE calls SET log_id=?,duration=MAX(duration,?) WHERE id=?",arrayOf<Any>(logId,duration,id))
    }
    // Finished calls whose current duration has not been synced yet
    fun pendingCalls(owner: String): List<CallItem> {
        // Rows with a negative log_id are skipped, so calls not yet finished are never pending.
        val ids = readableDatabase.rawQuery("SELECT id FROM calls WHERE owner=? AND log_id>=0 AND synced_duration<>duration",arrayOf(owner)).use {
            buildSet { while(it.moveToNext()) add(it.getString(0)) }
        }
        // Reusing calls keeps the newest-first order and the CallItem mapping in one place.
        return calls(owner).filter { it.id in ids }
    }
    fun markCallsSynced(calls: List<CallItem>) {
        writableDatabase.beginTransaction()
        try {
            calls.forEach {
                // It stores the duration held in the item, not the row's current value, so a call
                // whose duration grew after pendingCalls stays pending.
                writableDatabase.update("calls",ContentValues().apply{put("synced_duration",it.duration)},"id=? AND owner=?",arrayOf(it.id,it.owner))
            }
            // Without this, endTransaction rolls back every update in the batch.
            writableDatabase.setTransactionSuccessful()
        } finally { writableDatabase.endTransaction() }
    }
    // An already queued (owner, uri) pair is ignored
    fun enqueue(owner: String, uri: String, name: String, callId: String = ""): Long =
        writableDatabase.insertWithOnConflict("uploads",null,ContentValues().apply{put("owner",owner);put("uri",uri);put("name",name);put("call_id",callId)},SQLiteDatabase.CONFLICT_IGNORE)
    fun uploads(owner: String): List<UploadItem> = readableDatabase.rawQuery("SELECT id,owner,uri,name,state,message,remote,call_id,hash FROM uploads WHERE owner=? ORDER BY id DESC",arrayOf(owner)).use {
        buildList { while(it.moveToNext()) add(UploadItem(it.getLong(0),it.getString(1),it.getString(2),it.getString(3),it.getString(4),it.getString(5),it.getString(6),it.getString(7),it.getString(8))) }
    }
    fun update(id: Long, state: String, message: String, remote: String = "", hash: String? = null) {
        // remote defaults to empty and is always written, while a null hash leaves the stored hash
        // unchanged.
        writableDatabase.update("uploads",ContentValues().apply{put("state",state);put("message",message);put("remote",remote);hash?.let{put("hash",it)}},"id=?",arrayOf(id.toString()))
    }
    // Uploads left in 'uploading' state were cut off and must be checked by hand
    fun recoverInterrupted(owner: String) {
        writableDatabase.execSQL("UPDATE uploads SET state='unknown',message='上次上传被中断，请先到网站核对，避免重复上传' WHERE owner=? AND state='uploading'",arrayOf(owner))
    }
}
