/*
 * Turns a list of call durations in seconds into counts and totals, and derives a connection rate
 * and an average from them. It also tests whether a timestamp falls in a day window in a fixed
 * zone, and formats seconds as a clock label. fromDurations builds the summary; contains and
 * durationLabel are standalone helpers.
 */
package top.tortevo.callwork.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.math.roundToLong

data class CallStatistics(
    val attempts: Int,
    val connected: Int,
    val totalSeconds: Long,
    val effective: Int,
    val effectiveSeconds: Long
) {
    /**
     * Share of attempts with a positive duration, to one decimal: 3 connected of 8 attempts gives
     * 37.5%.
     */
    val connectionRate: String
        get() = if (attempts == 0) "—" else "%.1f%%".format(Locale.CHINA, connected * 100.0 / attempts)
    /**
     * Averages over all attempts, including zero-length ones: 100 seconds over 3 attempts gives
     * 33.
     */
    val averageSeconds: Long
        get() = if (attempts == 0) 0 else (totalSeconds.toDouble() / attempts).roundToLong()

    companion object {
        const val EFFECTIVE_SECONDS = 45L
        val SITE_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

        // A duration of exactly 45 counts as both connected and effective. Zero or negative
        // durations count only toward attempts and the total.
        fun fromDurations(durations: List<Long>): CallStatistics {
            val connected = durations.filter { it > 0 }
            val effective = durations.filter { it >= EFFECTIVE_SECONDS }
            return CallStatistics(durations.size, connected.size, durations.sum(), effective.size, effective.sum())
        }

        // period: "yesterday", "7" / "30" (days ending today), anything else means today only
        fun contains(timestamp: Long, period: String, today: LocalDate = LocalDate.now(SITE_ZONE)): Boolean {
            val date = Instant.ofEpochMilli(timestamp).atZone(SITE_ZONE).toLocalDate()
            val start = when (period) {
                "yesterday" -> today.minusDays(1)
                "7" -> today.minusDays(6)
                "30" -> today.minusDays(29)
                else -> today
            }
            // Only the yesterday window ends before today. The 7 window covers today and the six
            // days before it.
            val end = if (period == "yesterday") today.minusDays(1) else today
            return !date.isBefore(start) && !date.isAfter(end)
        }

        // Hours do not wrap at 24: 90061 seconds gives 25:01:01.
        fun durationLabel(seconds: Long): String = "%02d:%02d:%02d".format(
            Locale.CHINA,
            seconds / 3600,
            seconds % 3600 / 60,
            seconds % 60
        )
    }
}
