package live.today.app.data

/** What kind of controller a registered device is. */
enum class DeviceKind {
    /** A phone/tablet the user holds. */
    DEVICE,
    /** A CLI (terminal) session. */
    CLI,
    /** An agent session. */
    AGENT,
}
