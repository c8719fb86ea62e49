/*
 * Fetches ranking JSON for a period and metric with the owner's stored session, holding
 * SyncLock.mutex so it never overlaps other holders of that lock.
 */
package top.tortevo.callwork.ui

import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import top.tortevo.callwork.data.SessionVault
import top.tortevo.callwork.data.SiteClient
import top.tortevo.callwork.work.SyncLock

suspend fun loadRankingData(activity: MainActivity, owner: String, period: String, metric: String): JSONObject = SyncLock.mutex.withLock {
    SiteClient(SessionVault(activity).load(owner)).fetchRanking(period, metric)
}
