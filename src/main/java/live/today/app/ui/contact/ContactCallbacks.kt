/*
 * Groups the contact section's event handlers into one value that can be passed around.
 */
package live.today.app.ui.contact

import live.today.app.data.ContactKind

/**
 * Every handler defaults to doing nothing, so callers need to pass only the handlers they use.
 */
data class ContactCallbacks(
    val onBind: (ContactKind) -> Unit = {},
    val onText: (String) -> Unit = {},
    val onSend: () -> Unit = {},
    val onVerify: () -> Unit = {},
    val onCancel: () -> Unit = {},
    val onRemove: (ContactKind) -> Unit = {},
)
