/*
 * A function object that passes each contact kind it receives to the contact view model's bind.
 */
package live.today.app.ui

import live.today.app.data.ContactKind
import live.today.app.ui.contact.ContactViewModel

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class ContactBindRef(private val vm: ContactViewModel) : (ContactKind) -> Unit {
    override fun invoke(kind: ContactKind) = vm.bind(kind)
}
