/*
 * Private helpers forward a farm day's gap actions to the view model, keyed by the day's date.
 */
package live.today.app.ui

import live.today.app.data.FarmDay
import live.today.app.data.Gap
import live.today.app.ui.farm.FarmViewModel

private fun farmSkip(model: FarmViewModel, day: FarmDay, gap: Gap) { model.skip(day.date, gap) }
/**
 * A null label is forwarded unchanged.
 */
private fun farmRestTheRest(model: FarmViewModel, day: FarmDay, gaps: List<Gap>, label: String?) { model.restTheRest(day.date, gaps, label) }
