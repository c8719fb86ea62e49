/*
 * Talks to the site over HTTP, keeping cookies in an in-memory list that is seeded from saved
 * strings and handed back through save whenever a response sets cookies. Redirects are not
 * followed, so callers see 3xx codes and Location headers directly. On the authenticated
 * endpoints, a redirect, 401 or 403 becomes AuthenticationRequired. login reads a token from the
 * login page, posts the form, and then calls uploadToken to check the session. A caller must get a
 * token from uploadToken and pass it to upload, which turns any unclear outcome into
 * UnknownUpload.
 */
package top.tortevo.callwork.data

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

import top.tortevo.callwork.domain.Rules

class SiteClient(
    initial: List<String> = emptyList(),
    private val save: (List<String>) -> Unit = {},
    private val baseUrl: String = "https://callwork.example",
) {
    private val origin = baseUrl.toHttpUrl()
    // Cookie.parse returns null for strings it cannot read, so mapNotNull silently drops them;
    // every cookie is parsed against the base origin.
    private val jar = initial.mapNotNull { Cookie.parse(origin, it) }.toMutableList()
    // Retries are disabled so that a POST, above all an upload, is never resent automatically.
    private val client = OkHttpClient.Builder()
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
        .connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).callTimeout(100, TimeUnit.SECONDS)
        .cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                // A new cookie replaces any stored one with the same name and path, so a refreshed
                // sessionid supersedes the old one. The whole jar is then saved in the same string
                // form that initial accepts.
                cookies.forEach { cookie -> jar.removeAll { it.name == cookie.name && it.path == cookie.path }; jar.add(cookie) }
                save(jar.map { it.toString() })
            }
            // Expired cookies are only skipped when loading; they stay in the jar and are still
            // saved.
            override fun loadForRequest(url: HttpUrl) = jar.filter { it.matches(url) && it.expiresAt > System.currentTimeMillis() }
        }).build()

    fun login(username: String, password: String): List<String> {
        val token = client.newCall(request("/login/").build()).execute().use { if (!it.isSuccessful) throw IOException("网站暂时不可用（${it.code}）"); Rules.csrf(it.body?.string().orEmpty()) }
        val form = FormBody.Builder().add("username", username).add("password", password).add("csrfmiddlewaretoken", token).add("next", "/upload/").build()
        // Success needs both a 302/303 and a sessionid cookie, which the jar has already stored
        // from this response. Otherwise the page's .errorlist text, capped at 200 characters,
        // becomes the error.
        client.newCall(request("/login/").post(form).build()).execute().use { r ->
            if (r.code !in listOf(302, 303) || jar.none { it.name == "sessionid" }) {
                val msg = Jsoup.parse(r.body?.string().orEmpty()).select(".errorlist").text().ifBlank { "登录未成功，请检查账号、密码及账号是否已启用" }
                throw IOException(msg.take(200))
            }
        }
        // The token is discarded; this call only proves that the new session reaches the upload
        // page.
        uploadToken(); return jar.map { it.toString() }
    }

    fun uploadToken(): String = client.newCall(request("/upload/").build()).execute().use { r ->
        if (r.code in listOf(301, 302, 303, 401, 403)) throw AuthenticationRequired()
        if (!r.isSuccessful) throw IOException("网站连接失败（${r.code}）")
        // A missing audio input means the page layout no longer matches what upload posts.
        val body = r.body?.string().orEmpty(); if (Jsoup.parse(body).selectFirst("input[name=audio]") == null) throw IOException("网站上传页面已变化，暂时无法自动上传"); Rules.csrf(body)
    }

    fun syncCalls(calls: List<CallItem>): Set<String> {
        val token = client.newCall(request("/phone-stats/api/session/").build()).execute().use { r ->
            if (r.code in listOf(301, 302, 303, 401, 403)) throw AuthenticationRequired()
            if (!r.isSuccessful) throw IOException("电话统计服务暂不可用（${r.code}）")
            JSONObject(r.body?.string().orEmpty()).getString("csrf_token")
        }
        // The accepted ids are compared as sets, so duplicate ids in calls collapse. For example,
        // sending a and b but getting back only a throws; an empty list expects an empty accepted
        // array.
        val data = JSONArray(); calls.forEach { data.put(JSONObject().put("id", it.id).put("started_ms", it.started).put("duration_seconds", it.duration)) }
        val body = JSONObject().put("calls", data).toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        return client.newCall(request("/phone-stats/api/sync/").header("X-CSRFToken", token).post(body).build()).execute().use { r ->
            if (r.code in listOf(301, 302, 303, 401, 403)) throw AuthenticationRequired()
            if (!r.isSuccessful) throw IOException("电话统计同步未完成（${r.code}）")
            val accepted = JSONObject(r.body?.string().orEmpty()).getJSONArray("accepted")
            (0 until accepted.length()).map { accepted.getString(it) }.toSet().also { ids -> if (ids != calls.map { it.id }.toSet()) throw IOException("电话统计确认不完整，稍后重新同步") }
        }
    }

    fun fetchRanking(period: String, metric: String): JSONObject {
        val url = "$baseUrl/phone-stats/".toHttpUrl().newBuilder()
            .addQueryParameter("format", "json")
            .addQueryParameter("period", period)
            .addQueryParameter("metric", metric)
            .build()
        // The request is built from the bare path, so Referer has no query, and then its URL is
        // replaced with the one carrying the query.
        return client.newCall(request("/phone-stats/").url(url).build()).execute().use { r ->
            if (r.code in listOf(301, 302, 303, 401, 403)) throw AuthenticationRequired()
            if (!r.isSuccessful) throw IOException("排行暂时无法加载（${r.code}）")
            // getJSONArray only checks that rows exists; if it is missing, org.json throws
            // JSONException, which is not an IOException.
            JSONObject(r.body?.string().orEmpty()).also { it.getJSONArray("rows") }
        }
    }

    fun upload(token: String, name: String, bytes: ByteArray): String {
        // The name goes into the Content-Disposition header, so quotes and line breaks are
        // replaced.
        val safeName = name.replace('"', '_').replace('\n', '_').replace('\r', '_')
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("csrfmiddlewaretoken", token)
            .addFormDataPart("audio", safeName, bytes.toRequestBody("application/octet-stream".toMediaType())).build()
        return try {
            client.newCall(request("/upload/").post(body).build()).execute().use { r ->
                val location = r.header("Location")
                when {
                    // A redirect is the only success signal, and the result of Rules.uploadedPath
                    // on Location is returned when it is non-null; a redirect to /login/ means the
                    // session ended.
                    r.code in listOf(302, 303) -> Rules.uploadedPath(location) ?: if (location?.startsWith("/login/") == true) throw AuthenticationRequired() else throw UploadRejected("网站未接受该录音，请在网站上传页检查文件格式或大小")
                    r.code in listOf(401, 403) -> throw AuthenticationRequired()
                    r.code == 413 -> throw UploadRejected("录音超过服务器大小限制")
                    // 2xx and 5xx responses fall through to UnknownUpload, because the site may
                    // have stored the file anyway.
                    r.code in 400..499 -> throw UploadRejected("上传被网站拒绝（${r.code}）")
                    else -> throw UnknownUpload()
                }
            }
        } catch (e: IOException) {
            // Any other I/O failure leaves the upload outcome uncertain.
            if (e is AuthenticationRequired || e is UploadRejected || e is UnknownUpload) throw e else throw UnknownUpload()
        }
    }

    private fun request(path: String) = Request.Builder().url(baseUrl + path).header("Referer", baseUrl + path).header("Origin", baseUrl).header("User-Agent", "XixiCall/0.1 Android")
}
