/*
 * A function object that passes each contact kind it receives to the contact view model's remove.
 */
package live.today.app.ui

import live.today.app.data.ContactKind
import live.today.app.ui.contact.ContactViewModel

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class ContactRemoveRef(private val vm: ContactViewModel) : (ContactKind) -> Unit {
    override fun invoke(kind: ContactKind) = vm.remove(kind)
}
