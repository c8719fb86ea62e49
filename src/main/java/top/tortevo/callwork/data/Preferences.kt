/*
 * Exposes a private SharedPreferences file named options as typed properties. Setters use apply,
 * so later reads see the value at once while the disk write happens in the background. scanStatus
 * and callSyncStatus put the current owner into their keys, so setting owner switches both to that
 * owner's stored values, or their defaults.
 */
package top.tortevo.callwork.data

import android.content.Context
import android.content.SharedPreferences

class Preferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("options", Context.MODE_PRIVATE)
    var owner: String
        get() = prefs.getString("owner", "").orEmpty()
        set(value) { prefs.edit().putString("owner", value).apply() }
    var autoUpload: Boolean
        get() = prefs.getBoolean("autoUpload", false)
        set(value) { prefs.edit().putBoolean("autoUpload", value).apply() }
    var mobileData: Boolean
        get() = prefs.getBoolean("mobileData", false)
        set(value) { prefs.edit().putBoolean("mobileData", value).apply() }
    var folder: String
        get() = prefs.getString("folder", "").orEmpty()
        set(value) { prefs.edit().putString("folder", value).apply() }
    // Kept per owner
    var scanStatus: String
        get() = prefs.getString("scanStatus:$owner", "尚未检查录音目录") ?: ""
        set(value) { prefs.edit().putString("scanStatus:$owner", value).apply() }
    /**
     * Unlike scanStatus and callSyncStatus, this key has no owner part, so all owners share one
     * value.
     */
    var lastStatus: String
        get() = prefs.getString("lastStatus", "尚未检查") ?: ""
        set(value) { prefs.edit().putString("lastStatus", value).apply() }
    // Kept per owner
    var callSyncStatus: String
        get() = prefs.getString("callSyncStatus:$owner", "尚未同步电话统计") ?: ""
        set(value) { prefs.edit().putString("callSyncStatus:$owner", value).apply() }
}
