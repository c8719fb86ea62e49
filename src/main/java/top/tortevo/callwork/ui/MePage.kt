/*
 * Builds page 4 from Preferences: the current account, the recording folder, two upload switches
 * and the statuses written by the scan and the sync.
 */
package top.tortevo.callwork.ui

import android.content.Intent
import android.net.Uri
import android.widget.Switch
import androidx.documentfile.provider.DocumentFile
import top.tortevo.callwork.BuildConfig

// Page 4: the account, the recording folder, the upload switches and the statuses.
internal fun MainActivity.mePage() {
    // Only shows the login view. The current owner stays set until another login succeeds.
    add(card(label("当前账号", 13f, AppUi.secondary), label(options.owner, 17f), button("登录其他账号") { loginVisible = true; render() }))
    // Shows the folder's display name, or the stored uri string when no name can be read.
    val folder = options.folder.takeIf { it.isNotBlank() }?.let { DocumentFile.fromTreeUri(this, Uri.parse(it))?.name ?: it }
    add(card(label("录音文件夹", 13f, AppUi.secondary), label(folder ?: "未选择"), button("选择文件夹") {
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), MainActivity.PICK_FOLDER)
    }))
    // Each switch writes its preference as soon as it is toggled, without a rebuild.
    add(card(
        switch("自动匹配文件夹中的通话录音", options.autoUpload) { options.autoUpload = it },
        switch("允许使用移动数据上传", options.mobileData) { options.mobileData = it },
    ))
    // Each status line is written by the call scan or SiteSync and is read again on each render.
    add(card(
        label(options.scanStatus, 13f, AppUi.secondary),
        label(options.callSyncStatus, 13f, AppUi.secondary),
        label(options.lastStatus, 13f, AppUi.secondary),
        label("版本 ${BuildConfig.VERSION_NAME}", 13f, AppUi.secondary),
    ))
}

private fun MainActivity.switch(text: String, checked: Boolean, change: (Boolean) -> Unit) = Switch(this).apply {
    this.text = text
    isChecked = checked
    setOnCheckedChangeListener { _, value -> change(value) }
}
