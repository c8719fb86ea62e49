/*
 * Checks the ranking screen against the shared test website. Another account syncs a 300-second
 * call directly, and the signed-in user syncs a 200-second call through the app. The duration
 * ranking must list them in that order. Clearing the saved session then makes the next ranking
 * show the log-in prompt.
 */
package top.tortevo.callwork

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.tortevo.callwork.data.CallItem
import top.tortevo.callwork.data.SessionVault
import top.tortevo.callwork.data.SiteClient

@RunWith(RobolectricTestRunner::class)
class RankingTest {
    @Test
    fun showsTheTeamInOrderAndAskToLogInWhenTheSessionIsGone() {
        // Reading the lazy property starts the site.
        Website.site
        SiteClient().apply { login("dave", "dave-pw") }.syncCalls(listOf(CallItem("d1", "dave", "13900000000", System.currentTimeMillis(), 1, 300)))
        val screen = Screen().login("carol").waitFor("首页")
        val store = screen.activity.store
        store.finishCall(store.createCall("carol", "13812345678"), 1, 200)
        screen.tap("上传").tap("同步").waitFor("1 通电话统计")

        screen.tap("排行").tap("时长").waitFor("1. dave  00:05:00")
        assertTrue(screen.text, "2. carol（我）  00:03:20" in screen.text)

        SessionVault(screen.activity).save("carol", emptyList())
        screen.tap("近7天").waitFor("登录已失效，请重新登录网站账号")
    }
}
