/*
 * Lists the schedule spans that can be shown: day, week or month.
 */
package live.today.app.ui.today

enum class SchedView { DAY, WEEK, MONTH }
