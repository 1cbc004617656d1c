package live.today.app.ui.more

/** Which More dialog is open. */
sealed interface MoreSheet {
    /** Sheet for adding a device. */
    data object Add : MoreSheet

    /** Removal of the device [deviceId]. */
    data class Remove(val deviceId: String) : MoreSheet

    /** Sign-out sheet. */
    data object Logout : MoreSheet

    /** Key of this sheet, readable back by [parse]. */
    fun key(): String = when (this) {
        is Add -> "add"
        is Remove -> "remove:$deviceId"
        is Logout -> "logout"
    }

    companion object {
        /** Rebuilds the open sheet from a saved [key]; `null` when the key names no sheet. */
        fun parse(key: String?): MoreSheet? = when {
            key == "add" -> Add
            key == "logout" -> Logout
            // Only the leading prefix is stripped, so ids containing colons round-trip:
            // "remove:a:b" gives Remove("a:b"). A null key fails this check and yields null.
            key?.startsWith("remove:") == true -> Remove(key.removePrefix("remove:"))
            else -> null
        }
    }
}
