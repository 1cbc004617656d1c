package live.today.app.data.local

/**
 * Persisted by name; a renamed constant reads back as GRAPHITE.
 */
enum class PaletteChoice { GRAPHITE, BLUE, GREEN, MONO }
