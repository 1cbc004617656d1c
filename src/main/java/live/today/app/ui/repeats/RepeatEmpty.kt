/*
 * Draws the rep_empty string as a lazy-list item in body type, using the ink3 color from the
 * colors it is given.
 */
package live.today.app.ui.repeats

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.ui.theme.Today
import live.today.app.ui.theme.TodayColors

internal class RepeatEmpty(
    private val colors: TodayColors,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            stringResource(R.string.rep_empty),
            style = Today.type.body,
            color = colors.ink3,
            modifier = Modifier.padding(vertical = 36.dp, horizontal = 8.dp),
        )
    }
}
