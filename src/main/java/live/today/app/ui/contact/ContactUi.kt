package live.today.app.ui.contact

import live.today.app.data.ContactStatus

/**
 * State of the contact bind section.
 */
data class ContactUi(
    val status: ContactStatus? = null,
    val step: ContactStep = ContactStep.Idle,
    /** A bind step is running. */
    val busy: Boolean = false,
    /** Error of the last failed bind step, when there is one. */
    val error: Int? = null,
)
