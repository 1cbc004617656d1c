package live.today.app.ui.detail

/** One option: its label ([text]), an optional [hint], whether it is
 * [enabled], and an optional [description]. */
internal data class Choice(val text: String, val hint: String?, val enabled: Boolean, val description: String?)
