/*
 * Links the owner's recorded calls to system call-log entries, then to audio files in a
 * user-chosen folder, and queues matched files for upload. refresh fills in each recent call's log
 * id and duration through store.finishCall. matchRecordings considers only calls with a
 * non-negative logId and positive duration, so refresh normally runs first. matchRecordings
 * reports its outcome through options.scanStatus, not a return value.
 */
package top.tortevo.callwork.work

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import java.io.IOException
import top.tortevo.callwork.data.AppStore
import top.tortevo.callwork.data.Preferences
import top.tortevo.callwork.domain.Rules

class CallScanner(private val context: Context, private val store: AppStore, private val options: Preferences) {
    fun refresh(owner: String) {
        // Without call-log permission, nothing is touched and no error is raised.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) return
        // 604,800,000 ms is 7 × 24 × 3600 × 1000, one week.
        val recent = store.calls(owner).filter { System.currentTimeMillis() - it.started < 604_800_000L }.toMutableList()
        // Ids come from all of the owner's calls, not only recent ones, so entries claimed by
        // older calls stay excluded.
        val usedIds = store.calls(owner).map { it.logId }.toMutableSet()
        // Calls are processed from the end of the store's list, so those claim log entries first.
        recent.asReversed().forEach { item ->
            // Outgoing calls logged from 5 s before to 5 min after the recorded start
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE),
                "${CallLog.Calls.DATE} >= ? AND ${CallLog.Calls.DATE} <= ? AND ${CallLog.Calls.TYPE} = ?",
                arrayOf((item.started - 5_000).toString(), (item.started + 5 * 60_000).toString(), CallLog.Calls.OUTGOING_TYPE.toString()),
                "${CallLog.Calls.DATE} ASC",
            )?.use { c ->
                while (c.moveToNext()) {
                    // Skip entries owned by another call, but keep this call's own logId so
                    // repeated refreshes find it again.
                    if (c.getLong(0) in usedIds && c.getLong(0) != item.logId) continue
                    if (Rules.normalizePhone(c.getString(1) ?: "") == Rules.normalizePhone(item.phone)) {
                        // Column 3 is DURATION in the projection above; the first number match in
                        // ascending date order wins.
                        store.finishCall(item.id, c.getLong(0), c.getLong(3))
                        // Marks the entry as claimed for the calls processed after this one.
                        usedIds.add(c.getLong(0))
                        break
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    fun matchRecordings(owner: String) {
        if (!options.autoUpload) {
            options.scanStatus = "自动匹配已关闭，可手动导入录音"
            return
        }
        if (options.folder.isBlank()) {
            options.scanStatus = "未配置录音文件夹，请到“我的”选择"
            return
        }
        // error throws IllegalStateException, which callers see alongside the declared
        // IOException.
        val root = DocumentFile.fromTreeUri(context, Uri.parse(options.folder)) ?: error("录音目录无效，请重新选择")
        if (!root.canRead()) error("录音目录访问已失效，请在“我的”重新选择")
        val now = System.currentTimeMillis()
        // Files changed in the last 15 s are left for a later scan, e.g. one modified at now − 10
        // 000 ms.
        val files = collect(root, 0).filter { it.isFile && Rules.isAudio(it.name ?: "") && it.length() > 0 && (now - it.lastModified() > 15_000) }
        val existingRecords = store.uploads(owner)
        val matchedCalls = existingRecords.filter { it.callId.isNotBlank() }.map { it.callId }.toSet()
        val existingUris = existingRecords.map { it.uri }.toSet()
        // A call already linked to any upload record is not matched again.
        val pending = store.calls(owner).filter { it.logId >= 0 && it.duration > 0 && it.id !in matchedCalls && now - it.started < 604_800_000L }
        // One file may match several calls, and a file whose uri is already recorded is never
        // offered.
        val candidates = pending.associate { call ->
            call.id to files
                .filter { it.uri.toString() !in existingUris }
                .filter { Rules.matchesRecording(it.name ?: "", it.lastModified(), call.phone, call.started, call.duration) }
        }
        // The result is used as a map from call id to one chosen uri; calls left out count as
        // ambiguous below.
        val accepted = Rules.uniquePairs(candidates.mapValues { it.value.map { file -> file.uri.toString() } })
        var queued = 0
        accepted.forEach { (callId, uriValue) ->
            val file = candidates.getValue(callId).first { it.uri.toString() == uriValue }
            // Only a positive enqueue result counts toward the queued total.
            if (store.enqueue(owner, uriValue, file.name ?: "", callId) > 0) queued++
        }
        val ambiguous = candidates.count { it.value.isNotEmpty() && it.key !in accepted }
        val missing = candidates.count { it.value.isEmpty() }
        options.scanStatus = "已检查 ${root.name ?: ""} · ${files.size} 份音频" +
            (if (queued > 0) " · 新增 $queued 条待上传" else "") +
            (if (ambiguous > 0) " · $ambiguous 通存在多重匹配，请从通话记录手动关联" else "") +
            (if (missing > 0) " · $missing 通未找到录音，请检查系统录音或目录" else "") +
            (if (pending.isEmpty()) " · 暂无待关联通话" else "")
    }

    private fun collect(folder: DocumentFile, depth: Int): List<DocumentFile> {
        // The root is depth 0, so files in the root and up to two subfolder levels are collected;
        // folders at depth 3 yield nothing.
        if (depth > 2) return emptyList()
        return folder.listFiles().flatMap { if (it.isDirectory) collect(it, depth + 1) else listOf(it) }
    }
}
