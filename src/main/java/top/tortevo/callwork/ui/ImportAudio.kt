/*
 * Copies a user-picked audio document into a private "recordings" folder under filesDir and queues
 * it in AppStore for the given owner and call. The display name is checked with Rules.isAudio
 * before any bytes are read. The copy stops once it passes a size cap. Any failure after the
 * target file is named deletes that file and rethrows the error.
 */
package top.tortevo.callwork.ui

import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import top.tortevo.callwork.data.AppStore
import top.tortevo.callwork.domain.Rules

suspend fun importAudio(activity: MainActivity, source: Uri, owner: String, callId: String) = activity.run {
    // Falls back to "recording.m4a" when the query returns null or no row, so the name check and
    // extension still have a value.
    val original = contentResolver.query(source, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: "recording.m4a"
    if (!Rules.isAudio(original)) throw IllegalStateException("请选择网站支持的音频文件")
    val dir = File(filesDir, "recordings").apply { mkdirs() }
    // A random UUID name keeps imports with the same display name from overwriting each other.
    val target = File(dir, "${UUID.randomUUID()}.${original.substringAfterLast('.')}")
    try {
        contentResolver.openInputStream(source)?.use { input ->
            FileOutputStream(target).use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Checked while copying, so an oversized stream stops at the first read past
                    // Rules.MAX_BYTES instead of being fully written first.
                    if (total > Rules.MAX_BYTES) throw IllegalStateException("文件超过网站单条 5MB 限制")
                    output.write(buffer, 0, read)
                }
            }
        } ?: throw IllegalStateException("无法打开录音")
        // Rejects sources that opened but yielded no bytes.
        if (target.length() == 0L) throw IllegalStateException("录音文件为空")
        AppStore(this).use { it.enqueue(owner, Uri.fromFile(target).toString(), original, callId) }
    } catch (error: Exception) {
        // Also runs when enqueue fails, so no copied file is left on disk without a queue entry.
        target.delete()
        throw error
    }
}
