package live.today.app.ui.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.ui.components.BottomCard
import live.today.app.ui.components.InkButton
import live.today.app.ui.components.LineButton
import live.today.app.ui.components.TextBox
import live.today.app.ui.theme.Today

/**
 * The More page's sheets: adding a device (by code or scan, then approving it), removing one,
 * and signing out. A null [sheet] shows nothing.
 */
@Composable
fun MoreSheets(sheet: MoreSheet?, ui: MoreUi, cb: MoreCallbacks, onClose: () -> Unit) {
    val c = Today.colors
    when (sheet) {
        null -> Unit
        MoreSheet.Add -> BottomCard(stringResource(R.string.dev_add), onClose) { AddDevice(ui.pair, cb, onClose) }
        is MoreSheet.Remove -> {
            val d = ui.devices?.firstOrNull { it.id == sheet.deviceId }
            if (d == null) {
                // The device is gone from a loaded list, so there is nothing left to remove.
                if (ui.devices != null) LaunchedEffect(sheet) { onClose() }
            } else {
                BottomCard(stringResource(R.string.dev_remove_q), onClose) {
                    Text(d.name, color = c.ink, style = Today.type.task)
                    Text(
                        stringResource(if (d.current) R.string.dev_remove_self else R.string.dev_remove_sub),
                        Modifier.padding(top = 4.dp), color = c.ink3, style = Today.type.meta,
                    )
                    Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        LineButton(stringResource(R.string.cancel), Modifier.weight(1f), onClick = onClose)
                        InkButton(stringResource(R.string.dev_remove), Modifier.weight(1f)) {
                            onClose()
                            cb.onRemove(d)
                        }
                    }
                }
            }
        }
        MoreSheet.Logout -> BottomCard(stringResource(R.string.dev_logout), onClose) {
            Text(stringResource(R.string.dev_logout_sub), color = c.ink2, style = Today.type.body)
            Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LineButton(stringResource(R.string.cancel), Modifier.weight(1f), onClick = onClose)
                InkButton(stringResource(R.string.dev_logout_go), Modifier.weight(1f)) {
                    onClose()
                    cb.onSignOut()
                }
            }
        }
    }
}

// The code entry, then each step of looking the request up and deciding on it.
@Composable
private fun AddDevice(pair: PairStep?, cb: MoreCallbacks, onClose: () -> Unit) {
    val c = Today.colors
    var code by rememberSaveable { mutableStateOf("") }
    when (pair) {
        null -> {
            Text(stringResource(R.string.dev_add_lead), color = c.ink2, style = Today.type.body)
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                TextBox(
                    code, { code = it }, stringResource(R.string.dev_add_ph), Modifier.weight(1f),
                    onDone = { if (code.isNotBlank()) cb.onCode(code.trim()) },
                )
                InkButton(stringResource(R.string.dev_next), Modifier.padding(start = 8.dp), enabled = code.isNotBlank()) {
                    cb.onCode(code.trim())
                }
            }
            LineButton(stringResource(R.string.dev_scan), Modifier.fillMaxWidth().padding(top = 8.dp), onClick = cb.onScan)
        }
        PairStep.Looking -> Text(stringResource(R.string.pc_looking), Modifier.padding(vertical = 14.dp), color = c.ink2, style = Today.type.body)
        PairStep.NotFound -> {
            Text(stringResource(R.string.pc_not_found), Modifier.padding(vertical = 14.dp), color = c.ink, style = Today.type.body)
            LineButton(stringResource(R.string.pair_again), Modifier.fillMaxWidth(), onClick = cb.onClosePair)
        }
        is PairStep.Ask -> {
            Text(
                stringResource(if (pair.info.isAgent) R.string.pc_wants_agent else R.string.pc_wants_device),
                color = c.ink, style = Today.type.panelTitle,
            )
            Text(
                listOf(pair.info.name, pair.info.platform).filter { it.isNotBlank() }.joinToString(" · "),
                Modifier.padding(top = 8.dp), color = c.ink, style = Today.type.task,
            )
            Text(stringResource(R.string.pc_device_sub), color = c.ink2, style = Today.type.meta)
            Text(stringResource(R.string.pc_not_you), Modifier.padding(top = 8.dp), color = c.ink3, style = Today.type.meta)
            Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LineButton(stringResource(R.string.pc_deny), Modifier.weight(1f), enabled = !pair.busy) { cb.onDecide(false) }
                InkButton(stringResource(R.string.pc_approve), Modifier.weight(1f), enabled = !pair.busy) { cb.onDecide(true) }
            }
        }
        is PairStep.Done -> {
            Text(
                stringResource(if (pair.approved) R.string.pc_done_ok else R.string.pc_done_no) + " · " + pair.name,
                Modifier.padding(vertical = 14.dp), color = c.ink, style = Today.type.body,
            )
            InkButton(stringResource(R.string.close), Modifier.fillMaxWidth(), onClick = onClose)
        }
        is PairStep.Failed -> {
            Text(stringResource(pair.message), Modifier.padding(vertical = 14.dp), color = c.ink, style = Today.type.body)
            LineButton(stringResource(R.string.pair_again), Modifier.fillMaxWidth(), onClick = cb.onClosePair)
        }
    }
}
