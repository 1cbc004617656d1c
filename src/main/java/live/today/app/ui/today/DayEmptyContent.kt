/*
 * Shows a centered two-line placeholder as a lazy list item when a day has nothing in it: a main
 * message in the task text style, with a smaller hint below it in the meta style. Text colors come
 * from the TodayColors passed to the constructor, and typography comes from Today.type.
 */
package live.today.app.ui.today

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.ui.theme.Today
import live.today.app.ui.theme.TodayColors

/** Empty-day hint (Column composable). */
internal class DayEmptyContent(private val colors: TodayColors) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
                                // The 36dp vertical padding leaves space above and below the
                                // placeholder, and the horizontal padding is 0, so the column
                                // spans the full row width.
                                Column(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(stringResource(R.string.day_empty), color = colors.ink2,
                                    style = Today.type.task)
                                // The 6dp top padding separates the hint from the message, and
                                // ink3 gives it a different color from the message's ink2.
                                Text(stringResource(R.string.day_empty_hint),
                                    modifier = Modifier.padding(top = 6.dp),
                                    color = colors.ink3, style = Today.type.meta)
                            }
    }
}
