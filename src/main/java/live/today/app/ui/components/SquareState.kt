/*
 * Lists the four states a square can take.
 */
package live.today.app.ui.components

enum class SquareState { TODO, RUNNING, PARKED, DONE }
