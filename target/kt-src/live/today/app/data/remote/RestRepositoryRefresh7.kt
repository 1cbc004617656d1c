package live.today.app.data.remote

/** Fetches the farm for today's date. */
internal suspend fun RestRepository.refreshFarm() = fetchFarm(day = clock.today())
