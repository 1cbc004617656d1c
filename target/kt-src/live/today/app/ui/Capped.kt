package live.today.app.ui

/** 折叠后的列表：显示的行 [rows] 与收起的其余 [more]。*/
internal data class Capped<T>(val rows: List<T>, val more: List<T>)
