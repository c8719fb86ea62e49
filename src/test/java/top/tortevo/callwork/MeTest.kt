/*
 * Robolectric tests of page 4. They check that the folder chosen in the picker is stored and its
 * name shown, and that both switches save to Preferences. They also check that logging in as
 * another account leaves auto upload off.
 */
package top.tortevo.callwork

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.tortevo.callwork.data.Preferences

@RunWith(RobolectricTestRunner::class)
class MeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun choosesAFolderAndKeepsTheSwitches() {
        Robolectric.setupContentProvider(DocumentsProvider::class.java, DocumentsProvider.AUTHORITY)
        Preferences(app).owner = "alice"
        val screen = Screen().tap("我的").tap("选择文件夹")
        val request = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(DocumentsProvider.tree))
        screen.idle()
        // The picked tree uri is stored as a string in Preferences.
        assertEquals(DocumentsProvider.tree.toString(), Preferences(app).folder)
        assertTrue(screen.text, DocumentsProvider.root.name in screen.text && "版本 0.4.0" in screen.text)

        screen.tap("自动匹配文件夹中的通话录音").tap("允许使用移动数据上传")
        // One tap on each switch must turn it on, so both start off.
        assertTrue(Preferences(app).autoUpload && Preferences(app).mobileData)
    }

    @Test
    fun loggingInAsAnotherAccountTurnsAutoUploadOff() {
        Website.site
        val screen = Screen().login("alice").waitFor("首页").tap("我的").tap("自动匹配文件夹中的通话录音")
        assertTrue(Preferences(app).autoUpload)
        // Switching accounts goes through the login view opened from page 4.
        screen.tap("登录其他账号").login("dave").waitFor("首页")
        assertEquals("dave", Preferences(app).owner)
        // Auto upload turned on for "alice" must read as off once "dave" is logged in.
        assertFalse(Preferences(app).autoUpload)
    }
}
