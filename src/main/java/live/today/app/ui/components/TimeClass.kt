/*
 * Defines a three-value enum: WORK, REST or NONE.
 */
package live.today.app.ui.components

enum class TimeClass { WORK, REST, NONE }
