/*
 * Runs one full sync as bob against the shared site, with a finished call and a recording file in
 * the documents folder, plus a queued text file that the site turns away. It checks that the
 * recording is stored byte for byte under its upload number, that the text file ends up failed and
 * that the call reaches the site. It also checks that a retry requeues the failed file and that a
 * second sync sends nothing.
 */
package top.tortevo.callwork

import android.net.Uri
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @Test
    fun syncMatchesAndUploadsRecordingsAndSyncsCalls() {
        // Registers the provider under its authority; otherwise the tree URI the app is given
        // would reach no provider.
        Robolectric.setupContentProvider(DocumentsProvider::class.java, DocumentsProvider.AUTHORITY)
        val site = Website.site
        val screen = Screen().login("bob").waitFor("首页")
        val activity = screen.activity
        // A connected call the call log has paired, and its recording in the chosen folder.
        val callId = activity.store.createCall("bob", "13812345678")
        activity.store.finishCall(callId, 7, 60)
        val audio = ByteArray(2000) { it.toByte() }
        File(DocumentsProvider.root, "通话 138 1234 5678.m4a").apply { writeBytes(audio); setLastModified(System.currentTimeMillis() - 60_000) }
        activity.options.autoUpload = true
        activity.options.folder = DocumentsProvider.tree.toString()
        // Robolectric's network is mobile data, which waits for this switch.
        activity.options.mobileData = true
        // A queued file the site refuses: it is not audio.
        val memo = File(activity.filesDir, "memo.txt").apply { writeText("memo") }
        activity.store.enqueue("bob", Uri.fromFile(memo).toString(), "memo.txt")

        screen.tap("上传").tap("同步").waitFor("上传 1 条录音 · 1 通电话统计")
        val uploads = activity.store.uploads("bob")
        val recording = uploads.single { it.callId == callId }
        assertEquals("uploaded", recording.state)
        assertTrue(recording.remote, recording.remote.matches(Regex("/recordings/[0-9]+/")))
        // A remote path such as /recordings/7/ filters to 7, the site's upload number, which names
        // its stored file 7.m4a.
        assertArrayEquals(audio, Files.readAllBytes(site.stored(recording.remote.filter { it.isDigit() }.toInt())))
        // The site redirects an upload with a non-audio extension back to /upload/ rather than to
        // a recording page.
        assertEquals("failed", uploads.single { it.name == "memo.txt" }.state)
        assertTrue(screen.text, "上传失败" in screen.text && "https://callwork.example${recording.remote}" in screen.text)
        assertEquals(setOf(callId), site.calls["bob"]!!.keys)

        screen.tap("重新上传")
        assertEquals("queued", activity.store.uploads("bob").single { it.name == "memo.txt" }.state)
        // The synced call is not sent again.
        site.calls["bob"]!!.clear()
        screen.tap("同步").waitFor("上传 0 条录音 · 0 通电话统计")
        // Stays empty because the site's sync would have put back any call that was resent.
        assertTrue(site.calls["bob"]!!.isEmpty())
    }
}
