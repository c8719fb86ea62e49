/*
 * Builds page 1: a dial card and a searchable list of the owner's calls. Dialling first records
 * the call in the store, then opens the dialer, then rebuilds the page. The list is read from the
 * store once per build, and each search keystroke refilters that same list in place without a
 * rebuild. Each row shows the call's state, worked out from its log id and duration, and the
 * upload state of its recording.
 */
package top.tortevo.callwork.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import top.tortevo.callwork.R
import top.tortevo.callwork.data.CallItem
import top.tortevo.callwork.domain.Rules

/**
 * Keys are the upload states kept in the store; the calls page and the uploads page both look up
 * their labels here.
 */
internal val uploadStates = mapOf("queued" to "待上传", "uploading" to "上传中", "uploaded" to "已上传", "failed" to "上传失败", "unknown" to "待核对")

/**
 * Uses the device's default time zone and minute precision. The same text is shown on each row and
 * searched, so typing part of it, such as "10:3", finds calls by time.
 */
internal fun timeLabel(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(millis))

// Page 1: dial, and the owner's calls as the call log has confirmed them.
internal fun MainActivity.callsPage() {
    val owner = options.owner
    val phone = field("电话号码", InputType.TYPE_CLASS_PHONE)
    add(card(label("拨号", 17f), phone, button("拨打") {
        val number = phone.text.toString().trim()
        // An invalid number shows a message, and no call is stored or dialled.
        if (!Rules.validPhone(number)) return@button say("号码格式不正确，请检查后重试")
        // The call is stored before the dialer opens. ACTION_DIAL only shows the number in the
        // dialer, so the call log is paired with the call later.
        store.createCall(owner, number)
        startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)))
        render()
    }))
    val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val uploads = store.uploads(owner)
    val calls = store.calls(owner)
    fun fill() {
        list.removeAllViews()
        calls.filter { Rules.matchesSearch(callQuery, it.phone, timeLabel(it.started)) }.forEach { call ->
            val state = when {
                // A negative log id means the call log has not paired this call yet. A paired call
                // with duration 0 counts as not connected, and 75 seconds shows as "通话 01:15".
                call.logId < 0 -> "等待通话记录"
                call.duration == 0L -> "未接通"
                else -> "通话 " + Rules.lengthLabel(call.duration)
            }
            // Only the first upload linked to this call id is shown. With no upload the suffix is
            // empty.
            val recording = uploads.firstOrNull { it.callId == call.id }?.let { " · 录音" + uploadStates[it.state] }.orEmpty()
            list.addView(card(label(call.phone, 16f), label("${timeLabel(call.started)} · $state$recording", 13f, AppUi.secondary),
                LinearLayout(this).apply {
                    addView(button("导入录音") { pickRecording(call) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    addView(button("删除") { confirmDelete(call) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
                }))
        }
    }
    // The search text is restored from callQuery, so it survives each rebuild. The listener is
    // added after setText, so restoring the text does not fire it.
    add(field("搜索号码或时间").apply {
        setText(callQuery)
        onText { callQuery = it; fill() }
    })
    add(list)
    fill()
}

private fun MainActivity.confirmDelete(call: CallItem) {
    AlertDialog.Builder(this, R.style.AppDialogTheme)
        .setMessage("删除 ${call.phone} 的这条通话？")
        .setPositiveButton("删除") { _, _ -> store.removeCall(call.id); render() }
        .setNegativeButton("取消", null)
        .show()
}

private fun MainActivity.pickRecording(call: CallItem) {
    // The result arrives later in onActivityResult, which reads this id to know which call the
    // picked file belongs to.
    importCallId = call.id
    startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), MainActivity.PICK_AUDIO)
}
