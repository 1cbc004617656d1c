package live.today.app

import live.today.app.data.TodayRepository

/** The session's repository, or null while loading or signed out. */
val Session.repository: TodayRepository?
    get() = when (this) {
        is Session.Remote -> repo
        is Session.Demo -> repo
        // Listed explicitly so a new Session subtype fails to compile here.
        Session.SignedOut, Session.Loading -> null
    }
