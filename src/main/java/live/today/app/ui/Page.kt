package live.today.app.ui

/** 主体区页面。*/
internal enum class Page { SCHEDULE, TIMELINE, FARM, REVIEW, ITEMS, REPEATS, MORE, USAGE, CONTACT }
