package live.today.app.data.local

/**
 * Persisted by name; a renamed constant reads back as SYSTEM. The settings screen shows the
 * choices in declaration order.
 */
enum class ThemeChoice { SYSTEM, LIGHT, DARK }
