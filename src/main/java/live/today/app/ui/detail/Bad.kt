/*
 * Declares two plain constants, TIME and PAST, visible only inside this module.
 */
package live.today.app.ui.detail

internal enum class Bad { TIME, PAST }
