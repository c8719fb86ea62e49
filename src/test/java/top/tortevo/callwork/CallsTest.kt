/*
 * Robolectric tests of page 1 that drive MainActivity through the Screen helper by visible text
 * and field hints. callsPage() grants the call log permission and sets the owner before the
 * activity starts, so the page opens straight on "alice" without the login view. The tests cover
 * dialling, pairing with the call log, search with delete, and importing a recording.
 */
package top.tortevo.callwork

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.provider.CallLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import top.tortevo.callwork.data.Preferences
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun callsPage(): Screen {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        Preferences(app).owner = "alice"
        return Screen().tap("通话")
    }
    private fun Screen.dial(number: String) = type("电话号码", number).tap("拨打")

    @Test
    fun dialsAValidNumberOnly() {
        val screen = callsPage().dial("12a")
        assertTrue(screen.text, "号码格式不正确" in screen.text)
        // An invalid number must not start any activity.
        assertNull(shadowOf(screen.activity).nextStartedActivity)

        screen.dial("13812345678")
        val dial = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:13812345678", dial.dataString)
        // A new call shows as waiting until the call log pairs it.
        assertTrue(screen.text, "13812345678" in screen.text && "等待通话记录" in screen.text)
    }

    @Test
    fun refreshPairsADialedCallWithTheCallLog() {
        // Registered under the call log authority, so the app's call log queries read the entries
        // this test inserts.
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        val screen = callsPage().dial("13812345678")
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            // The logged number has a country code and spaces, yet it must still pair with the
            // dialled 13812345678.
            put(CallLog.Calls.NUMBER, "+86 138 1234 5678"); put(CallLog.Calls.DATE, System.currentTimeMillis())
            put(CallLog.Calls.DURATION, 75); put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE)
        })
        // Tapping the tab again calls open(1), which starts another refresh. 75 seconds must show
        // as 01:15.
        screen.tap("通话").waitFor("通话 01:15")
    }

    @Test
    fun searchesAndDeletesCalls() {
        // "1390" matches only the second number, so only its row, and its delete button, stays on
        // screen.
        val screen = callsPage().dial("13812345678").dial("13900001111").type("搜索号码或时间", "1390")
        assertTrue("13900001111" in screen.text)
        assertFalse("13812345678" in screen.text)

        screen.tap("删除")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        screen.idle()
        assertFalse("13900001111" in screen.text)
        // Deleting changes the store itself, not just the visible list.
        assertEquals(listOf("13812345678"), screen.activity.store.calls("alice").map { it.phone })
    }

    @Test
    fun importsAnAudioFileAndRefusesOthers() {
        Robolectric.setupContentProvider(DocumentsProvider::class.java, DocumentsProvider.AUTHORITY)
        File(DocumentsProvider.root, "call.m4a").writeBytes(ByteArray(300) { 1 })
        File(DocumentsProvider.root, "notes.txt").writeText("not audio")
        val screen = callsPage().dial("13812345678")
        fun pick(name: String) {
            screen.tap("导入录音")
            val request = shadowOf(screen.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(DocumentsProvider.uri(name)))
        }
        pick("notes.txt")
        // The text file must be refused with the site's audio message.
        screen.waitFor("请选择网站支持的音频文件")
        pick("call.m4a")
        screen.waitFor("录音已加入上传队列")
        assertTrue(screen.text, "录音待上传" in screen.text)
        val upload = screen.activity.store.uploads("alice").single()
        assertEquals("call.m4a", upload.name)
        // The queued uri must point to a local file with the same 300 bytes.
        assertEquals(300, File(android.net.Uri.parse(upload.uri).path!!).length())
    }
}
