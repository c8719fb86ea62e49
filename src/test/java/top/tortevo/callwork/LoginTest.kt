package top.tortevo.callwork

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun emptyFieldIsRefused() {
        val screen = Screen().type("账号", "alice").tap("登录")
        assertTrue(screen.text, "请输入账号和密码" in screen.text)
        assertTrue(screen.activity.loginVisible)
    }
}
