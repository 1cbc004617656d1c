package live.today.app.update

import kotlinx.serialization.Serializable

/**
 * Defaults make every JSON key optional; absent keys decode as zero or empty.
 */
@Serializable
data class UpdateManifest(
    val versionCode: Long = 0,
    val versionName: String = "",
    val url: String = "",
    val sha256: String = "",
    val size: Long = 0,
    val notes: String? = null,
)
