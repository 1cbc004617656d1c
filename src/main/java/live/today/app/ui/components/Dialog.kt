package live.today.app.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.ui.theme.Today

/** Max content width for sheet/dialog cards. */
val SheetMaxWidth = 560.dp


/**
 * Makes this element a pointer-input target, so taps on its padding or empty
 * space don't fall through to what lies beneath. Child controls still receive
 * their taps.
 */
fun Modifier.swallowTouches(): Modifier =
    pointerInput(Unit) { awaitEachGesture { awaitFirstDown(requireUnconsumed = false) } }

/** Full-screen dimmed scrim that dismisses on tap. */
@Composable
fun Scrim(onDismiss: () -> Unit) {
    val colors = Today.colors
    // Without indication, a tap shows no full-screen ripple. The click label still names the
    // action for accessibility services.
    Box(
        Modifier
            .fillMaxSize()
            .background(if (colors.isDark) Color.Black.copy(alpha = 0.5f) else Color.Black.copy(alpha = 0.28f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = stringResource(R.string.close),
                onClick = onDismiss,
            ),
    )
}

/**
 * Bottom-anchored modal card over a dimmed scrim. Tapping the scrim, the close
 * button or pressing back dismisses it. [title] is shown as the card's heading
 * and used as its pane title.
 */
@Composable
fun BottomCard(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = Today.colors
    // Back is consumed while this card is composed, so it dismisses the card rather than leaving
    // the screen.
    BackHandler(onBack = onDismiss)
    Box(Modifier.fillMaxSize()) {
        // The scrim is placed first so the card draws above it in the Box.
        Scrim(onDismiss)
        // Modifier order matters. The insets come before shadow and background, so the card rises
        // above the keyboard and navigation bar instead of painting behind them. swallowTouches
        // comes after background, so taps on the card never reach the scrim. Padding comes last
        // and stays inside the background. End padding is only 8 because the close button sits at
        // that edge; the inner column adds 12 more, giving 20 to match the start.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .widthIn(max = SheetMaxWidth)
                .fillMaxWidth()
                .imePadding()
                .navigationBarsPadding()
                .shadow(16.dp)
                .background(colors.surface)
                .swallowTouches()
                .semantics { paneTitle = title }
                .padding(start = 20.dp, top = 8.dp, end = 8.dp, bottom = 20.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title takes the remaining width, keeping the close button at the end even
                // when a long title wraps.
                Text(
                    title,
                    Modifier.weight(1f).semantics { heading() },
                    color = colors.ink,
                    style = Today.type.panelTitle,
                )
                IconTap(TodayIcon.Close, stringResource(R.string.close), tint = colors.ink2,
                    onClick = onDismiss)
            }
            Column(Modifier.padding(top = 4.dp, end = 12.dp)) {
                content()
            }
        }
    }
}
