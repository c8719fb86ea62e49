package top.tortevo.callwork

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not a test: the `start` script runs it to launch MainActivity under Robolectric, the app's host
 * here, and print what the screen shows. Standard input drives it, a command a line:
 * `tap TEXT`, `type HINT=VALUE`, `wait TEXT` (until the screen shows TEXT).
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val screen = Screen()
        println(screen.text)
        System.`in`.bufferedReader().forEachLine { line ->
            val (command, argument) = line.trim().split(" ", limit = 2).plus("").take(2)
            runCatching {
                when (command) {
                    "tap" -> screen.tap(argument)
                    "type" -> screen.type(argument.substringBefore("="), argument.substringAfter("="))
                    "wait" -> screen.waitFor(argument)
                    else -> screen.idle()
                }
            }.onFailure { println("! ${it.message}") }
            println("----\n${screen.text}")
        }
    }
}
