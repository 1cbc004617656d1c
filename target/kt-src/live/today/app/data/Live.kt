package live.today.app.data

/**
 * Live — снимок одной сессии.
 *
 * Счётчик не тикает: `secondsAt()` считает из `baseSeconds` + секунды,
 * прошедшие от `anchorAt` (если не на паузе).
 *
 * Номер помидора (`pomoIndex`) и план (`pomoPlan`) хранятся для помидора.
 */
data class Live(
    val taskId: String,
    val title: String,
    val crumb: List<String>,
    val paused: Boolean,
    val mode: LiveMode,
    val phase: LivePhase = LivePhase.WORK,
    val pomoIndex: Int = 0,
    val pomoPlan: Int? = null,
    val stepIndex: Int = 0,
    val stepTotal: Int = 0,
    // Продолжение steps-цепочки. `hasNext=false` — это был последний шаг.
    val sessionId: String? = null,
    val rootId: String? = null,
    val hasNext: Boolean = false,
    // длина полного блока помидора (сек) — для pomoNoAt / targetSeconds.
    val phaseSeconds: Int = 0,
    val baseSeconds: Int,
    val anchorAt: Long,
    val startedAt: Long? = null,
    // Сессия ещё не начата: блоки помидора не считаются, меню отдыха недоступно.
    val notStarted: Boolean = false,
    val auto: Boolean = false,
    // Цель рестовой сессии (сек); null = не рест.
    val restTarget: Int? = null,
    // Длина отдыха (сек), предлагаемая после pomo-work (см. restOfferSeconds).
    val breakSeconds: Int = 0,
) {
    /** В текущей фазе — помодоро-отдых. */
    val isBreak: Boolean get() = mode == LiveMode.POMODORO && phase == LivePhase.BREAK

    /** Рестовая сессия (см. [restTarget]). */
    val isRestTimer: Boolean get() = restTarget != null

    /** Значение счётчика на момент [now] — считается по времени, без тиков. */
    fun secondsAt(now: Long): Int {
        // Drift is clamped at 0, so a clock earlier than anchorAt never moves the counter
        // backwards. A paused session stays at baseSeconds.
        val drift = if (paused) 0 else ((now - anchorAt) / 1000).toInt().coerceAtLeast(0)
        // Pomodoro counts down and may go below zero. Other modes count up. For example, base 1500
        // and 60 s after the anchor gives 1440 for pomodoro and 1560 otherwise.
        return if (mode == LiveMode.POMODORO) baseSeconds - drift else baseSeconds + drift
    }

    /** Время в текущей фазе (pomo = длина фазы минус остаток, countup = с нуля). */
    fun elapsedSecondsAt(now: Long): Int {
        val s = secondsAt(now)
        // Pomodoro elapsed time is phaseSeconds minus the remainder. With phaseSeconds 1500 and s
        // = -100, elapsed is 1600, which is past one full block.
        return (if (mode == LiveMode.POMODORO) phaseSeconds - s else s).coerceAtLeast(0)
    }

    /**
     * Цель (сек) для заряда колеса: у рестовой сессии — [restTarget], у помидора —
     * [phaseSeconds]. stopwatch/step — null (у них заряд по часу, см. [chargeAt]).
     */
    val targetSeconds: Int?
        get() = restTarget ?: phaseSeconds.takeIf { mode == LiveMode.POMODORO && it > 0 }

    /**
     * Заряд колеса: pomo-work — доля текущего блока; с целью — доля цели в [0, 1];
     * без цели — доля текущего часа.
     */
    fun chargeAt(now: Long): Float {
        // Without a target the charge wraps each hour. For example, 4000 s gives 400/3600.
        val t = elapsedSecondsAt(now)
        return targetSeconds?.let {
            // Pomodoro work wraps per block and is not clamped. With block 1500 and 1600 s
            // elapsed, one block is done and the charge is 100/1500 ≈ 0.067. Here "it" is always
            // above 0.
            if (isPomodoroWork) (t - pomoBlocksAt(now) * it).toFloat() / it
            else (t.toFloat() / it.coerceAtLeast(1)).coerceIn(0f, 1f)
        }
            ?: (t % 3600 / 3600f)
    }

    /** Перелёт сверх цели; для pomo-work и без цели — 0. */
    fun overrunAt(now: Long): Int {
        // Pomodoro work never overruns: excess time rolls into further blocks (see pomoBlocksAt).
        if (isPomodoroWork) return 0
        val target = targetSeconds ?: return 0
        return (elapsedSecondsAt(now) - target).coerceAtLeast(0)
    }

    /** Рабочая фаза обычного помидора (не рест). */
    val isPomodoroWork: Boolean get() = mode == LiveMode.POMODORO && phase == LivePhase.WORK && !isRestTimer

    /** Завершённые блоки помидора на момент [now]. */
    fun pomoBlocksAt(now: Long): Int =
        if (!isPomodoroWork || notStarted || phaseSeconds <= 0) 0 else elapsedSecondsAt(now) / phaseSeconds

    /** Номер помидора = pomoIndex + завершённые блоки. */
    fun pomoNoAt(now: Long): Int = pomoIndex + pomoBlocksAt(now)

    /** Момент конца текущего блока помидора; null вне идущего pomo-work. */
    fun nextBlockAt(now: Long): Long? {
        if (paused || notStarted || !isPomodoroWork || phaseSeconds <= 0) return null
        // Block ends are counted from chronometerBase, not from anchorAt. The toLong() comes
        // before the multiplication so the millisecond product is computed as Long.
        return chronometerBase() + (pomoBlocksAt(now) + 1).toLong() * phaseSeconds * 1000L
    }

    /** База хронометра: момент, от которого отсчитано прошедшее время фазы. */
    fun chronometerBase(): Long =
        anchorAt - elapsedSecondsAt(anchorAt) * 1000L

    /** Момент достижения цели; null в паузе или без цели. */
    fun targetAt(): Long? = if (paused) null
        else targetSeconds?.let { chronometerBase() + it * 1000L }
}
