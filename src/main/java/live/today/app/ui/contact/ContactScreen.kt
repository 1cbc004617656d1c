package live.today.app.ui.contact

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import live.today.app.R
import live.today.app.data.ContactKind
import live.today.app.data.TodayException
import live.today.app.ui.messageFor
import live.today.app.ui.components.Hairline
import live.today.app.ui.components.IconTap
import live.today.app.ui.components.InkButton
import live.today.app.ui.components.LineButton
import live.today.app.ui.components.Panel
import live.today.app.ui.components.PageHead
import live.today.app.ui.components.SectionTitle
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.boardGutter
import live.today.app.ui.components.pressClick
import live.today.app.ui.theme.Today

/** Maps a failed contact call to the string resource shown for it: the server's
 *  verdict words get their own messages, anything else the shared mapping. */
fun contactError(e: Throwable): Int = when (e) {
   is TodayException.Server -> when (e.message) {
      "wrong" -> R.string.ct_err_wrong
      "expired" -> R.string.ct_err_expired
      "taken" -> R.string.ct_err_taken
      "format" -> R.string.ct_err_format
      else -> R.string.err_generic
   }
   is TodayException.RateLimited -> R.string.ct_err_rate
   else -> messageFor(e)
}

/**
 * The bindings page — one panel with a phone row and an email row. Bound
 * means the value in ink2 beside an unbind button; unbound means the bind
 * button. The same row runs the whole flow: address → code → bound.
 */
@Composable
fun ContactScreen(
   ui: ContactUi,
   cb: ContactCallbacks,
   onBack: () -> Unit,
   modifier: Modifier = Modifier,
) {
   val c = Today.colors
   BackHandler(onBack = onBack)
   Column(modifier.fillMaxSize().background(c.bg)) {
      PageHead(
         stringResource(R.string.ct_title),
         leading = { IconTap(TodayIcon.Left, stringResource(R.string.back), onClick = onBack) },
      )
      // The constraints supply maxWidth, which boardGutter turns into the side padding.
      BoxWithConstraints(Modifier.fillMaxSize()) {
         Column(
            Modifier.fillMaxSize()
               .verticalScroll(rememberScrollState())
               .padding(horizontal = boardGutter(maxWidth)),
         ) {
            SectionTitle(stringResource(R.string.ct_lead))
            Panel {
               ContactRow(ContactKind.PHONE, ui, cb)
               Hairline(color = c.hair)
               ContactRow(ContactKind.EMAIL, ui, cb)
            }
            // A call-level failure while no row is working, inset like the rows.
            if (ui.step == ContactStep.Idle) {
               ui.error?.let {
                  Box(Modifier.padding(horizontal = 14.dp)) { ErrorLine(it) }
               }
            }
            // Leaves 120dp of empty space at the bottom so the last row and its error can scroll
            // clear of the screen edge.
            Spacer(Modifier.height(120.dp))
         }
      }
   }
}

/** One binding row: at rest the name, the bound value and a bind/unbind button;
 *  while its step runs, an entry below, Cancel/action beneath, error line under that. */
@Composable
private fun ContactRow(kind: ContactKind, ui: ContactUi, callbacks: ContactCallbacks) {
   val c = Today.colors
   val t = Today.type
   val name = stringResource(if (kind == ContactKind.PHONE) R.string.ct_phone else R.string.ct_email)
   // A status not yet loaded reads as unbound, so the row shows the none text and the bind button.
   val bound = if (kind == ContactKind.PHONE) ui.status?.phone else ui.status?.email
   val step = ui.step
   // A row counts as working only when the step names its own kind, so the other row stays at rest
   // with its button showing.
   val inStep = (step is ContactStep.Address && step.kind == kind) ||
      (step is ContactStep.Code && step.kind == kind)
   Column(Modifier.fillMaxWidth().padding(horizontal = 14.dp)) {
      // The head line keeps a 56dp minimum height whether or not the row is working.
      Row(
         Modifier.fillMaxWidth().heightIn(min = 56.dp),
         verticalAlignment = Alignment.CenterVertically,
      ) {
         Text(name, Modifier.weight(1f), style = t.task, color = c.ink)
         if (!inStep) {
            // An unbound value falls back to the none text in the fainter ink3.
            Text(bound ?: stringResource(R.string.ct_none),
               Modifier.padding(end = 10.dp),
               style = t.meta,
               color = if (bound != null) c.ink2 else c.ink3)
            val verb = stringResource(if (bound != null) R.string.ct_unbind else R.string.ct_bind)
            Box(
               // The tap target is padded out to at least 44dp.
               Modifier
                  .heightIn(min = 44.dp)
                  .pressClick("$verb $name") { if (bound != null) callbacks.onRemove(kind) else callbacks.onBind(kind) }
                  .padding(horizontal = 4.dp, vertical = 6.dp),
               contentAlignment = Alignment.Center,
            ) {
               Text(verb, Modifier.border(1.dp, c.hair2)
                  .padding(horizontal = 12.dp, vertical = 6.dp),
                  style = t.meta,
                  color = c.ink)
            }
         }
      }
      if (inStep) {
         val value = when (step) {
            is ContactStep.Address -> step.text
            is ContactStep.Code -> step.text
            // Never reached while inStep holds; it only makes the when cover every step.
            ContactStep.Idle -> ""
         }
         val code = step is ContactStep.Code
         // The Go key and the action button share this, sending the address or verifying the code
         // depending on the step.
         val emit = { if (code) callbacks.onVerify() else callbacks.onSend() }
         Entry(
            value = value,
            onValueChange = callbacks.onText,
            placeholder = stringResource(
               when {
                  code -> R.string.ct_code_hint
                  kind == ContactKind.PHONE -> R.string.ct_phone_hint
                  else -> R.string.ct_email_hint
               }),
            keyboard = when {
               // NumberPassword gives a digit keypad and masks what is typed.
               code -> KeyboardType.NumberPassword
               kind == ContactKind.PHONE -> KeyboardType.Phone
               else -> KeyboardType.Email
            },
            onDone = emit,
            refocus = code,
         )
         // Cancel · action. The bottom gutter is left to the error line when one shows.
         Row(Modifier.fillMaxWidth().padding(top = 10.dp,
            bottom = if (ui.error != null) 0.dp else 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            LineButton(stringResource(R.string.cancel), Modifier.weight(1f),
               onClick = callbacks.onCancel)
            InkButton(
               stringResource(if (code) R.string.ct_confirm else R.string.ct_send),
               Modifier.weight(1f),
               enabled = !ui.busy && (if (code) value.length == 6 else value.isNotBlank()),
               onClick = emit,
            )
         }
         // The error line brings its own 14dp below.
         ui.error?.let { ErrorLine(it) }
      }
   }
}

/** A call-level error in meta type, announced politely. Carries its own
 *  spacing, 8dp above and 14dp below; the caller adds nothing. */
@Composable
private fun ErrorLine(@StringRes msg: Int) {
   Text(stringResource(msg),
      Modifier.padding(top = 8.dp, bottom = 14.dp)
         .semantics { liveRegion = LiveRegionMode.Polite },
      style = Today.type.meta,
      color = Today.colors.ink)
}

/** A single-line text entry with a placeholder, a focus-coloured border and
 *  the Go key wired to [onDone]. */
@Composable
private fun Entry(
   value: String,
   onValueChange: (String) -> Unit,
   placeholder: String,
   keyboard: KeyboardType,
   onDone: () -> Unit,
   refocus: Any?,
) {
   val c = Today.colors
   // Tracks focus only to switch the border from hair2 to ink.
   var focused by remember { mutableStateOf(false) }
   val focus = remember { FocusRequester() }
   // Request focus when the entry appears and again whenever [refocus] changes;
   // a failed request is ignored.
   LaunchedEffect(refocus) { runCatching { focus.requestFocus() } }
   Box(
      Modifier.fillMaxWidth().heightIn(min = 48.dp)
         .background(c.surface)
         .border(1.dp, if (focused) c.ink else c.hair2)
         .padding(horizontal = 12.dp, vertical = 10.dp),
      contentAlignment = Alignment.CenterStart,
   ) {
      // The placeholder sits under the field only while it is empty. It shares the field's 16sp
      // size and 24sp line height, so the two line up.
      if (value.isEmpty()) {
         Text(placeholder, style = Today.type.task.copy(fontSize = 16.sp, lineHeight = 24.sp), color = c.ink3)
      }
      val mono = Today.type.task.copy(fontSize = 16.sp, lineHeight = 24.sp, color = c.ink)
      BasicTextField(
         value = value,
         onValueChange = onValueChange,
         singleLine = true,
         textStyle = mono,
         cursorBrush = SolidColor(c.ink),
         keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = ImeAction.Go),
         keyboardActions = KeyboardActions(onGo = { onDone() }),
         modifier = Modifier.fillMaxWidth()
            .focusRequester(focus)
            .semantics { contentDescription = placeholder }
            .onFocusChanged { focused = it.isFocused },
      )
   }
}
