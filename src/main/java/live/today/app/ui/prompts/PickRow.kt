/*
 * Holds one pickable row: an id, a title and optional meta text.
 */
package live.today.app.ui.prompts

/**
 * Being a data class, two rows are equal only when id, title and meta all match.
 */
data class PickRow(val id: String, val title: String, val meta: String?)
