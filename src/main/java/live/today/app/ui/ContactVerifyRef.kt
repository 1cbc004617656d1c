/*
 * A no-argument function object that forwards to the contact view model's verify.
 */
package live.today.app.ui

import live.today.app.ui.contact.ContactViewModel

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class ContactVerifyRef(private val vm: ContactViewModel) : () -> Unit {
    override fun invoke() = vm.verify()
}
