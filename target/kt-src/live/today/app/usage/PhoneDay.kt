package live.today.app.usage

import java.time.LocalDate

/**
 * Užívání telefonu za jeden den: aplikace a rozsahy, kdy byl telefon
 * v užívání.
 */
data class PhoneDay(
    val date: LocalDate,
    val apps: List<AppUsage>,
    val inUse: List<Interval>,
    val screenKnown: Boolean,
    /** zda za den vůbec byly nějaké události */
    val hadEvents: Boolean,
) {
    /**
     * Zero when inUse is empty; every interval counts at its full length.
     */
    val inUseMillis: Long get() = inUse.sumOf { it.millis }
}
