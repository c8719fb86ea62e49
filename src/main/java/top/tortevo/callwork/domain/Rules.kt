/*
 * Holds shared rules for phone numbers, search, audio file names, login pages, upload redirects
 * and matching files to calls. The functions keep no state and can be called in any order. Search
 * and recording matching both run input through normalizePhone, so numbers are compared as bare
 * digits.
 */
package top.tortevo.callwork.domain

import java.io.IOException
import java.net.URI
import org.jsoup.Jsoup

object Rules {
    val audioExtensions = setOf("mp3", "m4a", "wav", "aac", "amr", "flac", "ogg", "wma", "mp4")
    const val SITE = "https://callwork.example"
    const val MAX_BYTES = 5L * 1024L * 1024L

    // Keeps digits only and strips the China country code
    fun normalizePhone(value: String): String {
        var value = value.filter { it.isDigit() }.removePrefix("0086")
        // Only a 13-digit value loses a leading 86, so "8613812345678" becomes "13812345678" while
        // a 12-digit value starting with 86 is kept.
        if (value.length == 13 && value.startsWith("86")) value = value.drop(2)
        return value
    }

    /**
     * Keeps only keys with exactly one candidate that no other key lists, so {a:[x], b:[x,y],
     * c:[z]} gives {c:z}.
     */
    fun uniquePairs(candidates: Map<String, List<String>>): Map<String, String> {
        val uses = candidates.values.flatten().groupingBy { it }.eachCount()
        return candidates.filterValues { it.size == 1 && uses[it.single()] == 1 }.mapValues { it.value.single() }
    }

    // Plain text match, or a digit match when the query looks like a phone number
    fun matchesSearch(query: String, vararg values: String): Boolean {
        val query = query.trim()
        if (query.isEmpty()) return true
        val phone = normalizePhone(query)
        // Digit matching applies only when the query holds just digits and "+ -()"; phone-like
        // values are normalized whole, other values are checked per digit run.
        return values.any { value ->
            value.contains(query, ignoreCase = true) ||
                (phone.isNotEmpty() && query.all { it.isDigit() || it in "+ -()" } && (if (value.all { it.isDigit() || it in "+ -()" }) normalizePhone(value).contains(phone) else Regex("[0-9]+").findAll(value).any { it.value.contains(phone) }))
        }
    }

    fun validPhone(value: String) =
        value.matches(Regex("\\+?[0-9][0-9 -]{2,22}")) && value.count { it.isDigit() } in 3..20

    fun isAudio(name: String) = name.substringAfterLast('.', "").lowercase() in audioExtensions

    fun csrf(html: String): String =
        Jsoup.parse(html).selectFirst("input[name=csrfmiddlewaretoken]")?.attr("value")
            ?.takeIf { it.isNotBlank() } ?: error("网站未返回登录校验信息，请稍后重试")

    fun uploadedPath(location: String?): String? {
        // Relative locations resolve against the upload URL, and unparsable ones return null.
        val uri = location?.let { runCatching { URI("$SITE/upload/").resolve(it) }.getOrNull() } ?: return null
        return uri.path.takeIf {
            uri.scheme == "https" && uri.host == "callwork.example" && uri.port in listOf(-1, 443) &&
                uri.rawUserInfo == null && it.matches(Regex("/recordings/[0-9]+/")) &&
                uri.query == null && uri.fragment == null
        }
    }

    // File name must contain the number and the file time must fall near the call
    @Throws(IOException::class)
    fun matchesRecording(name: String, modified: Long, phone: String, start: Long, duration: Long): Boolean {
        val number = normalizePhone(phone)
        if (number.length < 7 || modified <= 0) return false
        // Each digit may be followed by a space or dash, with an optional 86 prefix; the
        // lookarounds stop a match inside a longer number.
        val pattern = "(?<![0-9])(?:[+]?86[ -]?)?" + number.toCharArray().joinToString("[ -]?") + "(?![0-9])"
        // Times are in milliseconds and duration in seconds: the file time must fall between 2
        // minutes before start and 10 minutes after the call ends.
        return name.contains(Regex(pattern)) && modified <= start + duration * 1000 + 600_000 &&
            modified >= start - 120_000
    }

    /**
     * 125 gives "02:05", and minutes are not capped at 59.
     */
    fun lengthLabel(seconds: Long) =
        String.format("%02d:%02d", seconds / 60, seconds % 60)
}
