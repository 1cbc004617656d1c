package live.today.app.ui.contact

import live.today.app.R
import live.today.app.data.ContactKind
import live.today.app.data.ContactStatus
import live.today.app.eventually
import live.today.app.ui.StandIn
import live.today.app.ui.stdout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The contact page's model as MainRoute builds it, against the stand-in, which "sends" its codes to its log. */
@RunWith(RobolectricTestRunner::class)
class ContactViewModelTest {
    private val st = StandIn()
    private val contact = ContactViewModel(st.repo)

    @After fun stop() = st.close()

    /** Sends the code for the address typed and returns it as the stand-in wrote it out. */
    private fun sendCode(to: String): String {
        val log = stdout {
            contact.send()
            eventually<Boolean> { contact.ui.value.step is ContactStep.Code }
        }
        return Regex("to \\Q$to\\E: your Today code is (\\d{6})").find(log)!!.groupValues[1]
    }

    @Test
    fun `an address is bound with the code sent to it, shows in the status and is removed, a bad address or a code asked again too soon is refused`() {
        contact.reload()
        assertEquals(ContactStatus(null, null), eventually { contact.ui.value.status })
        contact.bind(ContactKind.PHONE)
        contact.text("12")
        contact.send()
        eventually { contact.ui.value.error == R.string.ct_err_format }
        assertEquals(ContactStep.Address(ContactKind.PHONE, "12"), contact.ui.value.step)
        // a second code asked for too soon is refused; the form can be left and opened again
        contact.text("+49 151 2345678")
        sendCode("+49 151 2345678")
        contact.cancel()
        contact.bind(ContactKind.PHONE)
        contact.text("+49 151 2345678")
        contact.send()
        eventually { contact.ui.value.error == R.string.ct_err_rate }
        assertEquals(ContactStep.Address(ContactKind.PHONE, "+49 151 2345678") to false, contact.ui.value.step to contact.ui.value.busy)

        contact.bind(ContactKind.EMAIL)
        contact.text(" sam@example.org ")
        val code = sendCode("sam@example.org")
        assertEquals(ContactStep.Code(ContactKind.EMAIL, "sam@example.org"), contact.ui.value.step)
        contact.text("12a3-45678")
        assertEquals("123456", (contact.ui.value.step as ContactStep.Code).text)
        contact.text(code)
        contact.verify()
        eventually { contact.ui.value.step == ContactStep.Idle }
        assertEquals(ContactStatus(null, "sam@example.org"), contact.ui.value.status)

        contact.remove(ContactKind.EMAIL)
        eventually { contact.ui.value.status == ContactStatus(null, null) }
    }
}
