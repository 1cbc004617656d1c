package live.today.app.ui.detail

/** A plain mutable box, read by pointer handlers without recomposing. */
class Holder<T>(var value: T)
