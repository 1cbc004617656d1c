package live.today.app.data.remote

import kotlinx.serialization.Serializable

// ── DTOs (the /api wire format) ──────────────────────────────────────────────────

@Serializable
data class ContactsDto(val phone: String? = null, val email: String? = null)
