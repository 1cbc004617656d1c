/*
 * Four filter choices for items: open, unscheduled, done, or all.
 */
package live.today.app.ui.items

enum class ItemsFilter { OPEN, UNSCHEDULED, DONE, ALL }
