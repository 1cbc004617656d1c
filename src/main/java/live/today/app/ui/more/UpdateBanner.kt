/*
 * Pairs a version string with notes that may be null.
 */
package live.today.app.ui.more

data class UpdateBanner(val version: String, val notes: String?)
