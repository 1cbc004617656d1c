package live.today.app.ui.today

/** The grid's view: one day, three days, or a week. */
enum class GridView { DAY, THREE, WEEK }
