/*
 * Robolectric tests of the login view. They check that an empty password is refused locally, that
 * a wrong password leaves no owner set, and that a correct login stores the owner and a session
 * cookie.
 */
package top.tortevo.callwork

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.tortevo.callwork.data.SessionVault

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun emptyFieldIsRefused() {
        val screen = Screen().type("账号", "alice").tap("登录")
        assertTrue(screen.text, "请输入账号和密码" in screen.text)
        assertTrue(screen.activity.loginVisible)
    }

    @Test
    fun logsInWithTheRightPasswordOnly() {
        // Website.site is touched before the screen tries to log in.
        Website.site
        val screen = Screen().login("alice", "wrong").waitFor("请输入正确的用户名和密码")
        assertEquals("", screen.activity.options.owner)
        assertTrue(screen.activity.loginVisible)

        screen.login("alice").waitFor("首页")
        assertEquals("alice", screen.activity.options.owner)
        assertFalse(screen.activity.loginVisible)
        // The session cookie must be saved per account in SessionVault.
        assertTrue(SessionVault(screen.activity).load("alice").any { it.startsWith("sessionid=") })
    }
}
