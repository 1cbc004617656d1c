package live.today.app.ui.usage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import live.today.app.usage.UploadSwitch
import live.today.app.usage.UsageSource

class UsageViewModel(
    private val source: UsageSource,
    private val upload: UploadSwitch? = null,
) : ViewModel() {

    /**
     * apps stays null until reload loads today's usage; a missing switch counts as not restricted.
     */
    private val state = MutableStateFlow(
        UsageUi(
            access = source.hasAccess(),
            apps = null,
            upload = upload?.on,
            lastUpload = upload?.lastUploadAt,
            restricted = upload?.backgroundRestricted == true,
        ),
    )
    val ui: StateFlow<UsageUi> = state.asStateFlow()

    // The switch is read back after setting it, so the screen shows what the
    // switch actually holds rather than what was asked for.
    fun setUpload(on: Boolean) {
        upload?.set(on)
        state.value = state.value.copy(upload = upload?.on)
    }

    fun openBatterySettings() {
        upload?.openBatterySettings()
    }

    // Re-checks access and the upload state; today's usage is only loaded
    // when access is granted.
    fun reload() {
        val access = source.hasAccess()
        state.value = state.value.copy(
            access = access,
            upload = upload?.on,
            lastUpload = upload?.lastUploadAt,
            restricted = upload?.backgroundRestricted == true,
        )
        // Without access the previous apps list is kept; access false tells the screen to ignore
        // it.
        if (!access) return
        viewModelScope.launch {
            val today = source.snapshot()
            // Copies from state.value as it is when the snapshot arrives, so an upload toggle made
            // meanwhile is not overwritten.
            state.value = state.value.copy(
                access = true,
                apps = today.apps,
                inUseMillis = today.inUseMillis,
            )
        }
    }
}
