package live.today.app.ui.today

data class RowFlash(
    val taskId: String,
    val clock: String,
    val at: Long = System.nanoTime(), // creation time; keeps otherwise identical flashes distinct
) {
    /**
     * copy() does not carry this over, so a copied flash starts unglowed.
     */
    var glowed: Boolean = false // not part of equals/hashCode
}
