package live.today.app.sync

import java.time.LocalDate

/** 当日视角的后一天。 */
private class SyncRepositoryFarmNext(private val repository: SyncRepository, private val date: LocalDate) {
    /**
     * plusDays rolls over month and year boundaries; date stays unchanged.
     */
    suspend operator fun invoke() = repository.fetchFarm(date.plusDays(1))
}
