package live.today.app.usage

/** Kolik dní událostí jde k odevzdání na server při daném okamžiku. */
object UploadPlan {
    /** po jaké době od posledního celého odevzdání se posílá znovu celá historie */
    const val FULL_EVERY_MS = 45 * 60_000L

    /** jak daleko sahá běžné poslání */
    const val RECENT = 2

    /** kolik dní sahá celé odevzdání */
    const val DAYS = 7

    /** kolik dní vzad sahá tento zátah */
    fun days(now: Long, lastFull: Long?): Int =
        if (lastFull == null || now < lastFull || now - lastFull >= FULL_EVERY_MS)
            /**
             * Lacking lastFull, a clock that went backwards, or 45 minutes or more since lastFull
             * each give 7 days. At 30 minutes it gives 2.
             */
            DAYS else RECENT
}
