/*
 * Inserts four call rows straight into the store's calls table, then checks the home page figures
 * for today and for the last 7 days. Only the three rows with a log id count. Today gives 2
 * attempts, 1 connected, 90 s in total and an average of 45 s. Over 7 days the 30 s call from
 * three days ago adds one attempt and one connection, giving 120 s and an average of 40 s, but it
 * stays below the effective-call threshold, so the effective figures do not change.
 */
package top.tortevo.callwork

import android.content.ContentValues
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.tortevo.callwork.data.AppStore
import top.tortevo.callwork.data.Preferences
import top.tortevo.callwork.domain.CallStatistics
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun showsTheFiguresOfConfirmedCallsInThePeriod() {
        val app = RuntimeEnvironment.getApplication()
        Preferences(app).owner = "alice"
        val now = System.currentTimeMillis()
        // The store is closed before the activity opens its own.
        AppStore(app).use { store ->
            // (started, log id, duration): -1 is a call the call log has not confirmed.
            listOf(Triple(now, 1L, 90L), Triple(now, 2L, 0L), Triple(now, -1L, 200L), Triple(now - 3 * 86_400_000L, 3L, 30L)).forEachIndexed { i, (started, logId, duration) ->
                store.writableDatabase.insert("calls", null, ContentValues().apply {
                    put("id", "c$i"); put("owner", "alice"); put("phone", "1380000000$i"); put("started", started); put("log_id", logId); put("duration", duration); put("synced_duration", duration)
                })
            }
        }
        val screen = Screen()
        listOf("拨打次数：2", "接通次数：1", "接通率：50.0%", "通话总时长：00:01:30", "平均时长：45 秒", "：1 次，00:01:30")
            .forEach { assertTrue(screen.text, it in screen.text) }
        val today = LocalDate.now(CallStatistics.SITE_ZONE)
        // The trend bar for today must count the two confirmed calls.
        assertTrue(screen.text, "${today.monthValue}/${today.dayOfMonth} 2次" in screen.text)
        screen.tap("近7天")
        listOf("拨打次数：3", "接通次数：2", "接通率：66.7%", "通话总时长：00:02:00", "平均时长：40 秒", "：1 次，00:01:30")
            .forEach { assertTrue(screen.text, it in screen.text) }
    }
}
