package live.today.app.ui.review

/** Provenance of a review's text. */
sealed interface ReviewBy {

    /** Written by [who], whether it is [mine], whether [ai] wrote it, and when ([at]). */
    data class Written(val who: String?, val mine: Boolean, val ai: Boolean, val at: Long?) : ReviewBy

    /** You edited it here; [draftBy] is who proposed the words. */
    data class Edited(val draftBy: String, val version: Int?) : ReviewBy
}
