/*
 * Drives a device list, code-based device pairing, the UntimedAs setting and sign-out on top of
 * TodayRepository, exposing each as StateFlows. Devices and untimedAs are read straight from the
 * repository; this class only triggers refreshes and writes. Pairing is a state machine in pair:
 * lookup goes through Looking to Ask, NotFound or Failed, and decide acts only from Ask. Errors
 * land in a single toast slot that dismissToast clears.
 */
package live.today.app.ui.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import live.today.app.R
import live.today.app.data.Device
import live.today.app.data.TodayException
import live.today.app.data.TodayRepository
import live.today.app.data.UntimedAs
import live.today.app.ui.ToastMsg
import live.today.app.ui.messageFor

class MoreViewModel(
    private val repo: TodayRepository,
    private val onSignedOut: () -> Unit,
) : ViewModel() {

    val devices = repo.devices
    private val _pair = MutableStateFlow<PairStep?>(null)
    val pair: StateFlow<PairStep?> = _pair.asStateFlow()
    private val _toast = MutableStateFlow<ToastMsg?>(null)
    val toast: StateFlow<ToastMsg?> = _toast.asStateFlow()
    private val _loadFailed = MutableStateFlow(false)
    val loadFailed: StateFlow<Boolean> = _loadFailed.asStateFlow()

    init { reload() }

    fun reload() {
        viewModelScope.launch {
            repo.refreshDevices()
            // Failure is read from repository state: a device list that is still null after
            // refreshDevices sets loadFailed.
            _loadFailed.value = repo.devices.value == null
        }
    }

    fun remove(d: Device) {
        viewModelScope.launch {
            try {
                repo.removeDevice(d.id)
                // Removing the current device ends its session.
                if (d.current) onSignedOut() else _toast.value = ToastMsg(R.string.dev_removed, listOf(d.name))
            } catch (e: TodayException) {
                _toast.value = ToastMsg(messageFor(e))
            }
        }
    }

    fun lookup(code: String) {
        // Set before launching so the UI shows Looking at once; NotFound is caught ahead of the
        // general TodayException so it gets its own step.
        _pair.value = PairStep.Looking
        viewModelScope.launch {
            _pair.value = try {
                PairStep.Ask(code, repo.lookupPair(code))
            } catch (e: TodayException.NotFound) {
                PairStep.NotFound
            } catch (e: TodayException) {
                PairStep.Failed(messageFor(e))
            }
        }
    }

    fun decide(approve: Boolean) {
        // Ignored unless a lookup reached Ask; busy = true marks the request in flight while
        // keeping code and info for the result.
        val ask = _pair.value as? PairStep.Ask ?: return
        _pair.value = ask.copy(busy = true)
        viewModelScope.launch {
            _pair.value = try {
                repo.decidePair(ask.code, approve)
                PairStep.Done(approve, ask.info.name)
            } catch (e: TodayException.NotFound) {
                PairStep.NotFound
            } catch (e: TodayException) {
                PairStep.Failed(messageFor(e))
            }
        }
    }

    fun closePair() { _pair.value = null }

    val untimedAs: StateFlow<UntimedAs> = repo.untimedAs

    fun setUntimed(v: UntimedAs) {
        // Skips the write when the value is unchanged; a failed save only raises a toast.
        if (v == repo.untimedAs.value) return
        viewModelScope.launch {
            try { repo.setUntimedAs(v) }
            catch (_: TodayException) { _toast.value = ToastMsg(R.string.untimed_save_fail) }
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // Sign-out failures are swallowed so onSignedOut runs either way.
            runCatching { repo.signOut() }
            onSignedOut()
        }
    }

    fun dismissToast() { _toast.value = null }
}
