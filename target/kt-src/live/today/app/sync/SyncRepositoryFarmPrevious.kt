package live.today.app.sync

import java.time.LocalDate

/** 当日视角的前一天。 */
private class SyncRepositoryFarmPrevious(private val repository: SyncRepository, private val date: LocalDate) {
    /**
     * minusDays rolls over month and year boundaries; date stays unchanged.
     */
    suspend operator fun invoke() = repository.fetchFarm(date.minusDays(1))
}
