/*
 * A single activity that rebuilds its whole view tree from its own fields on every render(). The
 * page functions in other files add their views through add, card, label, button, field and
 * choice. Work off the main thread runs in coroutines on scope, and each one calls render() when
 * it finishes so the screen reflects the new state. onResume refreshes the call list and starts a
 * sync. While loginVisible is set, the login card takes the place of every page and the navigation
 * bar.
 */
package top.tortevo.callwork.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import top.tortevo.callwork.data.AppStore
import top.tortevo.callwork.data.Preferences
import top.tortevo.callwork.databinding.ActivityMainBinding
import top.tortevo.callwork.work.CallScanner
import top.tortevo.callwork.work.SiteSync

class MainActivity : Activity() {
    lateinit var options: Preferences
    lateinit var store: AppStore
    private lateinit var binding: ActivityMainBinding
    // Ends with the activity; suspend calls start here on the main thread.
    val scope = MainScope()
    /**
     * Index of the page render() shows, from 0 to 4, in the same order as the navigation items.
     */
    var page = 0
    var loginVisible = false
    /**
     * rankLoadingKey and rankLoadedKey are compared with rankKey() by rankingPage, so each
     * account, period and metric is fetched only once.
     */
    var rankData: JSONObject? = null
    var rankError = ""
    var rankLoadedKey = ""
    var rankLoadingKey = ""
    var rankPeriod = "today"
    var rankMetric = "attempts"
    var homePeriod = "today"
    var callQuery = ""
    /**
     * Holds the call chosen in pickRecording until the picker's result comes back in
     * onActivityResult.
     */
    var importCallId = ""
    /**
     * Kept outside the views so a message from say() still shows after a render() rebuilds the
     * content.
     */
    private var notice = ""
    private var noticeView: TextView? = null

    /**
     * options and store must exist before render(), because the pages read them. An empty owner
     * opens the login view first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        options = Preferences(this)
        store = AppStore(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        loginVisible = options.owner.isBlank()
        render()
    }

    /**
     * Both calls return at once when no owner is set.
     */
    override fun onResume() {
        super.onResume()
        refreshCalls()
        sync()
    }

    // Uploads the queue and syncs call figures; a lost session opens the login view.
    fun sync() {
        val owner = options.owner
        if (owner.isBlank()) return
        scope.launch {
            // Renders in either case, so new statuses show after the sync.
            if (!SiteSync(this@MainActivity, store, options).run(owner)) loginVisible = true
            render()
        }
    }

    // Pairs the owner's calls with the call log off the main thread, then shows them on page 1.
    fun refreshCalls() {
        val owner = options.owner
        if (owner.isBlank()) return
        // The permission request does not wait; if it is granted, onRequestPermissionsResult
        // starts another refresh.
        if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.READ_CALL_LOG), 0)
        }
        scope.launch {
            withContext(Dispatchers.IO) { CallScanner(this@MainActivity, store, options).refresh(owner) }
            // Rebuilds only the calls page, so other pages, and text typed into the login fields,
            // are not wiped while the scan finishes.
            if (page == 1 && !loginVisible) render()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only one permission is ever requested, so the first result is the only one checked and
        // the request code is not.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) refreshCalls()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // A cancelled picker, or a result with no uri, changes nothing.
        if (resultCode != RESULT_OK || uri == null) return
        if (requestCode == PICK_AUDIO) {
            val owner = options.owner
            // Copied before the coroutine starts, so a later pick cannot change which call this
            // import belongs to.
            val callId = importCallId
            scope.launch {
                try {
                    withContext(Dispatchers.IO) { importAudio(this@MainActivity, uri, owner, callId) }
                    render()
                    say("录音已加入上传队列")
                } catch (error: Exception) {
                    // A failed import, such as a file that is not audio, shows its message in the
                    // notice line.
                    say(error.message ?: "导入未完成")
                }
            }
        }
        if (requestCode == PICK_FOLDER) {
            // A persistable read grant keeps the chosen folder readable after the app restarts.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            options.folder = uri.toString()
            render()
        }
    }

    override fun onDestroy() {
        // Coroutines are cancelled before the store they use is closed.
        scope.cancel()
        store.close()
        super.onDestroy()
    }

    // The ranking on show belongs to one account, period and metric.
    fun rankKey() = "${options.owner}|$rankPeriod|$rankMetric"

    /**
     * Clears and refills the header, the content and the navigation every time, so nothing added
     * to them outside render() survives.
     */
    fun render() {
        binding.root.setBackgroundColor(AppUi.background)
        binding.header.apply {
            removeAllViews()
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            addView(LineIcon(context, "brand"), LayoutParams(dp(26), dp(26)))
            // The weight of 1 lets the app name fill the row, which pushes the sync icon to the
            // right edge.
            addView(label(applicationInfo.loadLabel(packageManager), 18f).apply { setPadding(dp(10), 0, 0, 0) }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(LineIcon(context, "sync").apply { contentDescription = "同步"; setOnClickListener { sync() } }, LayoutParams(dp(26), dp(26)))
        }
        binding.content.removeAllViews()
        binding.content.setPadding(dp(16), dp(4), dp(16), dp(16))
        // The notice label is always the first child of the content, even when hidden, so say()
        // can reveal it without a rebuild.
        noticeView = label(notice, color = AppUi.warning).also {
            it.visibility = if (notice.isEmpty()) View.GONE else View.VISIBLE
            binding.content.addView(it)
        }
        // Any page value outside 0 to 4 shows only the notice.
        if (loginVisible) loginView() else when (page) {
            0 -> homePage()
            1 -> callsPage()
            2 -> uploadsPage()
            3 -> rankingPage()
            4 -> mePage()
        }
        binding.navigation.apply {
            removeAllViews()
            visibility = if (loginVisible) View.GONE else View.VISIBLE
            setBackgroundColor(AppUi.surface)
            listOf("home" to "首页", "phone" to "通话", "upload" to "上传", "rank" to "排行", "user" to "我的").forEachIndexed { index, (icon, name) ->
                val tint = if (index == page) AppUi.primary else AppUi.secondary
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    setPadding(0, dp(6), 0, dp(6))
                    addView(LineIcon(context, icon, tint), LayoutParams(dp(22), dp(22)))
                    addView(label(name, 12f, tint))
                    setOnClickListener { open(index) }
                }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
        }
    }

    /**
     * Leaving a page clears its notice. The calls page renders at once from the store, then
     * renders again once the call log has been read.
     */
    fun open(newPage: Int) {
        page = newPage
        notice = ""
        render()
        if (page == 1) refreshCalls()
    }

    // A message on screen that survives until the next page change, without rebuilding the page.
    fun say(text: String) {
        notice = text
        // Before the first render, noticeView is null and the text is only stored for the next
        // render.
        noticeView?.apply { this.text = text; visibility = View.VISIBLE }
    }

    /**
     * The account name is trimmed but the password is not. On success open(0) replaces the
     * "logging in" notice; on failure the error's message replaces it.
     */
    private fun loginView() {
        val account = field("账号")
        val password = field("密码", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        add(card(label("登录团队网站", 18f), account, password, button("登录") {
            val name = account.text.toString().trim()
            val secret = password.text.toString()
            if (name.isEmpty() || secret.isEmpty()) return@button say("请输入账号和密码")
            say("正在登录…")
            scope.launch {
                try {
                    withContext(Dispatchers.IO) { login(name, secret, this@MainActivity) }
                    loginVisible = false
                    open(0)
                } catch (error: Exception) {
                    say(error.message ?: "登录未成功")
                }
            }
        }))
        // A way back appears only when an account is already logged in, such as when switching
        // accounts from page 4.
        if (options.owner.isNotBlank()) add(button("返回") { loginVisible = false; render() })
    }

    /**
     * Truncates to whole pixels: 16 at density 2.625 gives 42.
     */
    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    fun add(view: View) = binding.content.addView(view)

    fun label(text: CharSequence, size: Float = 15f, color: Int = AppUi.text) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        setPadding(0, dp(3), 0, dp(3))
    }

    fun button(text: String, action: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        setTextColor(Color.WHITE)
        background = AppUi.accent(context)
        setOnClickListener { action() }
    }

    fun field(hint: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        this.hint = hint
        inputType = type
        isSingleLine = true
    }

    // A row of choices, the current one marked.
    fun choice(values: List<Pair<String, String>>, current: String, pick: (String) -> Unit) = LinearLayout(this).apply {
        setPadding(0, dp(8), 0, 0)
        values.forEach { (value, name) ->
            addView(label(name, 14f, if (value == current) AppUi.primary else AppUi.secondary).apply {
                gravity = Gravity.CENTER
                background = AppUi.panel(context, if (value == current) AppUi.selected else AppUi.subtle, 8)
                setOnClickListener { pick(value) }
            }, LayoutParams(0, dp(36), 1f).apply { marginEnd = dp(6) })
        }
    }

    /**
     * Runs after every edit with the field's whole text.
     */
    fun EditText.onText(action: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = action(s.toString())
    })

    /**
     * The card sets its own layout params, with a 10 dp top margin, so add() keeps the gap between
     * cards.
     */
    fun card(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = AppUi.panel(context, stroke = true)
        setPadding(dp(14), dp(10), dp(14), dp(10))
        views.forEach { addView(it) }
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) }
    }

    /**
     * Tell the picker results apart in onActivityResult.
     */
    companion object {
        const val PICK_AUDIO = 1
        const val PICK_FOLDER = 2
    }
}
