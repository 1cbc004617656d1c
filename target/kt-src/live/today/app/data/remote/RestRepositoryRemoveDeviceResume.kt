package live.today.app.data.remote

/** Resumes a suspended [RestRepository.removeDevice] call. */
internal suspend fun RestRepository.removeDeviceResume() = removeDevice(deviceId = null)
