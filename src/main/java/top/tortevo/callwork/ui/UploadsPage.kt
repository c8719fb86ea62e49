package top.tortevo.callwork.ui

import top.tortevo.callwork.domain.Rules

// Page 2: the owner's recordings and how their upload went.
internal fun MainActivity.uploadsPage() {
    add(label(options.lastStatus, 13f, AppUi.secondary))
    store.uploads(options.owner).forEach { item ->
        val color = when (item.state) {
            "uploaded" -> AppUi.success
            "failed", "unknown" -> AppUi.warning
            else -> AppUi.secondary
        }
        add(card(label(item.name, 16f), label(uploadStates[item.state] ?: item.state, 14f, color)).apply {
            if (item.message.isNotBlank()) addView(label(item.message, 13f, AppUi.secondary))
            if (item.remote.isNotBlank()) addView(label(Rules.SITE + item.remote, 13f, AppUi.primary))
            // Their messages ask the user to check the site first.
            if (item.state == "failed" || item.state == "unknown") addView(button("重新上传") { store.update(item.id, "queued", ""); render() })
        })
    }
}
