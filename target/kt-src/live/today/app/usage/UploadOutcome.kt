package live.today.app.usage

/** K čemu se upload dopracoval. */
enum class UploadOutcome {
    /** data na serveru */
    DONE,
    /** zkusit znovu později */
    RETRY,
    /** pokus selhal */
    FAILED,
}
