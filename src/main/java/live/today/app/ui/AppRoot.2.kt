package live.today.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import live.today.app.AppContainer
import live.today.app.ui.entry.EntryCallbacks
import live.today.app.ui.entry.EntryScreen
import live.today.app.ui.entry.EntryStep
import live.today.app.ui.entry.EntryViewModel

@Composable
private fun EntryRoute(container: AppContainer) {
    // The factory runs only when the owner holds no EntryViewModel yet, so one instance outlives
    // recomposition and configuration changes.
    val vm: EntryViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                // initialServer is read once at creation; probe and http are member references, so
                // each call goes through the container.
                EntryViewModel(
                    identity = container.identity,
                    device = container.device,
                    initialServer = container.prefs.serverAddress,
                    persistServer = { container.prefs.serverAddress = it },
                    allowCleartext = container.allowHttp,
                    probe = container::probe,
                    clock = container.clock,
                    http = container::http,
                )
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED.
    val ui by vm.ui.collectAsStateWithLifecycle()
    EntryScreen(
        ui = ui,
        cb = EntryCallbacks(
            onEditServer = vm::editServer,
            onCommitServer = { vm.commitServer() },
            onEditInvite = vm::editInvite,
            onCreate = vm::create,
            onStartPair = vm::startPair,
            onRecoverStart = { vm.go(EntryStep.Recover) },
            onRecover = vm::recover,
            onConfirmCodes = vm::confirmCodes,
            onHome = { vm.go(EntryStep.Home) },
            onEnterDemo = container::enterDemo,
        ),
    )
}
