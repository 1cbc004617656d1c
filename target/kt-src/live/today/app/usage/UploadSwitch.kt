package live.today.app.usage

interface UploadSwitch {
    val on: Boolean
    /** zda systém omezuje aplikaci na pozadí */
    val backgroundRestricted: Boolean get() = false
    /**
     * By default this does nothing, reports no restriction and has no upload time.
     */
    fun openBatterySettings() = Unit
    /** kdy se naposledy něco odevzdalo na server */
    val lastUploadAt: Long? get() = null
    fun set(on: Boolean)
}
