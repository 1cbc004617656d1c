/*
 * Collects sync notices, turns each one into a toast message through noticeToast, and writes it
 * into a shared mutable state.
 */
package live.today.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import live.today.app.data.SyncNotice

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class SyncToastCollector<T>(
    private val syncToast: MutableState<ToastMsg?>,
) : FlowCollector<SyncNotice> {
    override suspend fun emit(value: SyncNotice) {
        // Each emission overwrites the previous toast, so the state holds only the latest one.
        syncToast.value = noticeToast(value)
    }
}
