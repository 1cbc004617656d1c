package live.today.app.data.remote

import java.time.LocalDate

import live.today.app.data.FarmDay

/**
 * The farm day for [date]. The neighbours are warmed through [aheadStat]: the day before
 * always, the day after only while [date] is still before [today].
 */
internal suspend fun RestRepository.farm(date: LocalDate, today: LocalDate): FarmDay {
    val day = fetchFarm(date)
    aheadStat("farm:${date.minusDays(1)}") { fetchFarm(date.minusDays(1)) }
    // The next day is warmed only up to today, so a future day is never fetched ahead.
    if (date < today) aheadStat("farm:${date.plusDays(1)}") { fetchFarm(date.plusDays(1)) }
    return day
}
