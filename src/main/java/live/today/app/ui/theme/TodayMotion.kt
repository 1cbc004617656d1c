package live.today.app.ui.theme

import live.today.app.core.Clock

/**
 * Параметры анимации темы: включена ли анимация и источник времени `clock`.
 */
data class TodayMotion(
    val animate: Boolean,
    val clock: Clock,
    /** Обновлять ли тикающие значения; по умолчанию совпадает с [animate]. */
    val ticks: Boolean = animate,
)
