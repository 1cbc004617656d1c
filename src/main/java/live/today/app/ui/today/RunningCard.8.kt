/*
 * Renders one job as a rounded card with a header (basis badge, project, goal), an optional metric
 * bar and a meta line showing the agent and current activity. A phase strip is shown when there is
 * no progress value, followed by selectable path and command rows with copy buttons, the
 * background fold and the more sub-action. The only state the card holds is whether the background
 * list is folded. The more flag belongs to the caller: it comes in as `more`, and the switch
 * reports back through `onToggleMore` and `onAskNotifyPermission`.
 */
package live.today.app.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.today.app.R
import live.today.app.ui.components.Icon
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.isWide
import live.today.app.ui.theme.Today

// 作品卡
// ──────────────────────────────────────────────────────────────────────────

/**
 * 作品卡。basis 为 VERIFIED 时左侧 3dp 绿线;背景多于一项时**折叠**
 * (点折叠行可展开)。文件路径区由 SelectionContainer 包裹,可手动复制。
 */
@Composable
fun RunningCard(
    job: Job,
    more: Boolean,
    onToggleMore: () -> Unit,
    /** 「更多」二态开关的开 → 交给首页弹询问卡片。 */
    onAskNotifyPermission: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val colors = Today.colors
    // The stripe is drawn only when the basis equals VERIFIED; every other basis value leaves the
    // left edge plain.
    val greenLine = job.basis == Basis.VERIFIED

    // Keying remember on job.id and job.bg.size resets the fold whenever the card shows another
    // job or the background count changes. For example, one background item starts expanded
    // (false), while three start folded (true).
    var bgFolded by remember(job.id, job.bg.size) { mutableStateOf(job.bg.size > 1) }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surface)
            .border(0.5.dp, colors.hair, RoundedCornerShape(14.dp)),
    ) {
        // 验证绿线,独立占左侧 3dp,不挡住圆角内容
        if (greenLine) {
            // This stripe is declared before the Column inside the same Box, so the Column's
            // content is drawn on top of it.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(3.dp)
                    .fillMaxHeight()
                    .background(colors.wash),
            )
        }
        Column {
            // Head
            Row(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 15.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weight gives this text column all the row width left after the 30dp info
                // button, so a long goal wraps instead of pushing the button off the card.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        BasisBadge(job.basis, job.progress)
                        Text(job.project, style = Today.type.mono, color = colors.ink3)
                    }
                    Text(job.goal, style = Today.type.title, color = colors.ink)
                }
                IconButton(onClick = {}, modifier = Modifier.size(30.dp)) {
                    Icon(TodayIcon.Info, tint = colors.ink3, size = 15.dp)
                }
            }

            // 目标指标区(有才画)
            if (job.progress is Progress.Bar) {
                // Only a Progress.Bar draws a metric. Any other progress value, including null,
                // gets the 15dp spacer instead, so the meta row keeps a similar gap from the
                // header.
                MetricProgress(job.progress, Modifier.padding(start = 16.dp, end = 16.dp, top = 11.dp))
            } else {
                // The top padding on an empty Spacer is what produces the 15dp gap, since the
                // Spacer has no size of its own.
                Spacer(modifier = Modifier.padding(top = 15.dp))
            }

            // Meta 行
            val nowText = job.currentExec?.text ?: job.statusLine
            // The current exec text wins over statusLine. When both are null, only the agent item
            // is shown and the dot item is skipped.
            Row(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 13.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MetaItem(TodayIcon.Sparkle, job.agent, colors.ink3)
                nowText?.let {
                    // Ellipsizing keeps a long activity line from pushing the row wider than the
                    // card.
                    MetaItem(TodayIcon.Dot, it, colors.ink2, ellipsize = true)
                }
            }

            // 分阶段进度条(无连续值 + phases[] 时用)
            // 每段一条窄 bar;current 那段用 accent 高亮填充。
            val phases = job.phases.filterNotNull()
            // Null phase entries are dropped first. The strip then appears only when progress is
            // exactly null, so any non-null progress hides phases even if it is not a Bar, and a
            // single phase draws nothing because of the size check below.
            if (job.progress == null && phases.isNotEmpty()) {
                // ≥2 段时每段一条窄 bar + 阶段名
                if (phases.size >= 2) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, end = 16.dp, top = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each segment has weight 1f, so the segments share the row width equally
                        // after the 4dp gaps. For example, five phases give five equal bars with
                        // four gaps between them.
                        phases.forEachIndexed { i, ph ->
                            val cur = ph.state == "current"
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(4.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(if (cur) colors.accent else colors.hair),
                            )
                        }
                    }
                    // chip / 正在哪段:current 那段的 note(没有取它的 name)
                    val cur = phases.firstOrNull { it.state == "current" } ?: phases.firstOrNull()
                    // The label uses the current phase's note, or its name when the note is empty.
                    // If no phase is marked "current", the first phase is used. For example,
                    // phases [done "A", current "B" with note ""] give the label "B".
                    val label = cur?.let { it.note.ifEmpty { it.name } } ?: "${phases.size} 段"
                    Box(modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp)) {
                        Text(label, style = Today.type.mini, color = colors.ink3)
                    }
                }
            }

            // 文件路径区 — SelectionContainer,可手动复制
            Row(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SelectionContainer(modifier = Modifier.weight(1f)) {
                    // The path is capped at two lines; SelectionContainer lets the user select and
                    // copy it by hand.
                    Text(job.path, style = Today.type.mono, color = colors.ink3, maxLines = 2)
                }
                // The copy button receives the full job.path, independent of how the text is laid
                // out above.
                MiniCopy(job.path)
            }

            // 运行命令区
            if (job.cmd.isNotEmpty()) {
                // The command row appears only for a non-empty cmd, so jobs without a command skip
                // the block entirely.
                Row(
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SelectionContainer(modifier = Modifier.weight(1f)) {
                        Box {
                            CodeBlock(job.cmd)
                        }
                    }
                    // The 20dp start padding separates the copy button from the code block, which
                    // takes the remaining width through its weight.
                    Box(modifier = Modifier.padding(start = 20.dp)) {
                        MiniCopy(job.cmd)
                    }
                }
            }

            // 背景折叠行
            if (job.bg.isNotEmpty()) {
                // expanded is the inverse of bgFolded. Tapping the fold row flips only this card's
                // local state and does not notify the caller.
                BackgroundFold(
                    list = job.bg,
                    expanded = !bgFolded,
                    onClick = { bgFolded = !bgFolded },
                    hairline = true,
                )
            }

            // 「更多」二态开关:[more] 只控是否再展开飞行 / 后台区。
            SubAction(
                moreOn = more, onClick = onToggleMore,
                onAsk = onAskNotifyPermission,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

// ──────────────────────────────────────────────────────────────────────────
