/*
 * Builds one AnnotatedString from the pieces in order, wrapping each piece that has an href in a
 * URL link drawn with the given style, underlined by default.
 */
@file:JvmName("LinksKt")

package live.today.app.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink

/** [Links] 구간을 AnnotatedString으로 */
fun linkedText(
    pieces: List<Links.Piece>,
    style: TextLinkStyles = TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline)),
): AnnotatedString = buildAnnotatedString {
    for (p in pieces) {
        val href = p.href
        // Pieces without an href go in as plain text, so the result's characters are always the
        // pieces' texts joined in order.
        if (href == null) {
            append(p.text)
        } else {
            withLink(LinkAnnotation.Url(href, style)) { append(p.text) }
        }
    }
}
