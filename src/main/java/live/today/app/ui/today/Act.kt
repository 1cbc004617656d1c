package live.today.app.ui.today

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import live.today.app.ui.ToastMsg
import live.today.app.ui.messageFor

/**
 * Runs [block] in the view model's scope and shows any failure as a [ToastMsg].
 *
 * [CancellationException] is rethrown so cancellation stays cooperative.
 */
internal fun TodayViewModel.act(block: suspend () -> Unit) {
    viewModelScope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            // Must precede the Exception catch, or cancellation would show as a toast.
            throw e
        } catch (e: Exception) {
            // Overwrites any toast still showing.
            toastFlow.value = ToastMsg(messageFor(e))
        }
    }
}
