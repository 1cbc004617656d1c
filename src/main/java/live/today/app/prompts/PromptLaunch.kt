package live.today.app.prompts

import android.content.Context
import android.content.Intent
import android.net.Uri
import live.today.app.MainActivity

/**
 * What MainActivity does with an intent from a prompt. The intents are built
 * here and decoded by [from], so encoding and decoding stay together.
 */
sealed interface PromptLaunch {
    data object Offline : PromptLaunch
    data class Review(val id: String) : PromptLaunch
    data class Gaps(val id: String) : PromptLaunch
    /** Rebuilt from the intent extras. */
    data class Pick(val id: String, val action: String, val title: String) : PromptLaunch

    companion object {
        /**
         * from() decides on the KIND extra alone, not on the data URI, so these keys must match
         * between the builders and from().
         */
        private const val KIND = "prompt.launch"
        private const val ID = "prompt.id"
        private const val ACTION = "prompt.action"
        private const val TITLE = "prompt.title"

        // The data URI keeps intents for different prompts distinct under
        // Intent.filterEquals.

        internal fun offlineIntent(context: Context, card: PromptCard) =
            base(context, "offline/${Uri.encode(card.id)}")
                .putExtra(KIND, "offline")

        /**
         * Each id goes through Uri.encode, so an id with a slash stays one path segment, e.g.
         * "a/b" becomes "a%2Fb".
         */
        internal fun reviewIntent(context: Context, card: PromptCard) =
            base(context, "review/${Uri.encode(card.id)}")
                .putExtra(KIND, "review")
                .putExtra(ID, card.id)

        internal fun gapsIntent(context: Context, card: PromptCard) =
            base(context, "gaps/${Uri.encode(card.id)}")
                .putExtra(KIND, "gaps")
                .putExtra(ID, card.id)

        /** The title is the card body, or the action label when the body is blank. */
        internal fun pickIntent(context: Context, card: PromptCard, action: PromptAction) =
            base(context, "pick/${Uri.encode(card.id)}/${Uri.encode(action.id)}")
                .putExtra(KIND, "pick")
                .putExtra(ID, card.id)
                .putExtra(ACTION, action.id)
                .putExtra(TITLE, card.detail.ifBlank { action.label })

        private fun base(context: Context, path: String) =
            Intent(context, MainActivity::class.java)
                .setData(Uri.parse("today://prompt/$path"))
                // A launch into a running activity is delivered to its onNewIntent.
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        /** Null for anything that is not a prompt launch. */
        fun from(intent: Intent?): PromptLaunch? = when (intent?.getStringExtra(KIND)) {
            "offline" -> Offline
            "review" -> intent.getStringExtra(ID)?.let { Review(it) }
            "gaps" -> intent.getStringExtra(ID)?.let { Gaps(it) }
            "pick" -> {
                // A pick with a missing ID or ACTION extra decodes to null rather than a partial
                // Pick. Only a missing title falls back to empty.
                val card = intent.getStringExtra(ID)
                val action = intent.getStringExtra(ACTION)
                if (card == null || action == null) null
                else Pick(card, action, intent.getStringExtra(TITLE) ?: "")
            }
            else -> null
        }
    }
}
