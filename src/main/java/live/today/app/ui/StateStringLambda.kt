/*
 * A string-taking function object that calls handleStringInput with its five held mutable states
 * and the incoming text. Whoever owns those states sees every change the handler makes.
 */
package live.today.app.ui

import androidx.compose.runtime.MutableState

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class StateStringLambda(
    val state0: MutableState<Any?>,
    val state1: MutableState<Any?>,
    val state2: MutableState<Any?>,
    val state3: MutableState<Any?>,
    val state4: MutableState<Any?>,
) : (String) -> Unit {
    override fun invoke(text: String) = handleStringInput(state0, state1, state2, state3, state4, text)
}
