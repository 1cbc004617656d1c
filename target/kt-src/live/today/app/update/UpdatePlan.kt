package live.today.app.update

/**
 * Four payload-free outcomes; callers match on these singleton objects.
 */
sealed interface UpdatePlan {
    data object UpToDate : UpdatePlan
    data object KnownBad : UpdatePlan
    data object Downloaded : UpdatePlan
    data object Download : UpdatePlan
}
