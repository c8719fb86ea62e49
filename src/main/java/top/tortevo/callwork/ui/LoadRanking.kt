/*
 * Loads ranking data off the main thread and applies the result or error only if the owner and
 * rankKey() still match the request.
 */
package top.tortevo.callwork.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadRanking(
    activity: MainActivity,
    owner: String,
    key: String,
    period: String,
    metric: String
): Unit = activity.run {
    try {
        val data = withContext(Dispatchers.IO) { loadRankingData(activity, owner, period, metric) }
        // Apply the result only if the account and ranking selection are still the same
        if (owner == options.owner && key == rankKey()) {
            rankData = data
            rankError = ""
            rankLoadedKey = key
        }
    } catch (error: Exception) {
        if (owner == options.owner && key == rankKey()) {
            rankError = error.message ?: "加载未完成，请重试"
            rankLoadedKey = key
        }
    } finally {
        // Clears the marker only if no newer request has taken it over, then redraws only when the
        // ranking page is visible.
        if (rankLoadingKey == key) rankLoadingKey = ""
        if (page == 3 && !loginVisible) render()
    }
}
