/*
 * One calls row as AppStore.calls reads it, without synced_duration.
 */
package top.tortevo.callwork.data

data class CallItem(val id: String, val owner: String, val phone: String, val started: Long, val logId: Long, val duration: Long)
