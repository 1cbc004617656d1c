package live.today.app.ui.items

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

import live.today.app.data.RepoStatus
import live.today.app.data.TodayRepository

/**
 * Every task you own, together with the running timers and the repository's
 * online state.
 */
class ItemsViewModel(repo: TodayRepository) : ViewModel() {

    /**
     * Rebuilt whenever tasks, timers or status emit. Upstream collection stops only 5 seconds
     * after the last subscriber leaves, so brief gaps between subscribers don't restart it.
     * Offline is true only for RepoStatus.OFFLINE.
     */
    val ui: StateFlow<ItemsUi> = combine(
        repo.items(), repo.timers, repo.status,
    ) { list, timers, status ->
        ItemsUi(list.tasks, list.loaded, timers.front,
            offline = status == RepoStatus.OFFLINE,
            background = timers.background)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000),
        // Seed the loading state from whatever timers the repo already holds.
        ItemsUi(emptyList(), loaded = false, live = repo.timers.value.front,
            background = repo.timers.value.background))
}
