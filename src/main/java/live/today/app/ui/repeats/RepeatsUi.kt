package live.today.app.ui.repeats

import live.today.app.data.RepeatsState

/**
 * The live values needed to render the tab, bundled so the entry point takes
 * one parameter.
 */
data class RepeatsUi(val state: RepeatsState, val offline: Boolean)
