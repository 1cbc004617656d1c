package live.today.app.data

/** A participant's contact methods; [count] is how many of them are set. */
data class ContactStatus(
    val phone: String?,
    val email: String?,
) {
    /**
     * Recomputed on every read and ranges from 0 to 2; an empty string still counts as set.
     */
    val count: Int get() = listOfNotNull(phone, email).size
}
