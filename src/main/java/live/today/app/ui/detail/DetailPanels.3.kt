package live.today.app.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.today.app.ui.components.Icon
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.theme.Today

// A selectable row with an optional leading icon, a label, optional trailing text and
// a check mark when selected.

@Composable
private fun MenuRow(label: String, highlighted: Boolean, modifier: Modifier = Modifier, icon: TodayIcon? = null, meta: String? = null, selected: Boolean = false, active: Boolean = true, onClick: () -> Unit) { val c = Today.colors; Row(noTabStop(modifier.fillMaxWidth()).drawWithContent { drawContent(); if (highlighted) focusOutline(c.ink) }.heightIn(min = 48.dp).semantics { this.selected = selected }.pressClick(enabled = active, onClick = onClick).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) { if (icon != null) { Icon(icon, tint = c.ink3, size = 16.dp); Spacer(Modifier.width(12.dp)) }; Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Text(label, color = if (active) c.ink else c.ink3, style = Today.type.task.copy(fontSize = 15.sp), overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f, fill = false)); if (meta != null) Text(meta, color = c.ink3, style = Today.type.meta.copy(fontSize = 12.sp), maxLines = 1, modifier = Modifier.padding(start = 10.dp)) }; if (selected) Icon(TodayIcon.Check, tint = c.ink, size = 16.dp, modifier = Modifier.padding(start = 10.dp)) } }
