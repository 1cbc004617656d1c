/*
 * Handles notification action broadcasts: a dismissed countdown cancels the chain named by its
 * URI's last path segment; any other broadcast hands its card and action extras to
 * PromptFlow.onTap asynchronously.
 */
package live.today.app.prompts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles a tap on a prompt notification's action button. */
class PromptActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A swiped-away countdown only stops its chain.
        if (intent.action == Countdown.ACTION_DISMISSED) {
            intent.data?.lastPathSegment?.let { Countdown.cancelChain(context, it) }
            return
        }
        // If fromJson yields no card, or the action extra is missing, the tap is dropped.
        val card = PromptCard.fromJson(intent.getStringExtra(EXTRA_CARD)) ?: return
        val action = intent.getStringExtra(EXTRA_ACTION) ?: return
        val pending = goAsync()
        val app = context.applicationContext
        PromptFlow.launch(pending) { PromptFlow.onTap(app, card, action) }
    }

    companion object {
        const val EXTRA_CARD = "prompt.card"
        const val EXTRA_ACTION = "prompt.action"
    }
}
