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
    init {
        // A Compose dispatch left pending by an earlier test in this JVM would keep this one from recomposing.
        unstickCompose()
    }

    fun idle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            // Compose measures on draw, which Robolectric never does: lazy lists compose new items here.
            roots().forEach { it.measureAndLayoutForTest() }
        }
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

    /** Clicks the node showing [text], or the nearest ancestor that can be clicked; [last]: the last one shown (a sheet's button over its page's). */
    fun click(text: String, last: Boolean = false) {
        var n: SemanticsNode? = if (last) nodes().lastOrNull { textOf(it) == text } ?: find(text) else find(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: return fail("\"$text\" can't be clicked")
        action()
        idle()
    }

    /** Clicks the node showing [text] whose click is labelled [action] (a row's "Start" square, not the row). */
    fun click(text: String, action: String) {
        val n = nodes().firstOrNull { textOf(it) == text && it.config.getOrNull(SemanticsActions.OnClick)?.label == action }
            ?: return fail("no \"$action\" on \"$text\"")
        n.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    /** Types [value] into the text field showing [text] (its label, hint or current value). */
    fun type(text: String, value: String) {
        // A field labelled by its content description wins over a placeholder drawn beside it.
        var n: SemanticsNode? = nodes().firstOrNull {
            it.config.getOrNull(SemanticsActions.SetText) != null &&
                it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
        } ?: find(text)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        n?.config?.getOrNull(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(value)) ?: fail("no field at \"$text\"")
        idle()
    }

    /** Waits, running the main looper, until [text] shows; fails after [ms]. */
    fun waitFor(text: String, ms: Long = 20_000) {
        val end = System.currentTimeMillis() + ms
        while (!has(text)) {
            if (System.currentTimeMillis() > end) fail("\"$text\" never showed: ${texts()}")
            idle()
            Thread.sleep(20)
        }
    }
}
