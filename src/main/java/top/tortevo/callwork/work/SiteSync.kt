/*
 * Runs one full sync for an owner: it recovers cut-off uploads, scans the call log and the
 * recording folder, uploads the queue, then sends the call figures. A failed scan only sets
 * scanStatus and the sync goes on. The session cookies are loaded from SessionVault, and the
 * client saves back any cookies it receives. The outcome of each step is written to the option
 * statuses shown on pages 2 and 4.
 */
package top.tortevo.callwork.work

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import top.tortevo.callwork.data.AppStore
import top.tortevo.callwork.data.AuthenticationRequired
import top.tortevo.callwork.data.Preferences
import top.tortevo.callwork.data.SessionVault
import top.tortevo.callwork.data.SiteClient
import top.tortevo.callwork.data.UnknownUpload
import top.tortevo.callwork.data.UploadRejected
import top.tortevo.callwork.domain.Rules

class SiteSync(private val context: Context, private val store: AppStore, private val options: Preferences) {
    // One run for the owner, never overlapping login or the ranking fetch. False when the site asks
    // to log in again.
    suspend fun run(owner: String): Boolean = SyncLock.mutex.withLock { withContext(Dispatchers.IO) { runLocked(owner) } }

    /**
     * AuthenticationRequired is handled inside the IOException catch, so it is an IOException. Its
     * catch must stay before the plain IOException catch, or a lost session would return true.
     */
    private fun runLocked(owner: String): Boolean {
        // An upload still 'uploading' when a run starts was cut off.
        store.recoverInterrupted(owner)
        val scanner = CallScanner(context, store, options)
        try {
            scanner.refresh(owner)
            scanner.matchRecordings(owner)
        } catch (error: Exception) {
            options.scanStatus = error.message ?: "录音检查未完成"
        }
        val vault = SessionVault(context)
        val site = SiteClient(vault.load(owner), { vault.save(owner, it) })
        val time = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        // On a metered network with mobile data off, upload() is not called at all, but the call
        // figures are still sent.
        val metered = context.getSystemService(ConnectivityManager::class.java)?.isActiveNetworkMetered == true
        try {
            // upload() runs before the call figures. If it throws an IOException, the run skips to
            // the outer catch and the call figures are not sent in this run.
            val uploads = if (metered && !options.mobileData) "正在使用移动数据，录音等待 Wi-Fi 上传" else "上传 ${upload(owner, site)} 条录音"
            // Only the ids the site accepted in full are marked, so an error leaves them pending.
            val pending = store.pendingCalls(owner)
            options.callSyncStatus = try {
                if (pending.isNotEmpty()) {
                    site.syncCalls(pending)
                    store.markCallsSynced(pending)
                }
                "$time 已同步 ${pending.size} 通电话统计"
            } catch (error: IOException) {
                // A lost session is rethrown to the outer catch. Any other network error here only
                // changes callSyncStatus, and the run still counts as finished.
                if (error is AuthenticationRequired) throw error
                "$time ${error.message}"
            }
            options.lastStatus = "$time 同步完成 · $uploads · ${pending.size} 通电话统计"
            return true
        } catch (error: AuthenticationRequired) {
            options.callSyncStatus = "$time ${error.message}"
            options.lastStatus = "$time ${error.message}"
            return false
        } catch (error: IOException) {
            options.lastStatus = "$time ${error.message}"
            return true
        }
    }

    // Sends the owner's queue, oldest first, and returns how many the site took.
    private fun upload(owner: String, site: SiteClient): Int {
        // The upload token is fetched only when the first file actually needs sending, then reused
        // for the rest of the run.
        var token: String? = null
        var sent = 0
        store.uploads(owner).filter { it.state == "queued" }.asReversed().forEach { item ->
            val bytes = context.contentResolver.openInputStream(Uri.parse(item.uri))?.use { it.readBytes() } ?: throw IOException("无法读取录音 ${item.name}")
            if (bytes.size > Rules.MAX_BYTES) return@forEach store.update(item.id, "failed", "录音超过网站单条 5MB 限制")
            // Lowercase hex of the SHA-256 digest, two characters per byte.
            val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            // The same bytes already on the site are not sent again.
            val twin = store.uploads(owner).firstOrNull { it.state == "uploaded" && it.hash == hash }
            if (twin != null) return@forEach store.update(item.id, "uploaded", "与已上传的录音相同", twin.remote, hash)
            val current = token ?: site.uploadToken().also { token = it }
            // Marking the item 'uploading' before the request lets the next run's recovery find it
            // if the upload is cut off.
            store.update(item.id, "uploading", "正在上传", hash = hash)
            try {
                store.update(item.id, "uploaded", "", site.upload(current, item.name, bytes))
                sent++
            } catch (error: UploadRejected) {
                store.update(item.id, "failed", error.message.orEmpty())
            } catch (error: UnknownUpload) {
                store.update(item.id, "unknown", error.message.orEmpty())
            } catch (error: AuthenticationRequired) {
                // The item goes back to the queue, so it is sent in the next run after a new
                // login.
                store.update(item.id, "queued", "")
                throw error
            }
        }
        return sent
    }
}
