package live.today.app.data.remote

import kotlinx.serialization.Serializable

// ─── API DTOs ───

@Serializable data class TokenDto(val token: String? = null)
