/*
 * A two-argument function object that forwards a repeat rule and an Int dow to the repeats view
 * model's toggleDay.
 */
package live.today.app.ui

import live.today.app.data.RepeatRule
import live.today.app.ui.repeats.RepeatsViewModel

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class RepeatToggleDayRef(private val vm: RepeatsViewModel) : (RepeatRule, Int) -> Unit {
    override fun invoke(rule: RepeatRule, dow: Int) = vm.toggleDay(rule, dow)
}
