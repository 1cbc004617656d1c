package live.today.app.ui.entry

/** The actions the entry screens report back to their owner. */
data class EntryCallbacks(
    val onServer: (String) -> Unit = {},
    val onSaveServer: () -> Unit = {},
    val onInvite: (String) -> Unit = {},
    val onCreate: () -> Unit = {},
    val onPair: () -> Unit = {},
    val onRecoverScreen: () -> Unit = {},
    val onRecover: (String) -> Unit = {},
    val onCodesDone: () -> Unit = {},
    val onBack: () -> Unit = {},
    val onDemo: () -> Unit = {},
)
