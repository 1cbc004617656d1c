package live.today.app.ui.items

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.data.Task
import live.today.app.data.TaskStatus
import live.today.app.ui.components.IconTap
import live.today.app.ui.components.NoteBar
import live.today.app.ui.components.PageHead
import live.today.app.ui.components.Segmented
import live.today.app.ui.components.TextBox
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.boardGutter
import live.today.app.ui.components.closeSwipesOnTouchOrScroll
import live.today.app.ui.components.rememberSwipeGroup
import live.today.app.ui.theme.Today
import live.today.app.ui.today.RowActions
import live.today.app.ui.today.TaskBlock

/**
 * The tasks to list: those matching the trimmed, case-insensitive [query] by their own title or any
 * step's, narrowed by [filter]. ALL keeps every task.
 */
fun itemsShown(tasks: List<Task>, filter: ItemsFilter, query: String): List<Task> {
    // Trimming makes a whitespace-only query match everything, like an empty one.
    val s = query.trim().lowercase()
    return tasks.filter { t ->
        if (s.isNotEmpty() && !matches(t, s)) {
            false
        } else {
            when (filter) {
                ItemsFilter.ALL -> true
                ItemsFilter.OPEN -> t.status != TaskStatus.DONE
                // Done tasks are excluded here as well, so a finished undated task is not
                // unscheduled.
                ItemsFilter.UNSCHEDULED -> t.status != TaskStatus.DONE && !hasDate(t)
                ItemsFilter.DONE -> t.status == TaskStatus.DONE
            }
        }
    }
}

/**
 * A task counts as dated if it or any step at any depth has a day, so UNSCHEDULED drops a parent
 * once any nested step is scheduled.
 */
private fun hasDate(t: Task): Boolean = t.day != null || t.steps.any(::hasDate)
/**
 * Recurses through steps, so a parent stays listed when only a deep step matches; q must already
 * be lowercased.
 */
private fun matches(t: Task, q: String): Boolean =
    t.title.lowercase().contains(q) || t.steps.any { matches(it, q) }

/**
 * A flat, searchable, filterable reading of every task. [rememberSaveable] keeps the search and the
 * expanded folders across re-entry.
 */
@Composable
fun ItemsScreen(
    ui: ItemsUi,
    filter: ItemsFilter,
    onFilter: (ItemsFilter) -> Unit,
    actions: RowActions,
    back: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val c = Today.colors
    var query by rememberSaveable { mutableStateOf("") }
    // Hoisted, not the row's own `remember`: rows leave composition as the list filters, which would
    // drop an expanded folder.
    var folded by rememberSaveable { mutableStateOf(setOf<String>()) }

    val swipe = rememberSwipeGroup()
    // Rows fold against the hoisted set and share one swipe group.
    val rowActions = actions.copy(
        onFold = { id -> folded = if (folded.contains(id)) folded - id else folded + id },
        swipe = swipe,
    )

    if (back != null) BackHandler(onBack = back)

    // Recomputed only when the filter, the task list or the query changes, not on every
    // recomposition.
    val shown = remember(filter, ui.tasks, query) { itemsShown(ui.tasks, filter, query) }

    // Close any open swipe when the filter or the search changes.
    LaunchedEffect(filter, query) { swipe.close() }

    val list = rememberLazyListState()
    // The order must follow ItemsFilter's declaration order: the selected index is filter.ordinal
    // and a tap maps back through ItemsFilter.entries.
    val labels = listOf(R.string.f_open, R.string.f_unscheduled, R.string.f_done, R.string.f_all)
        .map { stringResource(it) }

    Column(modifier.fillMaxSize().background(c.bg)) {
        PageHead(
            title = stringResource(R.string.items_title),
            subtitle = stringResource(R.string.n_items, shown.size),
            leading = back?.let { b -> { IconTap(TodayIcon.Left, stringResource(R.string.back), onClick = b) } },
        ) {
            Column(Modifier.weight(1f)) {
                TextBox(
                    value = query, onValueChange = { query = it.take(40) },
                    placeholder = stringResource(R.string.items_search),
                    imeAction = ImeAction.Search,
                )
                Segmented(labels, filter.ordinal, stringResource(R.string.items_filter),
                    Modifier.fillMaxWidth().padding(top = 8.dp), true) { onFilter(ItemsFilter.entries[it]) }
            }
        }

        // Surface the reason over the last-seen items rather than failing hard.
        if (ui.offline) NoteBar(stringResource(R.string.offline))

        // BoxWithConstraints supplies maxWidth so the gutter scales with the available width.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            LazyColumn(
                Modifier.fillMaxSize().closeSwipesOnTouchOrScroll(swipe, list),
                state = list,
                contentPadding = PaddingValues(horizontal = boardGutter(maxWidth)),
            ) {
                // Keying by id keeps each row's state attached to its task as the filter reorders
                // the list; ids must be unique within shown.
                items(shown, key = { it.id }) { t ->
                    TaskBlock(
                        t, ui.live, folded, true, rowActions, true,
                        background = ui.background,
                    )
                }
                // Only once loaded: before then an empty list says nothing.
                if (ui.loaded && shown.isEmpty()) {
                    // This key shares one key space with task ids, so no task id may equal
                    // "empty".
                    item("empty") {
                        Text(stringResource(R.string.items_empty), color = c.ink3,
                            style = Today.type.body, textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 36.dp))
                    }
                }
                // Room below the last row, keyed by its place: a key would keep it in view while
                // rows that arrive later go in above it.
                item { Box(Modifier.fillParentMaxHeight()) }
            }
        }
    }
}
