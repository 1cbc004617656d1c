/*
 * Drives the contact-binding screen: every action updates one MutableStateFlow of ContactUi, and
 * ui exposes it read-only. A binding runs as bind, text, send, text, verify: send moves the step
 * from Address to Code only after the repository accepts the address, and verify returns to Idle
 * with the new status. send, verify and remove set busy before launching and return early while it
 * is set, so a second request is ignored until the first finishes. A TodayException from any of
 * these three clears busy and sets error through fail.
 */
package live.today.app.ui.contact

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import live.today.app.data.ContactKind
import live.today.app.data.ContactStatus
import live.today.app.data.TodayException
import live.today.app.data.TodayRepository

/** 連絡手段の登録（Bind）: 状態読み込み・コード送信・確認・解除。 */
class ContactViewModel(private val repo: TodayRepository) : ViewModel() {

    private val state = MutableStateFlow(ContactUi())

    val ui: StateFlow<ContactUi> = state.asStateFlow()

    fun reload() {
        viewModelScope.launch {
            try {
                // On failure the previous status stays and neither busy nor error changes.
                val s: ContactStatus = repo.contactStatus()
                state.update { it.copy(status = s) }
            } catch (_: TodayException) {
                // 状態取得の失敗は無視する。
            }
        }
    }

    /** 指定種別の登録フォームを開く。 */
    fun bind(kind: ContactKind) = state.update {
        it.copy(step = ContactStep.Address(kind), error = null)
    }

    /** フォームを閉じる。 */
    fun cancel() = state.update { it.copy(step = ContactStep.Idle, error = null) }

    /** 入力欄の文字列を更新する（コードは数字のみ 6 桁に絞る）。 */
    fun text(v: String) = state.update { s ->
        val step = when (val st = s.step) {
            is ContactStep.Address -> st.copy(text = v)
            is ContactStep.Code -> st.copy(text = v.filter { it.isDigit() }.take(CODE_LENGTH))
            ContactStep.Idle -> ContactStep.Idle
        }
        // Any edit clears the error. In the Code step, input "12a3-4567" becomes "123456".
        s.copy(step = step, error = null)
    }

    /** アドレスへ確認コードを送信し、コード入力へ進む。 */
    fun send() {
        val st = state.value.step as? ContactStep.Address ?: return
        val addr = st.text.trim()
        // The trimmed address is both what gets sent and what the Code step keeps. Blank input or
        // a request already in flight does nothing.
        if (addr.isEmpty() || state.value.busy) return
        state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                repo.requestContactCode(st.kind, addr)
                // Uses the kind and address captured before launch, not whatever the state holds
                // by then.
                state.update { it.copy(busy = false, step = ContactStep.Code(st.kind, addr)) }
            } catch (e: TodayException) {
                fail(e)
            }
        }
    }

    /** 6 桁コードを確認する。 */
    fun verify() {
        val st = state.value.step as? ContactStep.Code ?: return
        // text() already keeps only digits, so a length of exactly 6 means a complete numeric
        // code.
        if (st.text.length != CODE_LENGTH || state.value.busy) return
        state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val s = repo.verifyContact(st.kind, st.address, st.text)
                // Success closes the form and replaces status with the one the repository returns.
                state.update { it.copy(busy = false, status = s, step = ContactStep.Idle) }
            } catch (e: TodayException) {
                fail(e)
            }
        }
    }

    /** 指定種別の連絡手段を解除する。 */
    fun remove(kind: ContactKind) {
        // Works from any step and leaves an open form as it is.
        if (state.value.busy) return
        state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val s = repo.removeContact(kind)
                state.update { it.copy(busy = false, status = s) }
            } catch (e: TodayException) {
                fail(e)
            }
        }
    }

    /**
     * Keeps the current step, so the entered text survives and the user can retry.
     */
    private fun fail(e: TodayException) {
        state.update { it.copy(busy = false, error = contactError(e)) }
    }

    companion object {
        const val CODE_LENGTH = 6
    }
}
