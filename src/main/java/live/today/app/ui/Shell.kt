/*
 * Builds the app's main navigation frame in Compose, picking a layout by screen width: a side rail
 * beside the content at 720dp and wider, otherwise the content stacked above a bottom tab bar.
 * Both layouts pad for the top and horizontal safe-drawing insets, put the caller's content in a
 * weighted box that takes the leftover space, and can overlay the add button at its bottom end.
 * Navigation holds no state of its own: the current page comes in as a parameter, each tile's
 * selection is worked out by comparing against it, and taps only report a target page through
 * onPage. The rail can also show a card for the running item, and BrandMark draws the logo at the
 * top of the rail.
 */
package live.today.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import live.today.app.R
import live.today.app.data.Live
import live.today.app.ui.components.Hairline
import live.today.app.ui.components.Icon
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.components.rememberNow
import live.today.app.ui.theme.Today
import live.today.app.ui.theme.boardCanvas
import live.today.app.ui.today.AddButton

/** True when the screen is at least 720dp wide. */
@Composable
fun isWide(): Boolean = LocalConfiguration.current.screenWidthDp >= 720

/**
 * Main app frame: on wide screens a side rail next to the content,
 * otherwise the content above a bottom tab bar.
 */
@Composable
internal fun MainShell(
    page: Page,
    onPage: (Page) -> Unit,
    showAddButton: Boolean,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
    wide: Boolean = isWide(),
    live: Live? = null,
    startedAt: Long? = null,
    content: @Composable () -> Unit
) {
    // Colors are read once here and shared by both layout branches.
    val c = Today.colors
    // The wide branch returns early, so the Column below only builds the narrow layout.
    if (wide) {
        // Only the top and horizontal insets are applied here, so the content box can extend under
        // the navigation bar while the rail and add button pad themselves for it.
        Row(
            modifier
                .fillMaxSize()
                .boardCanvas()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // The rail has a fixed 76dp width, and the weight(1f) box beside it takes whatever
            // width is left.
            Rail(page, onPage, live, startedAt)
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
            ) {
                content()
                // The button is declared after the content so the Box draws it on top of the page.
                if (showAddButton) {
                    AddButton(
                        onAdd,
                        Modifier
                            .align(Alignment.BottomEnd)
                            .navigationBarsPadding()
                    )
                }
            }
        }
        return
    }
    Column(
        modifier
            .fillMaxSize()
            .boardCanvas()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Because of weight(1f), the tab bar is measured first and the content gets all the
        // remaining height.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            content()
            if (showAddButton) {
                // No navigationBarsPadding here, because the tab bar below already sits above the
                // system navigation bar.
                AddButton(onAdd, Modifier.align(Alignment.BottomEnd))
            }
        }
        // The tab bar paints a nearly opaque surface and pads itself for the navigation bar, so
        // its tabs stay above it.
        Column(
            Modifier
                .fillMaxWidth()
                .background(c.surface.copy(alpha = 0.95f))
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Hairline()
            // selectableGroup lets accessibility services treat the five tabs as one group. Each
            // tab gets weight(1f), so they split the width equally.
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectableGroup(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // A tab is selected only when the current page matches its page exactly.
                TabItem(stringResource(R.string.nav_list), TodayIcon.Checklist, page == Page.SCHEDULE, Modifier.weight(1f)) { onPage(Page.SCHEDULE) }
                TabItem(stringResource(R.string.nav_grid), TodayIcon.Grid, page == Page.TIMELINE, Modifier.weight(1f)) { onPage(Page.TIMELINE) }
                TabItem(stringResource(R.string.tab_farm), TodayIcon.Farm, page == Page.FARM, Modifier.weight(1f)) { onPage(Page.FARM) }
                TabItem(stringResource(R.string.tab_review), TodayIcon.Review, page == Page.REVIEW, Modifier.weight(1f)) { onPage(Page.REVIEW) }
                // Pages without their own tab are reached through "More".
                TabItem(
                    stringResource(R.string.tab_more),
                    TodayIcon.More,
                    page == Page.MORE || page == Page.ITEMS || page == Page.REPEATS || page == Page.USAGE || page == Page.CONTACT,
                    Modifier.weight(1f)
                ) { onPage(Page.MORE) }
            }
        }
    }
}

/**
 * Renders one bottom tab at least 62dp tall. Its selected state is set in semantics and exposed
 * with the Tab role, and selection switches both the icon and the label between ink and ink3.
 */
@Composable
private fun TabItem(label: String, icon: TodayIcon, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val c = Today.colors
    Column(
        modifier
            .heightIn(min = 62.dp)
            .semantics { this.selected = selected }
            .pressClick(role = Role.Tab, onClick = onClick)
            .padding(vertical = 9.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, tint = if (selected) c.ink else c.ink3, size = 22.dp)
        Text(
            text = label,
            color = if (selected) c.ink else c.ink3,
            style = Today.type.tab,
            maxLines = 1,
            modifier = Modifier.padding(start = 2.dp, top = 4.dp, end = 2.dp)
        )
    }
}

/**
 * Renders the narrow side rail. A scrollable list of tiles fills the height, and a running-item
 * card can sit pinned below it.
 */
@Composable
private fun Rail(page: Page, onPage: (Page) -> Unit, live: Live?, startedAt: Long?) {
    val c = Today.colors
    // drawBehind draws a 1dp seam down the right edge, offset 0.5dp inward so the whole stroke
    // stays inside the rail's bounds.
    Column(
        Modifier
            .width(76.dp)
            .fillMaxHeight()
            .background(c.surface.copy(alpha = 0.78f))
            .drawBehind { drawLine(c.seam, Offset(size.width - 0.5.dp.toPx(), 0f), Offset(size.width - 0.5.dp.toPx(), size.height), 1.dp.toPx()) }
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // weight(1f) combined with verticalScroll lets the tiles scroll on short screens while
        // RailNow keeps its place at the bottom.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .selectableGroup(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            BrandMark(Modifier
                .padding(top = 16.dp, bottom = 14.dp)
                .size(26.dp))
            RailTile(stringResource(R.string.nav_list), TodayIcon.Checklist, page == Page.SCHEDULE) { onPage(Page.SCHEDULE) }
            RailTile(stringResource(R.string.nav_grid), TodayIcon.Grid, page == Page.TIMELINE) { onPage(Page.TIMELINE) }
            RailTile(stringResource(R.string.tab_farm), TodayIcon.Farm, page == Page.FARM) { onPage(Page.FARM) }
            RailTile(stringResource(R.string.tab_review), TodayIcon.Review, page == Page.REVIEW) { onPage(Page.REVIEW) }
            // A short 28x1dp rule separates the main pages from the secondary ones.
            Box(Modifier
                .padding(vertical = 8.dp)
                .width(28.dp)
                .height(1.dp)
                .background(c.hair2))
            // Items and Repeats have their own tiles on the rail, so the rail's More tile is not
            // lit for them, unlike the More tab in the bottom bar.
            RailTile(stringResource(R.string.nav_items), TodayIcon.Items, page == Page.ITEMS) { onPage(Page.ITEMS) }
            RailTile(stringResource(R.string.nav_repeats), TodayIcon.Repeats, page == Page.REPEATS) { onPage(Page.REPEATS) }
            // The More tile is selected for MORE, USAGE and CONTACT, and tapping it always
            // navigates to MORE.
            RailTile(
                stringResource(R.string.tab_more),
                TodayIcon.More,
                page == Page.MORE || page == Page.USAGE || page == Page.CONTACT
            ) { onPage(Page.MORE) }
        }
        // Shows the running item when the schedule views are not visible.
        if (live != null && page != Page.SCHEDULE && page != Page.TIMELINE) RailNow(live, startedAt) { onPage(Page.SCHEDULE) }
    }
}

/**
 * Renders one rail tile: a 38dp square that gets an accent fill when selected, with the icon
 * switching to the surface color so it stays visible on the fill. pressScale 0.92 shrinks the tile
 * while it is pressed.
 */
@Composable
private fun RailTile(label: String, icon: TodayIcon, selected: Boolean, onClick: () -> Unit) {
    val c = Today.colors
    Column(
        Modifier
            .width(76.dp)
            .semantics { this.selected = selected }
            .pressClick(role = Role.Tab, pressScale = 0.92f, onClick = onClick)
            .padding(vertical = 5.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier
                .size(38.dp)
                .then(if (selected) Modifier.background(c.accent) else Modifier),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, tint = if (selected) c.surface else c.ink2, size = 20.dp)
        }
        Text(
            label,
            color = if (selected) c.ink else c.ink3,
            style = Today.type.tab,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.padding(start = 2.dp, top = 4.dp, end = 2.dp)
        )
    }
}

@Composable
private fun RailNow(live: Live, startedAt: Long?, onClick: () -> Unit) {
    val c = Today.colors
    val now = rememberNow()
    // Idle needs both a paused item and a start time, so an idle card always has startedAt to
    // count from.
    val idle = startedAt != null && live.paused
    // For example, now − startedAt = 125400 ms gives 125 seconds, which is passed to mmss. A
    // negative difference clamps to 0. The non-null assertion relies on idle already requiring
    // startedAt to be set.
    val time = if (idle) mmss(((now - startedAt!!) / 1000).toInt().coerceAtLeast(0)) else clockText(live, now)
    val ctx = LocalContext.current
    val title = liveTitle(ctx.resources, live)
    // The item title appears only in the description for the non-idle case.
    val nowAria = if (idle) stringResource(R.string.idle_rail_aria) else stringResource(R.string.rail_now_aria, title)
    // The border is 1dp ink3 while paused and 2dp ink while running. clearAndSetSemantics replaces
    // the texts inside with the single nowAria description.
    Column(
        Modifier
            .padding(bottom = 12.dp)
            .width(64.dp)
            .border(if (live.paused) 1.dp else 2.dp, if (live.paused) c.ink3 else c.ink)
            .clearAndSetSemantics { contentDescription = nowAria }
            .pressClick(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // An idle card adds a label above the elapsed time.
        if (idle) {
            Text(stringResource(R.string.idle_title), color = c.ink3, style = Today.type.tab, maxLines = 1)
        }
        // The time is ink2 when idle, ink3 when paused but not idle, and ink otherwise. "tnum"
        // requests tabular figures, so the digits keep a fixed width as the time changes.
        Text(
            time,
            color = if (idle) c.ink2 else if (live.paused) c.ink3 else c.ink,
            maxLines = 1,
            style = Today.type.meta.copy(fontSize = 13.sp, fontFeatureSettings = "tnum")
        )
    }
}

/** App logo mark. */
@Composable
fun BrandMark(modifier: Modifier = Modifier) {
    val ink = Today.colors.ink
    val paper = Today.colors.surface
    val brandDesc = stringResource(R.string.app_name)
    Canvas(modifier = modifier.semantics { contentDescription = brandDesc }) {
        // The logo is designed on a 22-unit grid, and s scales that grid to the canvas's shorter
        // side. A 26dp canvas, for example, gives s = 26/22 dp per unit.
        val s = size.minDimension / 22f
        // Rounded 22x22 shape scaled to the canvas, with a bar cut into its lower half.
        val path = Path().apply {
            // The four cubic segments run clockwise from the top center through each corner, with
            // control points at 1.6 and 20.4 giving the softened square outline.
            moveTo(11f * s, 0f)
            cubicTo(20.4f * s, 0f, 22f * s, 1.6f * s, 22f * s, 11f * s)
            cubicTo(22f * s, 20.4f * s, 20.4f * s, 22f * s, 11f * s, 22f * s)
            cubicTo(1.6f * s, 22f * s, 0f, 20.4f * s, 0f, 11f * s)
            cubicTo(0f, 1.6f * s, 1.6f * s, 0f, 11f * s, 0f)
            close()
        }
        drawPath(path, ink)
        // The bar spans grid x 5–17 and y 11–17, leaving 5 units on each side, so it is centered
        // horizontally. It is painted in the surface color rather than cut out, so it shows the
        // surface color and not whatever lies behind the canvas.
        drawRect(paper, Offset(5f * s, 11f * s), Size(12f * s, 6f * s))
    }
}
