package live.today.app.prompts

/** Whether `/presence` was last told that this phone is in use. */
interface PresenceMemory {
    /**
     * Kept across checks, so an end is reported only after a reported start.
     */
    var active: Boolean
}
