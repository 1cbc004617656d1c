/*
 * A no-argument function object that forwards to the contact view model's send.
 */
package live.today.app.ui

import live.today.app.ui.contact.ContactViewModel

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class ContactSendRef(private val vm: ContactViewModel) : () -> Unit {
    override fun invoke() = vm.send()
}
