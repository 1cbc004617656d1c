package live.today.app.data.remote

/** Resumes a suspended [RestRepository.signOut] call. */
internal suspend fun RestRepository.signOutResume() = signOut()
