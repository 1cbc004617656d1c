/*
 * Passes a name to the repeats view model's add, suspending until it returns a Boolean.
 */
package live.today.app.ui

import live.today.app.ui.repeats.RepeatsViewModel

@Suppress("MemberVisibilityCanBePrivate", "unused")
suspend fun addRepeat(repeats: RepeatsViewModel, name: String): Boolean = repeats.add(name)
