package live.today.app.ui

/**
 * 본문 속 URL을 찾아 링크 구간으로 만든다.
 */
object Links {

    data class Piece(val text: String, val href: String?)

    // URL 끝에서 떼어 내는 글자
    private const val TRAIL = ""

    // URL을 끊는 글자
    private val BAD = Regex("")

    // 덩어리 첫머리에서 건너뛰는 글자
    private const val OPENERS = ""

    private const val TLD = ""

    // 이보다 긴 덩어리는 링크를 찾지 않고 글자로 남긴다.
    private const val MAX_CHUNK = 4096

    private val SCHEME = Regex("(?:https?://|www\\.)", RegexOption.IGNORE_CASE)
    private val BARE = Regex("", RegexOption.IGNORE_CASE)
    private val CHUNK = Regex("")
    private val WWW = Regex("", RegexOption.IGNORE_CASE)

    private fun String.count(c: Char) = count { it == c }

    /** 끝에 붙은 문장 기호를 떼 낸다. */
    private fun String.trimTrailing(): String {
        var end = length
        while (end > 0) {
            val c = this[end - 1]
            if (c in TRAIL) { end--; continue }
            // 짝 맞춤 — 닫는 괄호가 여는 괄호보다 많을 때만 뗀다
            if (c == ')' || c == ']') {
                val s = substring(0, end)
                if (s.count(c) > s.count(if (c == ')') '(' else '[')) { end--; continue }
            }
            break
        }
        return substring(0, end)
    }

    /** http(s)만 통과시키고, 호스트가 빈 주소는 거른다. */
    fun safeHref(href: String): String? {
        val lower = href.lowercase()
        val rest = when {
            lower.startsWith("https://") -> href.substring(8)
            lower.startsWith("http://") -> href.substring(7)
            else -> return null
        }
        // userinfo(user@) 뒤가 호스트와 포트다
        var auth = rest.split(*charArrayOf(), limit = 2)[0].substringAfterLast('@')
        // host를 빼낸다 — "[IPv6]"면 해당 묶음까지, 아니면 포트 앞까지. 없으면 탈락.
        val host = if (auth.startsWith("[")) auth.substringBefore(']') + "]"
                   else auth.substringBefore(':')
        if (host.isEmpty()) return null
        return href
    }

    /** 덩어리 안의 URL들을 [시작, 끝) 구간으로 만든다. */
    private fun inChunk(chunk: String): List<Triple<Int, Int, String>> {
        val out = mutableListOf<Triple<Int, Int, String>>()
        var cursor = 0
        for (m in SCHEME.findAll(chunk)) {
            val i = m.range.first
            if (i < cursor) continue
            val prev = if (i > 0) chunk[i - 1] else null
            // 글자·숫자·밑줄 등 단어 문자에 붙은 매치는 거른다
            val shortForm = m.value.lowercase() == ""
            if (prev != null && (prev.isLetterOrDigit() || prev == '_'
                                 || (shortForm && (prev == '.' || prev == '@' || prev == '-')))) continue
            val raw = cut(chunk, i)
            // 접두어 뒤에 아무것도 남지 않은 매치는 건너뛴다
            val href = when {
                shortForm -> if (WWW.containsMatchIn(raw)) "https://$raw" else null
                raw.length > m.value.length -> raw
                else -> null
            } ?: continue
            val safe = safeHref(href) ?: continue
            out += Triple(i, i + raw.length, safe)
            cursor = i + raw.length
        }
        // 덩어리 첫머리가 스킴 없는 주소 꼴이면 "https://"를 붙여 링크로 삼는다
        val first = chunk.takeWhile { it in OPENERS }
        val at = out.firstOrNull()?.first ?: chunk.length
        if (first.length < at) {
            val raw = cut(chunk, first.length)
            val head = raw.split(*charArrayOf(), limit = 2)[0]
            if (raw.isNotEmpty() && head == head.lowercase() && BARE.matches(raw)) {
                safeHref("https://$raw")?.let {
                    // 첫머리 구간을 앞에 두고 그 구간에 걸리는 내부 매치는 버린다
                    return listOf(Triple(first.length, first.length + raw.length, it)) +
                           out.filter { it.first >= first.length + raw.length }
                }
            }
        }
        return out
    }

    /** from부터 BAD 글자 앞까지 잘라 끝의 기호를 뗀다. */
    private fun cut(chunk: String, from: Int): String {
        var end = from
        while (end < chunk.length && !BAD.matches(chunk[end].toString())) end++
        return chunk.substring(from, end).trimTrailing()
    }

    /** 본문을 링크 구간과 글자 구간으로 가른다 */
    fun linkify(text: String): List<Piece> {
        val out = mutableListOf<Piece>()
        var cursor = 0
        fun plain(to: Int) {
            if (to > cursor) out += Piece(text.substring(cursor, to), null)
        }
        for (chunk in CHUNK.findAll(text)) {
            val at = chunk.range.first
            if (chunk.value.length > MAX_CHUNK) continue
            for ((start, end, href) in inChunk(chunk.value)) {
                plain(at + start)
                out += Piece(text.substring(at + start, at + end), href)
                cursor = at + end
            }
        }
        plain(text.length)
        return out
    }

    /** 글에 링크가 하나라도 있나 */
    fun hasLinks(text: String): Boolean = linkify(text).any { it.href != null }
}
