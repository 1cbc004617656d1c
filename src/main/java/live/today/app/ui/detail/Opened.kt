/*
 * Records which panel is shown and which panel opened it.
 */
package live.today.app.ui.detail

data class Opened(val kind: Panel, val opener: Panel)
