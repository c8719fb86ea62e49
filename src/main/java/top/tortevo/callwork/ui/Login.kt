/*
 * Logs in under SyncLock.mutex, saves the returned cookies under that name, then makes that name
 * the activity's owner.
 */
package top.tortevo.callwork.ui

import kotlinx.coroutines.sync.withLock
import top.tortevo.callwork.data.SessionVault
import top.tortevo.callwork.data.SiteClient
import top.tortevo.callwork.work.SyncLock

suspend fun login(name: String, secret: String, activity: MainActivity) = SyncLock.mutex.withLock {
    val cookies = SiteClient().login(name, secret)
    SessionVault(activity).save(name, cookies)
    // Must run before owner is reassigned, or the comparison could never differ.
    if (activity.options.owner != name) activity.options.autoUpload = false
    activity.options.owner = name
}
