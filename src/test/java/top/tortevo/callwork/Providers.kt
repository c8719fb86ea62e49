/*
 * Two ContentProviders stand in for system ones in Robolectric tests. One passes queries and
 * inserts to an in-memory SQLite table. The other answers DocumentsContract URIs from files under
 * a temporary folder. Document IDs are paths relative to that folder, so an ID that a query
 * returns resolves back through file() to the same file for later queries and for openFile.
 * Neither provider changes anything on update or delete.
 */
package top.tortevo.callwork

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.nio.file.Files

// The phone's call log, which Robolectric lacks: rows in an in-memory table, queried as asked.
class CallLogProvider : ContentProvider() {
    /**
     * In-memory, created on first use and held per provider instance, so rows live only as long as
     * that instance; SQLite fills _id when an insert leaves it out.
     */
    private val db by lazy { SQLiteDatabase.create(null).apply { execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY,number TEXT,date INTEGER,duration INTEGER,type INTEGER)") } }
    override fun onCreate() = true
    /**
     * The URI is ignored; selection, arguments and order go to SQLite unchanged.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        db.query("calls", projection, selection, args, null, null, order)
    /**
     * Appends the new row ID to the given URI, so row 5 gives uri/5; a failed insert returns -1,
     * which is appended the same way.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("calls", null, values))
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

// The phone's documents provider, which Robolectric lacks: the files of one folder, by relative path.
class DocumentsProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "test.documents"
        /**
         * Static, so every provider instance and every test in the JVM shares this one folder.
         */
        val root: File = Files.createTempDirectory("documents").toFile()
        val tree: Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ".")
        fun uri(name: String): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, name)
    }

    private fun file(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri)).canonicalFile
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
        // Child-listing URIs end in "children". listFiles gives null for a missing path or a plain
        // file, and that yields no rows.
        val files = if (uri.lastPathSegment == "children") file(uri).listFiles().orEmpty().toList() else listOf(file(uri))
        return MatrixCursor(columns).apply {
            files.forEach { f ->
                addRow(columns.map {
                    when (it) {
                        // Relative to the canonical root, so a file directly in the tree root "."
                        // gets its bare name as ID.
                        Document.COLUMN_DOCUMENT_ID -> f.relativeTo(root.canonicalFile).path
                        Document.COLUMN_DISPLAY_NAME -> f.name
                        // Every non-folder reports one generic binary type, which is non-empty, so
                        // DocumentFile.isFile counts it as a file.
                        Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                        Document.COLUMN_SIZE -> f.length()
                        Document.COLUMN_LAST_MODIFIED -> f.lastModified()
                        else -> null
                    }
                })
            }
        }
    }
    /**
     * Opened read-only whatever mode is asked.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
