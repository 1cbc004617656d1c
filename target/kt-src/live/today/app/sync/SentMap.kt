package live.today.app.sync

/** Bounded map that drops its oldest entry once it holds more than 200 entries. */
internal class SentMap : LinkedHashMap<Long, Pair<String, String>>() {
    /**
     * Runs after each insert, so at most 200 entries remain, dropping the earliest inserted.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Pair<String, String>>?) =
        size > 200
}
