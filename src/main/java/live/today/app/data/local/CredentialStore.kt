package live.today.app.data.local

import live.today.app.data.Credentials

/** Keeps the signed-in credentials between launches. */
interface CredentialStore {
    /** The saved credentials, or null when there are none. */
    fun load(): Credentials?

    /** Replaces whatever was saved with [c]. */
    fun save(c: Credentials)

    fun clear()
}
