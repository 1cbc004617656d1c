/*
 * A no-argument function object that forwards to the contact view model's cancel.
 */
package live.today.app.ui

import live.today.app.ui.contact.ContactViewModel

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class ContactCancelRef(private val vm: ContactViewModel) : () -> Unit {
    override fun invoke() = vm.cancel()
}
