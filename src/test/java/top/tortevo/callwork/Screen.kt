/*
 * Drives one MainActivity through its view tree, finding views by visible text, hint or content
 * description and running the main looper after each tap. waitFor also sleeps, so that background
 * threads can post their results. Website starts a single site for the whole test JVM on first
 * use, with passwords of the form name-pw, which login assumes by default.
 */
package top.tortevo.callwork

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.nio.file.Files
import java.nio.file.Path
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import site.Site
import top.tortevo.callwork.ui.MainActivity

// Drives MainActivity as a person would: by what the screen shows.
class Screen(val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()) {
    private fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    val text: String get() = views().filter { it.isShown && (it is TextView || it.contentDescription != null) }.joinToString("\n") {
        // An empty field shows as its hint in brackets, for example [账号], so waitFor and tap
        // targets can match it.
        if (it is EditText && it.text.isEmpty()) "[${it.hint}]" else if (it is TextView) it.text else it.contentDescription
    }

    fun tap(text: String) = apply {
        // Takes the last match and climbs from it to the nearest clickable ancestor, so a label
        // inside a clickable row taps the row.
        views().last { (it is TextView && it.text.toString() == text) || it.contentDescription == text }
            .let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.isClickable } }.performClick()
        idle()
    }

    fun type(hint: String, value: String) = apply { views().filterIsInstance<EditText>().first { it.hint == hint }.setText(value) }

    fun login(name: String, password: String = "$name-pw") = type("账号", name).type("密码", password).tap("登录")

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Lets work on other threads finish and post back to the main thread.
    fun waitFor(what: String) = apply {
        // Fails after 20 seconds and prints the screen text.
        val end = System.currentTimeMillis() + 20_000
        while (what !in text) {
            check(System.currentTimeMillis() < end) { "never showed \"$what\":\n$text" }
            Thread.sleep(20)
            idle()
        }
    }
}

// One stand-in website for the test JVM, on callwork.example (port 443), with these accounts.
object Website {
    val folder: Path = Files.createTempDirectory("site")
    val site by lazy { Site(443, Path.of("target/site.p12"), folder, listOf("alice", "bob", "carol", "dave").associateWith { "$it-pw" }) }
}
