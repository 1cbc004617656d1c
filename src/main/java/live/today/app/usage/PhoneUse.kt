package live.today.app.usage

/** Jak se od surových událostí dojde k rozsahům užívání telefonu. */
object PhoneUse {
    /** Jak daleko vzad se sahá pro odhad počátečního stavu. */
    const val LOOKBACK_MS = 6 * 60 * 60_000L

    /** Rozsahy, kdy byla obrazovka zapnutá a telefon odemčený, v okně [from, now];
     *  rozsah, který ještě trvá, má konec null. */
    internal fun spans(edges: List<UseEdge>, from: Long, now: Long): List<UseSpan> {
        // The bounds are inclusive and the list is sorted, because the state machine below needs
        // events in time order.
        val window = edges.filter { it.at in from..now }.sortedBy { it.at }
        // první událost obrazovky či zámku prozrazuje stav před oknem
        var screenOn = window.firstOrNull { it.kind == UseKind.SCREEN_ON ||
            it.kind == UseKind.SCREEN_OFF }?.kind == UseKind.SCREEN_OFF
        // With no lock events the phone counts as unlocked; with no screen events the screen
        // counts as off.
        var locked = window.firstOrNull { it.kind == UseKind.LOCKED ||
            it.kind == UseKind.UNLOCKED }?.kind == UseKind.UNLOCKED
        // If the inferred start state is in use, the span opens at the window start.
        var open = if (screenOn && !locked) from else null
        val out = mutableListOf<UseSpan>()
        for (e in window) {
            when (e.kind) {
                UseKind.SCREEN_ON -> screenOn = true
                UseKind.SCREEN_OFF -> screenOn = false
                UseKind.LOCKED -> locked = true
                UseKind.UNLOCKED -> locked = false
            }
            val using = screenOn && !locked
            if (using && open == null) open = e.at
            if (!using && open != null) {
                out += UseSpan(open, e.at)
                open = null
            }
        }
        // A span still open at the end has a null end.
        if (open != null) out += UseSpan(open, null)
        return out
    }

    /** Rozsahy s mezerou kratší než tato se spojí. */
    const val JOIN_MS = 2 * 60_000L

    const val BUSY_MS = 20 * 60_000L

    fun joined(spans: List<UseSpan>): List<UseSpan> = buildList {
        for (s in spans) {
            val last = lastOrNull()
            val end = last?.end
            // A gap of 1 minute joins 10:00–10:05 and 10:06–10:20 into 10:00–10:20. A span with an
            // open end is never extended.
            if (last != null && end != null && s.start - end < JOIN_MS)
                this[lastIndex] = UseSpan(last.start, s.end)
            else add(s)
        }
    }
}
