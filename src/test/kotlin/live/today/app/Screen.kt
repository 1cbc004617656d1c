package live.today.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Reads and drives an activity's Compose UI through its semantics, as a person would: by the texts shown. */
class Screen(private val activity: Activity) {

    fun idle() {
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun roots(): List<ViewRootForTest> {
        val found = mutableListOf<ViewRootForTest>()
        fun walk(v: View) {
            if (v is ViewRootForTest) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Dialogs and popups have windows of their own.
        val views = listOf(activity.window.decorView) + windowViews()
        views.distinct().forEach(::walk)
        return found
    }

    private fun windowViews(): List<View> = try {
        val wm = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        (wm.javaClass.getMethod("getRootViews", android.os.IBinder::class.java).invoke(wm, null) as? List<View>).orEmpty()
    } catch (e: ReflectiveOperationException) {
        emptyList()
    }

    private fun nodes(): List<SemanticsNode> = roots().flatMap { root ->
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        all
    }

    private fun textOf(n: SemanticsNode): String? =
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
            ?: n.config.getOrNull(SemanticsProperties.EditableText)?.text
            ?: n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")

    /** Every text and content description on screen, in tree order. */
    fun texts(): List<String> = nodes().mapNotNull(::textOf).filter { it.isNotBlank() }

    fun has(text: String): Boolean = texts().any { it.contains(text) }

    private fun find(text: String): SemanticsNode =
        nodes().firstOrNull { textOf(it) == text } ?: nodes().firstOrNull { textOf(it)?.contains(text) == true }
            ?: error("\"$text\" is not on screen: ${texts()}")

    /** Clicks the node showing [text], or the nearest ancestor that can be clicked. */
    fun click(text: String) {
        var n: SemanticsNode? = find(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: return fail("\"$text\" can't be clicked")
        action()
        idle()
    }

    /** Types [value] into the text field showing [text] (its label, hint or current value). */
    fun type(text: String, value: String) {
        var n: SemanticsNode? = find(text)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        n?.config?.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(value)) ?: fail("no field at \"$text\"")
        idle()
    }

    /** Waits, running the main looper, until [text] shows; fails after [ms]. */
    fun waitFor(text: String, ms: Long = 10_000) {
        val end = System.currentTimeMillis() + ms
        while (!has(text)) {
            if (System.currentTimeMillis() > end) fail("\"$text\" never showed: ${texts()}")
            idle()
            Thread.sleep(20)
        }
    }
}
