package live.today.app.data.remote

import live.today.app.data.RepeatsState

/** Fetches the current repeats state from the server. */
internal suspend fun RestRepository.repeats(): RepeatsState = fetchRepeats()
