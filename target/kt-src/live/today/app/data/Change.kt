package live.today.app.data

/** Either keep the current value or change it to [To.value]. */
sealed interface Change<out T> {
    /**
     * Typed Change<Nothing> so, with covariant T, one Keep fits every Change<T>.
     */
    data object Keep : Change<Nothing>
    data class To<T>(val value: T) : Change<T>
}
