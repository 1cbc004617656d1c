package live.today.app.data.remote

import live.today.app.data.ReviewText

/**
 * HTML <-> plain text conversion, and splitting/joining of the three-section
 * review note.
 */

private val ENTITIES = listOf(
    Regex("&nbsp;") to " ",
    Regex("&lt;") to "<",
    Regex("&gt;") to ">",
    Regex("&quot;") to "\"",
    Regex("&#0*39;") to "'",
    Regex("&amp;") to "&",  // last
)

/** Render stored HTML as readable plain text. */
fun htmlToText(html: String?): String {
    if (html.isNullOrEmpty()) return ""
    var s: String = html
    // Line and block breaks become newlines before the tag strip below, or adjacent paragraphs
    // would run together.
    s = Regex("<br\\s*/?>", RegexOption.IGNORE_CASE).replace(s, "\n")
    s = Regex("</(p|div|h[1-6]|li|blockquote|pre|tr)>", RegexOption.IGNORE_CASE).replace(s, "\n")
    s = Regex("<[^>]+>").replace(s, "")
    // ENTITIES decodes &amp; last, so "&amp;lt;" ends as the literal "&lt;" rather than "<".
    for ((re, rep) in ENTITIES) s = re.replace(s, rep)
    s = Regex("[ \\t]+\n").replace(s, "\n")
    // Runs of blank lines collapse to a single blank line, e.g. "a\n\n\n\nb" becomes "a\n\nb".
    s = Regex("\n{3,}").replace(s, "\n\n")
    return s.trim()
}

/** Wrap plain text as minimal paragraph HTML. */
fun textToHtml(s: String): String {
    val paras = mutableListOf<String>()
    for (raw in s.split("\n").map { it.trim() }) {
        if (raw.isNotEmpty()) {
            paras.add("<p>${escape(raw)}</p>")
        } else if (paras.isNotEmpty() && paras.last() != "<p></p>") {
            paras.add("<p></p>")
        }
    }
    // A leading blank is never added because paras starts empty; only a trailing empty paragraph
    // needs removing here.
    if (paras.lastOrNull() == "<p></p>") paras.removeAt(paras.lastIndex)
    return paras.joinToString("")
}

/**
 * "&" must be replaced first, or the "&" inside "&lt;" would be escaped again.
 */
private fun escape(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/** Split a raw review note into the three editable buckets. */
fun splitReviewNote(text: String): Triple<String, String, String> {
    val heads = listOf("big" to "本周大事", "wins" to "本周成就", "reflection" to "本周反思")
    // Only treat it as the 3-section format if a real "## 本周" heading exists;
    // otherwise the whole text lands in the reflection bucket.
    val isThreeSection = heads.any { text.contains("## ${it.second}") }
    if (!isThreeSection) return Triple("", "", text.trim())
    val buckets = heads.associate { (key, _) -> key to mutableListOf<String>() }.toMutableMap()
    var current: String? = null
    for (line in text.split("\n")) {
        val head = heads.firstOrNull { line.trim() == "## ${it.second}" }
        if (head != null) { current = head.first; continue }
        // Lines before the first recognised heading belong to no bucket and are dropped.
        current?.let { buckets[it]?.add(line) }
    }
    fun get(key: String) = buckets[key]!!.joinToString("\n").trim()
    return Triple(get("big"), get("wins"), get("reflection"))
}

/**
 * All three headings are always written, even with empty bodies, so splitReviewNote reads the
 * result as three-section.
 */
fun joinReviewNote(t: ReviewText): String =
    listOf("本周大事" to t.big, "本周成就" to t.wins, "本周反思" to t.reflection)
        .joinToString("\n") { (h, body) -> "## $h\n${body.trim()}" }
