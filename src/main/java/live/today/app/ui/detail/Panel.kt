package live.today.app.ui.detail

/** Which panel of the detail sheet is active. */
enum class Panel { DATE, TIME, REMIND, REPEAT, CATEGORY, REST, POMO, ADD, MORE }
