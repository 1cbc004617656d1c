/*
 * A function object that passes each string it receives to the contact view model's text.
 */
package live.today.app.ui

import live.today.app.ui.contact.ContactViewModel

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class ContactTextRef(private val vm: ContactViewModel) : (String) -> Unit {
    override fun invoke(value: String) = vm.text(value)
}
