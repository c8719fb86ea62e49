// Stand-in for androidx.documentfile (not served by the registries here): only the members that the
// app calls, answered by the documents provider through DocumentsContract queries.
package androidx.documentfile.provider

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document

class DocumentFile private constructor(private val context: Context, val uri: Uri) {
    val name: String? get() = query(Document.COLUMN_DISPLAY_NAME)
    val isDirectory: Boolean get() = query(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR
    val isFile: Boolean get() = query(Document.COLUMN_MIME_TYPE).let { !it.isNullOrEmpty() && it != Document.MIME_TYPE_DIR }

    fun length(): Long = query(Document.COLUMN_SIZE)?.toLongOrNull() ?: 0L
    fun lastModified(): Long = query(Document.COLUMN_LAST_MODIFIED)?.toLongOrNull() ?: 0L

    fun canRead(): Boolean =
        context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED &&
            !query(Document.COLUMN_MIME_TYPE).isNullOrEmpty()

    /**
     * Unlike androidx, where a failing children query is caught and gives an empty array, an
     * exception from the provider here reaches the caller.
     */
    fun listFiles(): Array<DocumentFile> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri))
        val ids = context.contentResolver.query(children, arrayOf(Document.COLUMN_DOCUMENT_ID), null, null, null)
            ?.use { buildList { while (it.moveToNext()) add(it.getString(0)) } }.orEmpty()
        return ids.map { DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(uri, it)) }.toTypedArray()
    }

    private fun query(column: String): String? = runCatching {
        context.contentResolver.query(uri, arrayOf(column), null, null, null)
            ?.use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }
    }.getOrNull()

    companion object {
        @JvmStatic
        fun fromTreeUri(context: Context, treeUri: Uri): DocumentFile? {
            val id = if (DocumentsContract.isDocumentUri(context, treeUri)) DocumentsContract.getDocumentId(treeUri)
            else DocumentsContract.getTreeDocumentId(treeUri)
            return DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(treeUri, id))
        }
    }
}
