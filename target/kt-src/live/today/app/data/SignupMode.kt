package live.today.app.data

/**
 * Exactly three modes; an exhaustive when must handle all of them.
 */
enum class SignupMode { OPEN, INVITE, CLOSED }
