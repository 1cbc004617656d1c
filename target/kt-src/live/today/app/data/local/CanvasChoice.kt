package live.today.app.data.local

/**
 * Persisted by name; a renamed constant reads back as GRADIENT.
 */
enum class CanvasChoice { GRADIENT, SOLID, DOTS, GRID }
