/*
 * Builds page 3: period and metric choices and the team ranking for them. A fetch starts only when
 * the key for the current account, period and metric has neither loaded nor started loading. The
 * rows come from rankData once rankLoadedKey matches the key.
 */
package top.tortevo.callwork.ui

import kotlinx.coroutines.launch
import top.tortevo.callwork.domain.CallStatistics

internal val metrics = listOf("attempts" to "拨打", "connected" to "接通", "effective" to "有效", "duration" to "时长")

// Page 3: the team ranking from the website for the chosen period and metric.
internal fun MainActivity.rankingPage() {
    add(choice(periods, rankPeriod) { rankPeriod = it; render() })
    add(choice(metrics, rankMetric) { rankMetric = it; render() })
    val key = rankKey()
    if (rankLoadedKey != key && rankLoadingKey != key) {
        rankLoadingKey = key
        scope.launch { loadRanking(this@rankingPage, options.owner, key, rankPeriod, rankMetric) }
    }
    val rows = rankData?.optJSONArray("rows")
    when {
        // While the loaded key differs from the current key, rows from an earlier choice are never
        // shown.
        rankLoadedKey != key -> add(label("正在加载排行…", 14f, AppUi.secondary))
        rankError.isNotEmpty() -> {
            add(label(rankError, 14f, AppUi.warning))
            add(button("重新加载") { rankLoadedKey = ""; render() })
        }
        rows == null || rows.length() == 0 -> add(label("暂无排行数据", 14f, AppUi.secondary))
        else -> for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            // The owner's row is found by name and highlighted. Rank numbers follow the order of
            // the site's rows.
            val mine = row.optString("name") == options.owner
            // Duration values are shown as a time label; every other metric is shown as a whole
            // number.
            val value = if (rankMetric == "duration") CallStatistics.durationLabel(row.optLong("value")) else row.optLong("value").toString()
            add(card(label("${i + 1}. ${row.optString("name")}${if (mine) "（我）" else ""}  $value", 16f, if (mine) AppUi.primary else AppUi.text)).apply {
                if (mine) background = AppUi.panel(context, AppUi.selected, stroke = true)
            })
        }
    }
}
