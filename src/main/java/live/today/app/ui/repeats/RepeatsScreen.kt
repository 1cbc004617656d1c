package live.today.app.ui.repeats

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import live.today.app.R
import live.today.app.ui.components.IconTap
import live.today.app.ui.components.InkButton
import live.today.app.ui.components.NoteBar
import live.today.app.ui.components.PageHead
import live.today.app.ui.components.TextBox
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.boardGutter
import live.today.app.ui.theme.Today
import live.today.app.ui.today.BottomRoom
import live.today.app.ui.today.RowActions

/**
 * The repeating tasks: a line to add one, then each rule with this week's days. A rule named by
 * [focusRuleId] is scrolled to and opened once it is listed; [onRuleFocusClear] then gives
 * the focus back.
 */
@Composable
fun RepeatsScreen(
    ui: RepeatsUi,
    cb: RepeatsCallbacks,
    onBack: (() -> Unit)?,
    focusRuleId: String? = null,
    onRuleFocusClear: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val c = Today.colors
    val scope = rememberCoroutineScope()
    var open by rememberSaveable { mutableStateOf(setOf<String>()) }
    var title by rememberSaveable { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf<String?>(null) }
    val rules = ui.state.rules
    val list = rememberLazyListState()

    if (onBack != null) BackHandler(onBack = onBack)

    LaunchedEffect(focusRuleId, rules) {
        val id = focusRuleId ?: return@LaunchedEffect
        val i = rules.indexOfFirst { it.id == id }
        if (i < 0) return@LaunchedEffect
        if (id != focused) {
            focused = id
            open = open + id
        }
        // The hint comes first in the list.
        list.animateScrollToItem(i + 1)
        focused = null
        onRuleFocusClear()
    }

    // Steps open, plan and delete like task rows; their folding is the rule's own.
    val stepActions = RowActions(onOpen = cb.onOpen, onPlan = cb.onPlan, onDelete = cb.onDeleteStep)
    val add = {
        if (!adding) {
            adding = true
            scope.launch {
                if (cb.onAdd(title)) title = ""
                adding = false
            }
        }
    }

    Column(modifier.fillMaxSize().background(c.bg)) {
        PageHead(
            title = stringResource(R.string.rep_title),
            leading = onBack?.let { b -> { IconTap(TodayIcon.Left, stringResource(R.string.back), onClick = b) } },
        ) {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                TextBox(title, { title = it }, stringResource(R.string.qa_ph), Modifier.weight(1f), onDone = { add() })
                InkButton(stringResource(R.string.qa_add), Modifier.padding(start = 8.dp), enabled = title.isNotBlank() && !adding) { add() }
            }
        }
        if (ui.offline) NoteBar(stringResource(R.string.offline))
        BoxWithConstraints(Modifier.fillMaxSize()) {
            LazyColumn(
                Modifier.fillMaxSize(),
                state = list,
                contentPadding = PaddingValues(horizontal = boardGutter(maxWidth)),
            ) {
                item("hint") {
                    Text(
                        stringResource(R.string.rep_hint),
                        style = Today.type.meta,
                        color = c.ink3,
                        modifier = Modifier.padding(start = 2.dp, top = 12.dp, bottom = 4.dp),
                    )
                }
                items(rules, key = { it.id }) { r ->
                    // A rule with no steps always renders closed, even while its id stays in the open set.
                    RuleRow(
                        rule = r,
                        expanded = r.id in open && r.steps.isNotEmpty(),
                        onHeadTap = { open = if (r.id in open) open - r.id else open + r.id },
                        onStepToggle = { i -> cb.onToggle(r, i) },
                        onStop = { cb.onStop(r) },
                        onOpen = { cb.onOpen(r.toTask()) },
                        stepActions = stepActions,
                    )
                }
                // Only once loaded: before then an empty list says nothing.
                if (ui.state.loaded && rules.isEmpty()) {
                    item("empty") {
                        Text(
                            stringResource(R.string.rep_empty),
                            style = Today.type.body,
                            color = c.ink3,
                            modifier = Modifier.padding(vertical = 36.dp, horizontal = 8.dp),
                        )
                    }
                }
                item("room") { BottomRoom() }
            }
        }
    }
}
