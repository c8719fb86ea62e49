package top.tortevo.callwork.data

import android.content.Context

/**
 * The site's session cookies, kept per account in the app's private preferences.
 */
class SessionVault(context: Context) {
    private val prefs = context.getSharedPreferences("sessions", Context.MODE_PRIVATE)
    fun save(owner: String, cookies: List<String>) { prefs.edit().putStringSet(owner, cookies.toSet()).apply() }
    fun load(owner: String): List<String> = prefs.getStringSet(owner, null)?.toList().orEmpty()
}
