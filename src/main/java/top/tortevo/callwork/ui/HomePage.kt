package top.tortevo.callwork.ui

import android.widget.LinearLayout
import java.time.LocalDate
import top.tortevo.callwork.domain.CallStatistics

internal val periods = listOf("today" to "今天", "yesterday" to "昨天", "7" to "近7天", "30" to "近30天")

// Page 0: the figures of the calls that the call log confirmed, for a period, and the 7-day trend.
internal fun MainActivity.homePage() {
    add(choice(periods, homePeriod) { homePeriod = it; render() })
    val confirmed = store.calls(options.owner).filter { it.logId >= 0 }
    val stats = CallStatistics.fromDurations(confirmed.filter { CallStatistics.contains(it.started, homePeriod) }.map { it.duration })
    add(card(
        label("拨打次数：${stats.attempts}"),
        label("接通次数：${stats.connected}"),
        label("接通率：${stats.connectionRate}"),
        label("通话总时长：${CallStatistics.durationLabel(stats.totalSeconds)}"),
        label("平均时长：${stats.averageSeconds} 秒"),
        label("有效通话（${CallStatistics.EFFECTIVE_SECONDS} 秒及以上）：${stats.effective} 次，${CallStatistics.durationLabel(stats.effectiveSeconds)}"),
    ))
    val today = LocalDate.now(CallStatistics.SITE_ZONE)
    val days = (6L downTo 0L).map { today.minusDays(it) }
    // A one-day "today" window ending on each day counts that day's calls.
    val counts = days.map { day -> confirmed.count { CallStatistics.contains(it.started, "today", day) } }
    add(card(label("近7天拨打", 17f), CallTrend(this, counts, days.map { "${it.monthValue}/${it.dayOfMonth}" }).apply {
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(160))
    }))
}
